/*
 * Stand-in for the ad config server, a small working replacement. It listens on localhost, on the
 * port given, and answers ADApi's route (GET /ad/config?appId=...) with the config that the JSON
 * file given holds for that app id ({"<appId>": {<ADData>}, ...}), or 404 for an app id it lacks.
 * Run: mvn -q compile exec:java -Dexec.args="<port> <config file>"
 */
package configserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

fun main(args: Array<String>) {
    val port = args[0].toInt()
    val configs = JsonParser.parseString(File(args[1]).readText()).asJsonObject
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/ad/config") { exchange ->
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            val pair = it.split("=", limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, Charsets.UTF_8)
        }
        val config = configs.get(query["appId"])
        println("config server: $query -> ${if (config == null) 404 else 200}")
        val body = (config?.toString() ?: "no config for app id ${query["appId"]}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (config == null) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    println("config server: listening on http://localhost:$port/ for app ids ${configs.keySet()}")
}
