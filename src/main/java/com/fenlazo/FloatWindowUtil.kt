/*
 * Lays a small white-text strip across the top of the activity's content view and appends report
 * lines to it. show builds a new panel and stores it as the shared instance, and writers fetch it
 * through asInstance and may call appendReport from any thread, since the text is changed only
 * inside a post to the view's thread.
 */
package com.fenlazo

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A plain debug panel over the activity's content; each report is one line of its text.
 */
class FloatWindowUtil private constructor(activity: Activity) {

    val textView = TextView(activity).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        textSize = 10f
    }

    init {
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(
            textView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    /**
     * Reports come from any thread; the line is added on the UI thread.
     */
    fun appendReport(text: String) {
        textView.post { textView.append(text + "\n") }
    }

    companion object {
        private var instance: FloatWindowUtil? = null

        /**
         * Null until the host has shown the window.
         */
        fun asInstance(): FloatWindowUtil? = instance

        fun show(activity: Activity) {
            // Each call adds another panel and replaces the instance, so earlier panels stay in
            // the layout but get no further reports.
            instance = FloatWindowUtil(activity)
        }
    }
}
