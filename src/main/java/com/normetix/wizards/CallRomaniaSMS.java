package com.normetix.wizards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.utils.Log;
import com.normetix.utils.contacts.ContactsSearchAdapter;
import com.normetix.wizards.impl.CallRomania;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ro.callromania.R;

/**
 * Screen for sending SMS through the web gateway for the account set by initAccount. It shows the
 * account credit in the header once it is fetched.
 */
public class CallRomaniaSMS extends Activity {
    private static String API_USERNAME = "YOUR_API_USERNAME";
    private static String API_PASSWORD = "YOUR_API_PASSWORD";

    /**
     * This is static, so initAccount must run before the activity starts. The value is shared by
     * every instance and stays until it is reassigned.
     */
    private static SipProfile profile_info = null;
    private ContactsSearchAdapter contactsAdapter;
    private ArrayList<AutoCompleteTextView> recipient_list = null;
    private Button sendButton = null;
    private Button addRecipient = null;
    private EditText messageBox = null;
    /**
     * Each row takes three ids from this counter. The RIGHT_OF and LEFT_OF rules find views by id,
     * so the ids in a row must differ.
     */
    private int layout_id = 1234321; // counter used to create unique ids for
                                     // each row

    public static void initAccount(SipProfile acc) {
        profile_info = acc;
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Finishing here skips setContentView, so none of the fields below are set.
        if (profile_info == null || profile_info.data == null) {
            finish(); // safety check
        } else {
            // get credit
            new UpdateCredit().execute(profile_info);

            recipient_list = new ArrayList<AutoCompleteTextView>();
            contactsAdapter = new ContactsSearchAdapter(this);

            setContentView(R.layout.w_callromania_sms);

            String initial_number = this.getIntent().getStringExtra("init_number");
            if (initial_number == null)
                initial_number = "";
            // replace removes every "+4" in the string, not only the prefix. For example,
            // "+40712345678" becomes "0712345678".
            if (initial_number.startsWith("+4"))
                initial_number = initial_number.replace("+4", "");
            // Only a 10-character value starting with "07" is prefilled. Digits are checked later,
            // by checkValidText at send time.
            if (initial_number.length() != 10 || !initial_number.startsWith("07"))
                initial_number = "";

            addRecipientRow(initial_number);

            addRecipient = (Button) findViewById(R.id.sms_add_recipient);
            addRecipient.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addRecipientRow("");
                }
            });

            messageBox = (EditText) findViewById(R.id.sms_text_editor);
            messageBox.addTextChangedListener(watcher);

            if (!initial_number.equals("")) {
                messageBox.requestFocus();
            }

            sendButton = (Button) findViewById(R.id.sms_send_button);
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The send task starts only when every field passes validation. Failing fields
                    // get their error set.
                    if (canSend()) {
                        new SendSMS().execute();
                    }
                }
            });
        }
    }

    /**
     * Adds a row in the SMS Activity view with a "to" label, a number
     * editor and a remove button.
     */
    public void addRecipientRow(final String number) {
        final LinearLayout body = (LinearLayout) findViewById(R.id.sms_recipients_list);

        // calculate rows height depending on phone DPI
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Converts 50dp to pixels. For example, density 2.0 gives 100px.
        int height = (int) (50 * metrics.density); // 50dp

        // create the relative layout
        final RelativeLayout recipient = new RelativeLayout(this);

        // create the "to" label
        final TextView to_text = new TextView(this);
        to_text.setId(layout_id++);
        to_text.setText(getString(R.string.w_callromania_smsto));
        to_text.setTextColor(Color.WHITE);
        to_text.setGravity(Gravity.CENTER);
        to_text.setTextSize(16);

        // create the text editor
        final AutoCompleteTextView to_number = new AutoCompleteTextView(this);
        to_number.setId(layout_id++);
        if (number != null) {
            to_number.setText(number);
        } else {
            to_number.setText("");
        }
        to_number.setAdapter(contactsAdapter);
        to_number.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AutoCompleteTextView) v).showDropDown();
            }
        });

        // SendSMS reads the recipients from this list, in the order the rows were added.
        recipient_list.add(to_number);

        // The same watcher is shared by every field, so editing any one field clears the errors on
        // all of them.
        to_number.addTextChangedListener(watcher);

        // create the remove button
        final Button delete_recipient = new Button(this);
        delete_recipient.setId(layout_id++);
        delete_recipient.setText(getString(R.string.w_callromania_remove));
        delete_recipient.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The last remaining row is never removed, only emptied, so recipient_list always
                // keeps at least one editor.
                if (recipient_list.size() > 1) { // only delete recipient if
                                                 // there is more
                    recipient_list.remove(to_number);
                    try {
                        body.removeView(recipient);
                    } catch (Exception e) {
                    }
                } else {
                    to_number.setText("");
                }
            }
        });

        // add the views to the relative layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        recipient.addView(to_text, params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        recipient.addView(delete_recipient, params1);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        // The editor fills the space between the label pinned to the left and the button pinned to
        // the right. This relies on their ids, set above.
        params2.addRule(RelativeLayout.RIGHT_OF, to_text.getId());
        params2.addRule(RelativeLayout.LEFT_OF, delete_recipient.getId());
        recipient.addView(to_number, params2);

        // add the new relative layout to body
        body.addView(recipient);

        // The short delay lets the new row be laid out before scrolling, so fullScroll reaches it.
        // The view work is posted back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        // add method on UI thread to get focus on new added
                        // recipient
                        // force view scroll to bottom
                        ScrollView sv = (ScrollView) findViewById(R.id.sms_body);
                        sv.fullScroll(ScrollView.FOCUS_DOWN);

                        // request focus on new recipient
                        to_number.requestFocus();
                    }
                });
            }
        }).start();
    }

    /**
     * Check whether the form can be sent to the gateway, i.e. that no
     * mandatory field is empty and all numbers are valid
     */
    private boolean canSend() {
        // Uses &= rather than a short-circuit, so every field is checked and gets its error set,
        // not just the first invalid one.
        boolean isValid = true;
        isValid &= checkValidText(messageBox);
        for (AutoCompleteTextView txt : recipient_list) {
            isValid &= checkValidText(txt);

        }
        return isValid;
    }

    /**
     * Check whether any given mandatory field is empty or, for recipients,
     * holds an invalid number; set the error if it does.
     *
     * @param txt text editor to check for validity
     * @return valid true if text editor is not empty and, for recipients,
     *         holds a valid number, false otherwise
     */
    private boolean checkValidText(EditText txt) {
        boolean isValid = true;

        // check if field is empty
        if (TextUtils.isEmpty(txt.getText().toString())) { // empty
            txt.setError(getString(R.string.w_callromania_emptyfield));
            isValid = false;
        }
        // check if number is valid - ignore message box
        else if (txt != messageBox) {
            String number = txt.getText().toString();
            // A valid recipient is exactly 10 digits starting with "07".
            if (number.length() != 10 || !number.startsWith("07")
                    || !TextUtils.isDigitsOnly(number)) {
                txt.setError(getString(R.string.w_callromania_invalidnumber));
                isValid = false;
            } else {
                txt.setError(null);
            }
        } else {
            txt.setError(null);
        }

        return isValid;
    }

    /**
     * Clear out any old error messages and strip the "+4" prefix from numbers
     */
    private void clearErrors() {
        // Clear errors from message box
        messageBox.setError(null);

        // Clear errors from recipients and remove country code
        for (AutoCompleteTextView txt : recipient_list) {
            txt.setError(null);
            String number = txt.getText().toString();
            // The prefix is stripped only when what remains is 10 digits, as in "+40712345678".
            // setText fires the watcher again, which re-enters this method. The second pass stops
            // because the text no longer starts with "+4".
            if (number.startsWith("+4") && number.length() == 12
                    && TextUtils.isDigitsOnly(number.replace("+4", "")))
                txt.setText(number.replace("+4", ""));
        }
    }

    /** Watcher that clears errors when text fields are updated */
    private TextWatcher watcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This runs on every edit of any field, so errors from canSend disappear on the next
            // keystroke.
            clearErrors();
        }
    };

    /**
     * Asynchronous task that fetches the account credit and shows it in the
     * header.
     */
    class UpdateCredit extends AsyncTask<SipProfile, Void, String> {

        protected String doInBackground(SipProfile... params) {
            SipProfile acc = params[0];

            if (acc == null)
                return null;

            String email = null;
            // When the id is INVALID_ID, email stays null and is appended to the URL as the text
            // "null".
            if (acc != null && acc.id != SipProfile.INVALID_ID) {
                email = getSharedPreferences("wizard_callromania_setup_prefs",
                        Context.MODE_PRIVATE).getString("callromania_email", "");
            }

            String requestURL = "https://www.voip-provider.example/api/getcredit.php?user="
                    + API_USERNAME + "&pass=" + API_PASSWORD + "&email="
                    + (email != null ? URLEncoder.encode(email) : email) + "&voippass="
                    + URLEncoder.encode(acc.data);
            Log.d("CALLROMANIA", "request: getcredit");

            String result = null;
            try {
                // Any failure leaves the result null, and onPostExecute then keeps the header
                // hidden.
                result = CallRomania.getHttpResponse(requestURL);
            } catch (Exception e) { /* ignore exceptions */
            }

            Log.d("CALLROMANIA", "result: " + result);

            return result;
        }

        protected void onPostExecute(String result) {
            if (result == null) {
                // don't display credit
            } else {
                try {
                    // The header becomes visible only for a parseable, non-negative value. For
                    // example, "12.5\n" shows "Credit: 12.50 €". The decimal separator follows the
                    // default locale.
                    float value = Float.parseFloat(result.trim());
                    if (value >= 0) {
                        String credit = "Credit: " + String.format("%.2f", value) + " \u20AC"; // update
                                                                                             // text
                        TextView tv = (TextView) findViewById(R.id.sms_credit_text);
                        tv.setText(credit);
                        findViewById(R.id.sms_header).setVisibility(View.VISIBLE);
                    }
                } catch (NumberFormatException e) {
                    // not a number, keep the credit hidden
                }
            }
        }
    }

    /**
     * Asynchronous task for sending the SMS through the gateway.
     */
    class SendSMS extends AsyncTask<Void, Void, String> implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener {

        @Override
        protected void onPreExecute() {
            Toast.makeText(CallRomaniaSMS.this, getString(R.string.sending_message),
                    Toast.LENGTH_SHORT).show();
        }

        protected String doInBackground(Void... params) {

            String email = null, password = null;

            // email and password are filled in only for a valid profile with data.
            if (profile_info != null && profile_info.id != SipProfile.INVALID_ID
                    && profile_info.data != null) {
                SharedPreferences prefs = getSharedPreferences("wizard_callromania_setup_prefs",
                        Context.MODE_PRIVATE);
                email = prefs.getString("callromania_email", "");
                // profile.data is the real password
                password = profile_info.data;
            }

            Log.d("CALLROMANIA", "Recipients:\n");
            String requestURL = "https://www.voip-provider.example/api/smsapi.php?user="
                    + (email != null ? URLEncoder.encode(email) : email) + "&pass="
                    + (password != null ? URLEncoder.encode(password) : password);
            String post = "\n";

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            for (int i = 0; i < recipient_list.size(); i++) {
                Log.d("CALLROMANIA", recipient_list.get(i).getText().toString());
                // The recipient number is the form field name and the message is its value. For
                // example, the pair is sent as 0712345678=Hello. Repeated numbers produce repeated
                // fields.
                nameValuePairs.add(new BasicNameValuePair(recipient_list.get(i).getText()
                        .toString(), messageBox.getText().toString()));
                post += recipient_list.get(i).getText().toString() + " = "
                        + messageBox.getText().toString() + "\n";
            }

            Log.d("CALLROMANIA", "SMS url: smsapi");
            Log.d("CALLROMANIA", "HttpPost body: " + post);

            String responseStr;

            HttpClient client = new DefaultHttpClient();

            // Any exception makes the result null, which onPostExecute reports as no internet.
            try {
                responseStr = "";
                HttpPost request = new HttpPost(requestURL);

                // Send the message data as form body
                UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                request.setEntity(form);

                // Send the request
                HttpResponse response = client.execute(request);

                HttpEntity entity = response.getEntity();
                Reader inStream = new InputStreamReader(entity.getContent(), "UTF-8");

                // Add the response to responseStr
                int ch;
                // The reply is read as UTF-8 text, one char at a time.
                while ((ch = inStream.read()) != -1) {
                    responseStr += (char) ch;
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseStr = null;
            } finally {
                // Closes the connection, and the response stream with it.
                client.getConnectionManager().shutdown();
            }

            Log.d("CALLROMANIA", "SMS response: " + responseStr);

            return responseStr; // sms response returned to onPostExecute
        }

        protected void onPostExecute(String response) {
            // The screen was left during the send, so there is no window to show the result on.
            if (isFinishing() || isDestroyed())
                return;
            // Both Ok and cancelling the dialog finish the activity.
            final AlertDialog dialog = new AlertDialog.Builder(CallRomaniaSMS.this)
                    .setPositiveButton("Ok", this).setOnCancelListener(this).create();

            dialog.setCanceledOnTouchOutside(false); // Don't dismiss when user
                                                     // touches outside

            if (response == null) { // no internet
                dialog.setMessage(getString(R.string.w_callromania_nointernet));
                dialog.show();
            } else if (response.startsWith("1|")) { // OK response
                String[] resp_split = response.replace("1|", "").split(";");

                // get the number of SMSs successfully sent
                String sent = "0";
                for (String item : resp_split) {
                    if (item.startsWith("SENT:")) {
                        sent = item.replace("SENT:", "");
                    }
                }

                // display sent text
                String status;
                // Only exactly "1" uses the singular text. "0" uses the plural.
                if (sent.equals("1")) { // use the singular version
                    status = getString(R.string.w_callromania_smsstatus_singular);
                } else { // otherwise use the plural version
                    status = getString(R.string.w_callromania_smsstatus);
                }

                status = status.replace("$num$", sent);

                dialog.setMessage(status);
                dialog.show();
            } else { // error response, or a reply in no known form
                dialog.setMessage(response.replace("-1|", ""));
                dialog.show();
            }
        }

        // When 'Ok' is pressed, close CallRomaniaSMS
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }

        // When dialog is cancelled, close CallRomaniaSMS
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    }
}
