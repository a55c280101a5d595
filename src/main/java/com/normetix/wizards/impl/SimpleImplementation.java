package com.normetix.wizards.impl;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.BasePrefsWizard;

/**
 * A wizard for a provider that needs a user name and a password: its fields are the preferences
 * of R.xml.w_simple_prefs, shown by the BasePrefsWizard given as parent.
 */
public abstract class SimpleImplementation {
    public static final String DISPLAY_NAME = "display_name";
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    public static final String USE_TCP = "use_tcp";

    public BasePrefsWizard parent;

    protected EditTextPreference accountDisplayName;
    protected EditTextPreference accountUsername;
    protected EditTextPreference accountPassword;
    protected CheckBoxPreference accountUseTcp;

    /** The provider's SIP domain. */
    protected abstract String getDomain();

    /** The display name of an account that is given none. */
    protected abstract String getDefaultName();

    protected boolean canTcp() {
        return false;
    }

    @SuppressWarnings("deprecation")
    protected Preference findPreference(String key) {
        return parent.findPreference(key);
    }

    /** Removes a preference from its group, or from the screen when the group is null. */
    @SuppressWarnings("deprecation")
    protected void hidePreference(String groupKey, String key) {
        PreferenceGroup group = groupKey == null ? parent.getPreferenceScreen()
                : (PreferenceGroup) findPreference(groupKey);
        group.removePreference(findPreference(key));
    }

    protected String getText(EditTextPreference pref) {
        return pref.getText() == null ? "" : pref.getText();
    }

    /** Binds the four account fields to their preferences. */
    public abstract void bindFields();

    public void fillLayout(SipProfile account) {
        accountDisplayName.setText(account.display_name);
        accountUsername.setText(account.username);
        accountPassword.setText(account.data);
        accountUseTcp.setChecked(account.transport == SipProfile.TRANSPORT_TCP);
        if (!canTcp()) {
            hidePreference(null, USE_TCP);
        }
    }

    /** The summary of a field that has no value yet. */
    public String getDefaultFieldSummary(String fieldName) {
        return "";
    }

    public SipProfile buildAccount(SipProfile account) {
        String name = getText(accountDisplayName).trim();
        account.display_name = name.isEmpty() ? getDefaultName() : name;
        account.username = getText(accountUsername).trim();
        account.acc_id = "<sip:" + SipUri.encodeUser(account.username) + "@" + getDomain() + ">";
        account.data = getText(accountPassword);
        account.transport = canTcp() && accountUseTcp.isChecked() ? SipProfile.TRANSPORT_TCP
                : SipProfile.TRANSPORT_AUTO;
        return account;
    }

    /** Writes the settings the provider needs beside the account; none by default. */
    public void setDefaultParams(PreferencesWrapper prefs) {
    }

    /** Whether the SIP engine must restart to take the new settings. */
    public boolean needRestart() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
