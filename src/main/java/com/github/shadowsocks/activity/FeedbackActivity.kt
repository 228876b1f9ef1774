/*
 * Collects feedback text and hands it to an email app as a prefilled draft. onCreate sets up the
 * toolbar, the close icon, the input field, the send button and a group-join link that goes
 * through Billing. Both the send button in onClick and the keyboard send action in onEditorAction
 * call send. send checks the text, then launches an ACTION_SENDTO mail intent whose body wraps the
 * text with app and device details.
 */
package com.github.shadowsocks.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.github.shadowsocks.pay.Billing
import com.google.android.material.appbar.MaterialToolbar

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/app/feedback")
class FeedbackActivity : AppCompatActivity(), TextView.OnEditorActionListener, View.OnClickListener {

    override fun onClick(v: View?) {
        // v may be null; a null view or any other id falls into the empty else branch and does
        // nothing.
        when(v?.id) {
            R.id.feedback_send -> {
                send()
            }

            R.id.imgClose -> {
                finish()
            }
            else -> {
            }
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Matches the ime option set on the input in onCreate.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            send()
        }
        // Returning false leaves the key event unconsumed, so the editor's default handling still
        // runs after send().
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = getString(R.string.txt_feedback)
        findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)

        // The send action on the keyboard plus plain text input type make a single-line field whose
        // enter key submits.
        findViewById<EditText>(R.id.feedback_content).setImeOptions(EditorInfo.IME_ACTION_SEND)
        findViewById<EditText>(R.id.feedback_content).setInputType(InputType.TYPE_CLASS_TEXT)

        findViewById<EditText>(R.id.feedback_content).setOnEditorActionListener(this)
        findViewById<TextView>(R.id.feedback_send).setOnClickListener(this)

        findViewById<TextView>(R.id.tvJoinTelegram).setOnClickListener {
            Billing.joinTelegramGroup(this)
        }
    }

    private fun send() {
        // Empty input falls through to the toast; a successful email launch returns early, and a
        // failed one shows its own toast.
        if (findViewById<EditText>(R.id.feedback_content).text != null && !TextUtils.isEmpty(findViewById<EditText>(R.id.feedback_content).text.toString())) {
            var content: String = findViewById<EditText>(R.id.feedback_content).text.toString()
            try {
                var emailIntent: Intent = Intent(Intent.ACTION_SENDTO)
                // Reads the installed app's version for the report. A lookup failure is caught
                // below like a launch failure.
                var versionName: String = packageManager.getPackageInfo(getPackageName(), 0).versionName
                // A mailto: URI with ACTION_SENDTO limits the handlers to email apps.
                emailIntent.data = Uri.parse("mailto:support@mail.example")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, "support@mail.example")
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FlixVPN's feedback")
                // The body puts the user's text between separator lines, followed by the SDK level
                // (for example 33), the release string, the app version, and the device brand,
                // model and manufacturer.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\nHi:\n    Please provide us your screenshots and details of your issues.\n--------------------\n\n    " + content + "\n\n-----------------------------------\n Device OS: Android " + Build.VERSION.SDK_INT + "\n Device OS version: " + Build.VERSION.RELEASE + "\n App Version: " + versionName + "\n Device Brand: " + Build.BRAND + "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER + "\n\n ")
                // Throws ActivityNotFoundException when no app handles mailto:, which the catch
                // below turns into the no-email-app toast.
                startActivity(emailIntent)
                return
            } catch (e: Exception) {
                Log.d("FeedbackActivity", e.message)
                Toast.makeText(this, R.string.feedback_no_email_app, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Reached only when the field's text is null or empty.
        Toast.makeText(this, R.string.feedback_content_empty, Toast.LENGTH_SHORT).show()
    }
}
