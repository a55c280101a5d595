/*
 * Shows how to buy credit and offers to send the credit SMS. The credit amount comes from the
 * launching intent and the account number from the wizard's shared preferences. Both values fill
 * the placeholders in the instruction text and the button label. The send button gets its click
 * handler only when the device has telephony and some app can handle an SMS to 7425. Tapping it
 * hands the prefilled message to that app and closes this screen.
 */
package com.normetix.wizards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ro.callromania.R;

/**
 * Activity that shows how to buy credit and offers to send the credit SMS
 */
public class CallRomaniaCredit extends Activity implements View.OnClickListener {
    /**
     * Starting value only; onCreate always overwrites it from the intent extra.
     */
    int credit = 5;
    String number = "numar_callromania";

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.w_callromania_credit);

        // getIntExtra returns 0 when the extra is absent, so both a missing extra and an explicit
        // 0 end up as 5.
        credit = this.getIntent().getIntExtra("credit", 0);
        if (credit == 0) {
            credit = 5; // default credit
        }

        // If no number was saved, the fallback placeholder text is shown and sent as it is.
        number = getApplicationContext()
                .getSharedPreferences("wizard_callromania_setup_prefs", Context.MODE_PRIVATE)
                .getString("callromania_number",
                        "numar_callromania");

        String info_text = getString(R.string.w_callromania_info1);
        info_text = info_text.replaceAll("_NUMBER_", number).replaceAll("_CREDIT_",
                String.valueOf(credit));
        TextView instructions = (TextView) findViewById(R.id.cr_credit_instructions);
        instructions.setText(info_text);

        Button send_sms = (Button) findViewById(R.id.cr_credit_bt);
        send_sms.setText(getString(R.string.w_callromania_sendcreditsms).replaceAll("_CREDIT_",
                String.valueOf(credit)));
        Button cancel = (Button) findViewById(R.id.cr_credit_cancel_bt);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Without telephony or a matching SMS app, no click listener is attached, so the button
        // stays inert.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:7425"));
            List<ResolveInfo> res = getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (res.size() > 0) {
                send_sms.setEnabled(true);
                send_sms.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With credit 10, the body is "Cupon10 " followed by the saved number.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:7425"))
                .putExtra("sms_body", "Cupon" + credit + " " + number)
                .putExtra("compose_mode", true);
        startActivity(intent);

        // This screen closes once the composer has been started.
        finish();
    }
}
