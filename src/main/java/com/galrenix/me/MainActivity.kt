package com.galrenix.me

import android.app.Activity
import android.os.Bundle

import com.galrenix.me.web.WebActivity

/** The launcher: opens the web screen on the start address and finishes. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebActivity.Load(this, getString(R.string.start_url))
        // Finishing here means the launcher is not returned to: back on the web screen leaves the
        // app.
        finish()
    }
}
