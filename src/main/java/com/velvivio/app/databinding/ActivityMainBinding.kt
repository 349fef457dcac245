/*
 * Inflates layout activity_main with no parent and looks up its four views once, at construction,
 * so callers read them as fields; the private constructor leaves inflate as the only way to get
 * one.
 */
package com.velvivio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.velvivio.app.R

/**
 * View binding of layout activity_main: its root and the views that MainActivity binds.
 */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each !! throws NullPointerException during inflate if the layout lacks that id, so a layout
     * mismatch fails at once rather than at first use.
     */
    val webView: WebView = root.findViewById(R.id.webView)!!
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val errorLayout: LinearLayout = root.findViewById(R.id.errorLayout)!!
    val retryButton: Button = root.findViewById(R.id.retryButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
