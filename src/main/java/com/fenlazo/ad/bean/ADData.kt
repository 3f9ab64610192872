package com.fenlazo.ad.bean

/**
 * The ad config from the server: placement groups, the mediation channels to start and the user
 * tag. Gson fills it; every field has a default for when the JSON lacks it.
 */
class ADData(
    val groups: List<BaseGroup> = emptyList(),
    val mediations: List<String> = emptyList(),
    val tag: String = ""
)
