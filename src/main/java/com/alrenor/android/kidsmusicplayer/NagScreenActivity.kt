/*
 * Shows a message screen whose speech-bubble text is rendered from an HTML string resource.
 */
package com.alrenor.android.kidsmusicplayer

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

class NagScreenActivity : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.messagescreen)
        val messageTV = findViewById<TextView>(R.id.speechbubble)
        // This is needed so that links in the HTML text respond to taps.
        messageTV.movementMethod = LinkMovementMethod.getInstance()
        messageTV.text = Html.fromHtml(resources.getString(R.string.demo_toast_message))
    }
}
