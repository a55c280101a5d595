/*
 * Drives BasePrefsWizard under Robolectric through a first start with no account, a save followed
 * by a new start, and failed lookups. It checks the stored account fields and the wizard's own
 * setup preferences. It also checks the engine settings written through PreferencesWrapper and how
 * the next start shows the saved account.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;


import com.normetix.api.SipProfile;
import com.normetix.wizards.impl.SimpleImplementation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ro.callromania.R;

@RunWith(ProviderTestRunner.class)
@SuppressWarnings("deprecation")
public class BasePrefsWizardTest {

    @Test
    public void firstStartOffersCreationThenEmailAndPasswordFields() {
        // With no saved account, the creation choice is shown and the settings are hidden.
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.edit_account).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.settings_container).getVisibility());

        // Choosing to enter an existing account reveals the settings and the save bar.
        wizard.findViewById(R.id.edit_account).performClick();

        assertEquals(View.VISIBLE, wizard.findViewById(R.id.settings_container).getVisibility());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.validation_bar).getVisibility());
        EditTextPreference username = (EditTextPreference) wizard.findPreference(SimpleImplementation.USER_NAME);
        assertEquals("Email", username.getTitle());
        assertEquals("The email address of your account", username.getSummary());
        assertEquals("Password", wizard.findPreference(SimpleImplementation.PASSWORD).getTitle());
        // Both fields were removed from the screen, so findPreference gives null for them.
        assertNull(wizard.findPreference(SimpleImplementation.USE_TCP));
        assertNull(wizard.findPreference(SimpleImplementation.DISPLAY_NAME));
    }

    @Test
    public void saveStoresTheProvidersNumberAndTheNextStartFindsIt() throws Exception {
        // saveAccount returns the intent used to start the next instance after saving.
        BasePrefsWizard next = Robolectric.buildActivity(BasePrefsWizard.class,
                Wizards.saveAccount("ana@example.com", "parola1")).setup().get();

        SipProfile acc = BasePrefsWizard.loadAccount(next);
        // storeAccount gives a first save id 1.
        assertEquals(1, acc.id);
        // The stored username is the provider's number for the email, not the email. Its digits
        // pass through encodeUser unchanged, and the domain carries the port.
        assertEquals("<sip:0712345678@voip-provider.example:50060>", acc.acc_id);
        assertEquals("0712345678", acc.username);
        assertEquals("parola1", acc.data);
        assertEquals(SipProfile.TRANSPORT_TCP, acc.transport);
        assertEquals("sip:sip.voip-provider.example:50060", acc.proxies[0]);
        SharedPreferences setup = next.getSharedPreferences("wizard_callromania_setup_prefs", Context.MODE_PRIVATE);
        assertEquals("ana@example.com", setup.getString("callromania_email", null));
        assertEquals("0712345678", setup.getString("callromania_number", null));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(next);
        // These come from setDefaultParams: the STUN flag, the first STUN server with no comma
        // before it, and the key built as "codec_" + "nb" + "_" + "GSM/8000/1".
        assertTrue(settings.getBoolean("enable_stun", false));
        assertEquals("stun.voip-provider.example", settings.getString("stun_server", null));
        assertEquals("240", settings.getString("codec_nb_GSM/8000/1", null));

        EditTextPreference username = (EditTextPreference) next.findPreference(SimpleImplementation.USER_NAME);
        // The field still shows the email the user typed, while the account holds the number.
        assertEquals("ana@example.com", username.getText());
        // Seven stars for the seven characters of "parola1".
        assertEquals("*******", next.findPreference(SimpleImplementation.PASSWORD).getSummary());
        assertEquals(View.VISIBLE, next.findViewById(R.id.settings_container).getVisibility());
        // When an account exists, the layout has no creation view at all.
        assertNull(next.findViewById(R.id.edit_account));
    }

    @Test
    public void failedLookupsGiveZerosOrNoInternet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A wrong password gives ten zeros as the username instead of a number.
        Wizards.saveAccount("ana@example.com", "wrong");
        assertEquals("0000000000", BasePrefsWizard.loadAccount(context).username);

        // A proxy where nothing listens makes every connection fail.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "9");
        try {
            Wizards.saveAccount("ana@example.com", "parola1");
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // Without a connection, "no_internet" is stored both as the username and as the setup
        // number.
        assertEquals("no_internet", BasePrefsWizard.loadAccount(context).username);
        assertEquals("no_internet", context.getSharedPreferences("wizard_callromania_setup_prefs",
                Context.MODE_PRIVATE).getString("callromania_number", null));
    }
}
