/*
 * Tests the credit dialog and the CallRomaniaCredit screen. Paying 10 EUR by SMS opens the credit
 * screen, which shows the account number and hands a coupon SMS to an SMS app. Without telephony
 * the send button is disabled, and choosing Google Play shows the unpaid toast and opens nothing.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ro.callromania.R;

@RunWith(ProviderTestRunner.class)
public class CallRomaniaCreditTest {

    private static AlertDialog creditDialog(BasePrefsWizard wizard) {
        // The credit button opens an alert dialog, which the shadow gives back as the latest one.
        wizard.findViewById(R.id.callromania_credit_sms).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A dialog's button runs its listener through the UI thread's queue. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling the queue, the listener would not have run yet, and no started activity
        // or toast would be seen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    @Test
    public void smsForTenEurOpensTheCreditScreenWhichSendsTheCoupon() throws Exception {
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class,
                Wizards.saveAccount("radu@example.com", "parola2")).setup().get();
        // Confirms the dialog's preselected choice, which the checks below show to be 10 EUR by
        // SMS.
        press(creditDialog(wizard), AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(wizard).getNextStartedActivity();
        assertEquals(CallRomaniaCredit.class.getName(), opened.getComponent().getClassName());
        assertEquals(10, opened.getIntExtra("credit", 0));

        // Telephony is turned on and an SMS app is registered for smsto:7425, so the screen finds
        // a way to send the coupon.
        packageManager().setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "sms.app.Compose";
        packageManager().addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:7425")), smsApp);
        CallRomaniaCredit screen = Robolectric.buildActivity(CallRomaniaCredit.class, opened).setup().get();
        String info = ((TextView) screen.findViewById(R.id.cr_credit_instructions)).getText().toString();
        assertTrue(info, info.contains("10 EUR to number 0723456789"));
        screen.findViewById(R.id.cr_credit_bt).performClick();

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:7425", sms.getDataString());
        // The body is "Cupon", the credit amount, a space and the account number.
        assertEquals("Cupon10 0723456789", sms.getStringExtra("sms_body"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTelephonyTheSendButtonStaysDisabled() {
        // With telephony reported off, the screen keeps the send button disabled.
        packageManager().setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        CallRomaniaCredit screen = Robolectric.buildActivity(CallRomaniaCredit.class).setup().get();
        assertFalse(screen.findViewById(R.id.cr_credit_bt).isEnabled());
    }

    @Test
    public void googlePlayAnswersUnpaid() {
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
        AlertDialog dialog = creditDialog(wizard);
        RadioGroup payment = (RadioGroup) shadowOf(dialog).getView();
        // Picks the group's second option and closes with the negative button; the checks show
        // this leads to the Google Play purchase.
        payment.getChildAt(1).performClick();
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Google Play: the credit was not paid.", ShadowToast.getTextOfLatestToast());
        // A Google Play purchase shows only the toast and starts no activity.
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
    }
}
