/*
 * Reads two names, lowercases them and, after a three-second delay, shows the value from
 * Compatibility.check plus a percent sign, then hides compBar, which is visible during the wait.
 * An empty field only shows a toast. check and openPrivacy take a View, as layout onClick handlers
 * require.
 */
package com.galrenix.tmplib

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.honeychat.tmplib.R

import lal.adhish.gifprogressbar.GifView

class CompatibilityActivity : AppCompatActivity() {

    lateinit var compatibility : Compatibility

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.compatibility)

        compatibility = Compatibility(this)

        findViewById<GifView>(R.id.compBar).setImageResource(R.drawable.d_second)


    }

    fun check(view: View) {
        val resultView = findViewById<TextView>(R.id.resultTv)
        // Cleared first so an earlier result is not shown during the delay.
        resultView.text = ""
        // Lowercasing makes "Anna" and "anna" match the same stored pair.
        val women = findViewById<TextInputEditText>(R.id.woman_ed).text.toString().toLowerCase()
        val man = findViewById<TextInputEditText>(R.id.man_ed).text.toString().toLowerCase()

        if (women.isEmpty()) {
            Toast.makeText(this, "Fill all fields", Toast.LENGTH_SHORT).show()
            return
        }
        if (man.isEmpty()) {
            Toast.makeText(this, "Fill all fields", Toast.LENGTH_SHORT).show()
            return
        }
        val compBar = findViewById<GifView>(R.id.compBar)
        compBar.visibility = View.VISIBLE

        // A one-off main-thread Handler fires once after 3000 ms; women and man are captured now,
        // so edits to the fields during the wait do not change the result.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val resultTv = findViewById<TextView>(R.id.resultTv)

                resultTv.text = compatibility.check(women, man) + "%"

                val gifBar = findViewById<GifView>(R.id.compBar)
                gifBar.visibility = View.INVISIBLE
            }
        }.sendMessageDelayed(Message(), 3000)

    }


    fun openPrivacy(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))))
    }

}
