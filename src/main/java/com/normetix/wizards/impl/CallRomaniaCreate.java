/*
 * Collects an email and a password and sends them to the provider's account-creation request on a
 * worker thread. The reply is handled back on the UI thread. A reply of digits only returns the
 * email and password to the caller as RESULT_OK extras and closes the screen. Any other reply
 * shows as a toast and leaves the screen open for another try, and a failed request shows the
 * no-internet message.
 */
package com.normetix.wizards.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import ro.callromania.R;

/**
 * Registers a new account with the provider, and hands its email and password back to the
 * wizard.
 */
public class CallRomaniaCreate extends Activity implements View.OnClickListener {
    private EditText email;
    private EditText password;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.w_callromania_create);
        email = (EditText) findViewById(R.id.create_email);
        password = (EditText) findViewById(R.id.create_password);
        findViewById(R.id.create_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        final String mail = email.getText().toString().trim();
        final String pass = password.getText().toString();
        final String requestURL = "https://www.voip-provider.example/api/createaccount.php?user="
                + CallRomania.API_USERNAME + "&pass=" + CallRomania.API_PASSWORD + "&email="
                + URLEncoder.encode(mail) + "&voippass=" + URLEncoder.encode(pass);
        new Thread() {
            public void run() {
                String reply;
                try {
                    // Any exception leaves reply null, which onReply shows as the no-internet
                    // message.
                    reply = CallRomania.getHttpResponse(requestURL).trim();
                } catch (Exception e) {
                    reply = null;
                }
                final String result = reply;
                runOnUiThread(new Runnable() {
                    public void run() {
                        onReply(result, mail, pass);
                    }
                });
            }
        }.start();
    }

    /** The reply is the new account's number, or "-1|reason" for a refusal. */
    private void onReply(String reply, String mail, String pass) {
        if (reply == null) {
            Toast.makeText(this, R.string.w_callromania_nointernet, Toast.LENGTH_LONG).show();
        } else if (!reply.isEmpty() && TextUtils.isDigitsOnly(reply)) {
            // These extras are what the wizard reads back to fill its email and password fields.
            setResult(RESULT_OK, new Intent().putExtra("callromania_email_address", mail)
                    .putExtra("callromania_password", pass));
            finish();
        } else {
            Toast.makeText(this, reply.replace("-1|", ""), Toast.LENGTH_LONG).show();
        }
    }
}
