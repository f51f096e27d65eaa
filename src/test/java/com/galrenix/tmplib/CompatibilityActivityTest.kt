/*
 * Drives CompatibilityActivity through its click handlers. check reads both name fields, shows the
 * compBar animation, and after a delay writes a percentage into resultTv; an empty field gives a
 * toast instead. Results must not depend on letter case and must equal Compatibility.check for the
 * lower-cased names. openPrivacy opens privacy_url with an ACTION_VIEW intent.
 */
package com.galrenix.tmplib

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.honeychat.tmplib.R
import lal.adhish.gifprogressbar.GifView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CompatibilityActivityTest {
    private fun check(woman: String, man: String): CompatibilityActivity {
        val activity = Robolectric.buildActivity(CompatibilityActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.woman_ed).setText(woman)
        activity.findViewById<TextInputEditText>(R.id.man_ed).setText(man)
        // The handler needs a View argument, and resultTv is passed for it.
        activity.check(activity.findViewById(R.id.resultTv))
        return activity
    }

    private fun CompatibilityActivity.result(): String {
        // Moving the paused main looper ahead three seconds runs the delayed result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return findViewById<TextView>(R.id.resultTv).text.toString()
    }

    @Test
    fun sameNamesGiveSameResultAfterThreeSeconds() {
        val activity = check("Anna", "Boris")
        assertEquals(View.VISIBLE, activity.findViewById<GifView>(R.id.compBar).visibility)
        assertEquals("", activity.findViewById<TextView>(R.id.resultTv).text.toString())
        val result = activity.result()
        // Accepts text such as "42%": digits then a percent sign, with the number from 5 to 100.
        assertTrue(result, Regex("\\d+%").matches(result) && result.dropLast(1).toInt() in 5..100)
        assertEquals(View.INVISIBLE, activity.findViewById<GifView>(R.id.compBar).visibility)
        // A new activity with the same names in other letter case must give the same text, so the
        // value depends only on the names.
        assertEquals(result, check("ANNA", "boris").result())
        // Compatibility.check returns just the number, without the percent sign.
        assertEquals(result.dropLast(1), Compatibility(activity).check("anna", "boris"))
    }

    @Test
    fun emptyNameAsksToFillAllFields() {
        // Each pair leaves exactly one field empty; either case must be refused in the same way.
        for ((woman, man) in listOf("" to "Boris", "Anna" to "")) {
            val activity = check(woman, man)
            assertEquals("Fill all fields", ShadowToast.getTextOfLatestToast())
            assertEquals("", activity.result())
            assertEquals(View.INVISIBLE, activity.findViewById<GifView>(R.id.compBar).visibility)
        }
    }

    @Test
    fun privacyButtonOpensPolicyPage() {
        val activity = Robolectric.buildActivity(CompatibilityActivity::class.java).setup().get()
        activity.openPrivacy(activity.findViewById(R.id.resultTv))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(activity.getString(R.string.privacy_url), started.dataString)
    }
}
