/*
 * Checks the launch path under Robolectric. Starting MainActivity must start WebActivity with the
 * start_url string in its "URL" extra, and must finish itself. A WebActivity built from that same
 * intent must then load the same address into its webView. Robolectric records started activities
 * on the application instead of showing them, so nextStartedActivity hands the test the launcher's
 * intent.
 */
package com.galrenix.me

import android.webkit.WebView
import com.galrenix.me.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startOpensWebActivityThatLoadsStartAddress() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals(launcher.getString(R.string.start_url), started.getStringExtra("URL"))
        assertTrue(launcher.isFinishing)
        val web = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        assertEquals(launcher.getString(R.string.start_url), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
