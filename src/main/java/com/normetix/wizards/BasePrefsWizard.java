/*
 * Runs the account wizard as a preference screen over one stored account. onCreate loads that
 * account, lets the CallRomania wizard bind and fill its fields from w_simple_prefs, and keeps
 * each field's summary in step with its value while the activity is resumed. Saving builds the
 * account on a worker thread and writes it to the private "account" preferences with the wizard's
 * engine settings. It then restarts the activity, so the new instance reloads what was stored.
 * loadAccount and storeAccount must agree on keys and on newline-joined proxies.
 */
package com.normetix.wizards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.impl.CallRomania;
import com.normetix.wizards.impl.SimpleImplementation;

import billing.GooglePlayBilling;
import ro.callromania.R;

/**
 * The launcher: shows the CallRomania wizard's fields over the saved account, and saves it.
 */
@SuppressWarnings("deprecation")
public class BasePrefsWizard extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /** Where the account is kept; the wizard handles one account. */
    private static final String ACCOUNT_PREFS = "account";

    private SimpleImplementation wizard;
    private SipProfile account;
    /**
     * Backs getFreeSubActivityCode; starting at 0 makes the first code handed out 1.
     */
    private int lastSubActivityCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_prefs_base);
        // Loaded before the wizard exists, because fillLayout below needs it.
        account = loadAccount(this);

        wizard = new CallRomania();
        wizard.parent = this;
        // The preferences must be on the screen before bindFields looks them up by key, and bound
        // before fillLayout sets them; fillLayout may also remove USE_TCP from this screen.
        addPreferencesFromResource(R.xml.w_simple_prefs);
        wizard.bindFields();
        wizard.fillLayout(account);
        // Sets the first summaries here, because the listener fires only on later changes.
        updateDescriptions();

        findViewById(R.id.save_bt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAccount();
            }
        });
        findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so a paused screen never updates
        // its summaries.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        updateDescriptions();
    }

    /** Each field shows its value (a password masked), or the wizard's summary when empty. */
    private void updateDescriptions() {
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            if (pref instanceof EditTextPreference) {
                String value = ((EditTextPreference) pref).getText();
                if (TextUtils.isEmpty(value)) {
                    pref.setSummary(wizard.getDefaultFieldSummary(pref.getKey()));
                } else if (SimpleImplementation.PASSWORD.equals(pref.getKey())) {
                    // Each character becomes one star, so "parola1" shows as "*******".
                    pref.setSummary(value.replaceAll(".", "*"));
                } else {
                    pref.setSummary(value);
                }
            }
        }
    }

    /** A request code that no other sub activity uses. */
    public int getFreeSubActivityCode() {
        // Pre-increment hands out 1, 2, 3 and so on; codes are unique only within this activity
        // instance.
        return ++lastSubActivityCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the wizard, which picks out the request codes it asked for.
        wizard.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the account off the UI thread (the wizard asks the provider), stores it with the
     * wizard's settings, and starts the wizard again over the saved account.
     */
    private void saveAccount() {
        new Thread() {
            public void run() {
                // buildAccount changes the loaded account in place; storeAccount then gives it id
                // 1 if it was new.
                storeAccount(wizard.buildAccount(account));
                wizard.setDefaultParams(new PreferencesWrapper(BasePrefsWizard.this));
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The fresh instance reloads the account from preferences instead of
                        // reusing this one's state.
                        startActivity(new Intent(BasePrefsWizard.this, BasePrefsWizard.class));
                        finish();
                    }
                });
            }
        }.start();
    }

    /** The saved account, or a new one (id INVALID_ID) when there is none. */
    public static SipProfile loadAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
        SipProfile acc = new SipProfile();
        // The "id" key marks a saved account; without it every field keeps its default and id
        // stays INVALID_ID.
        if (prefs.contains("id")) {
            acc.id = prefs.getLong("id", SipProfile.INVALID_ID);
            acc.display_name = prefs.getString("display_name", null);
            acc.acc_id = prefs.getString("acc_id", null);
            acc.username = prefs.getString("username", null);
            acc.data = prefs.getString("data", null);
            acc.transport = prefs.getInt("transport", SipProfile.TRANSPORT_AUTO);
            String proxies = prefs.getString("proxies", "");
            // An empty string stands for no proxies and reads back as null; "a\nb" reads back as
            // {"a", "b"}.
            acc.proxies = proxies.isEmpty() ? null : proxies.split("\n");
        }
        return acc;
    }

    private void storeAccount(SipProfile acc) {
        if (acc.id == SipProfile.INVALID_ID) {
            // A first save gets id 1; later saves keep the loaded id, so the single account keeps
            // one id.
            acc.id = 1;
        }
        // commit writes synchronously on the worker thread, so the restarted activity reads the
        // new values.
        getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("id", acc.id)
                .putString("display_name", acc.display_name)
                .putString("acc_id", acc.acc_id)
                .putString("username", acc.username)
                .putString("data", acc.data)
                .putInt("transport", acc.transport)
                .putString("proxies", acc.proxies == null ? "" : TextUtils.join("\n", acc.proxies))
                .commit();
    }

    public static void buy_five(Activity parent) {
        buy(parent, "credit_5_eur");
    }

    public static void buy_ten(Activity parent) {
        buy(parent, "credit_10_eur");
    }

    /** Asks Google Play for the credit item and tells the user its answer. */
    private static void buy(Activity parent, String item) {
        // The answer is shown as a long toast on the given activity, on the caller's thread.
        boolean paid = GooglePlayBilling.purchase(item);
        Toast.makeText(parent, paid ? R.string.w_callromania_purchase_paid
                : R.string.w_callromania_purchase_unpaid, Toast.LENGTH_LONG).show();
    }
}
