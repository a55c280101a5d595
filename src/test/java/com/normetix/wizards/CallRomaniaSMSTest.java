/*
 * Exercises the CallRomaniaSMS screen under Robolectric against the provider server that
 * ProviderTestRunner starts before any test runs. Each test saves an account through the wizard
 * with Wizards.saveAccount, loads it back with BasePrefsWizard.loadAccount, and hands it to
 * CallRomaniaSMS.initAccount before building the activity. The helpers below fill the recipient
 * rows and the message, then press Send. They pump the main looper through Wizards.waitFor until
 * the status dialog exists, and the tests compare that dialog's text with the provider's reply.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.normetix.api.SipProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.callromania.R;

@RunWith(ProviderTestRunner.class)
public class CallRomaniaSMSTest {

    /** Saves the account in the wizard and opens the screen on it, as a caller does. */
    private static CallRomaniaSMS open(String email, String password, String voipPassword,
            Intent intent) throws Exception {
        // get() gives the activity once setup() has taken it through its start-up lifecycle.
        return start(email, password, voipPassword, intent).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can still apply a configuration
     * change to it.
     */
    private static ActivityController<CallRomaniaSMS> start(String email, String password,
            String voipPassword, Intent intent) throws Exception {
        Wizards.saveAccount(email, password);
        SipProfile account = BasePrefsWizard.loadAccount(RuntimeEnvironment.getApplication());
        // The password the screen sends is set apart from the one saved in the wizard. Passing
        // "wrong" here keeps the stored account intact but makes the gateway login fail.
        account.data = voipPassword;
        CallRomaniaSMS.initAccount(account);
        return Robolectric.buildActivity(CallRomaniaSMS.class, intent).setup();
    }

    private static ViewGroup rows(CallRomaniaSMS sms) {
        return (ViewGroup) sms.findViewById(R.id.sms_recipients_list);
    }

    /** A row holds the label, the remove button and the number, in that order. */
    private static EditText recipient(CallRomaniaSMS sms, int row) {
        // Both casts assume every child of the list is a ViewGroup row whose third child is the
        // number field.
        return (EditText) ((ViewGroup) rows(sms).getChildAt(row)).getChildAt(2);
    }

    /** Fills a row for each number, and the message, and taps Send. */
    private static void tapSend(CallRomaniaSMS sms, String message, String... numbers) {
        for (int i = 0; i < numbers.length; i++) {
            // The screen opens with one row, so a click on add-recipient is needed only from the
            // second number on. For example, two numbers give one click, filling rows 0 and 1.
            if (i > 0) {
                sms.findViewById(R.id.sms_add_recipient).performClick();
            }
            recipient(sms, i).setText(numbers[i]);
        }
        ((EditText) sms.findViewById(R.id.sms_text_editor)).setText(message);
        sms.findViewById(R.id.sms_send_button).performClick();
    }

    private static String send(CallRomaniaSMS sms, String message, String... numbers) throws Exception {
        tapSend(sms, message, numbers);
        // The send finishes off the UI thread, so the main looper is idled repeatedly until a
        // dialog has been shown.
        Wizards.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void headerShowsTheCreditAndInitNumberIsPrefilled() throws Exception {
        CallRomaniaSMS sms = open("ana@example.com", "parola1", "parola1",
                new Intent().putExtra("init_number", "+40712345678"));
        View header = sms.findViewById(R.id.sms_header);
        Wizards.waitFor(() -> header.getVisibility() == View.VISIBLE);
        // The expected text uses the same default-locale %.2f formatting as String.format, so the
        // check holds whatever decimal separator the locale uses.
        assertEquals("Credit: " + String.format("%.2f", 36.23f) + " €",
                ((TextView) sms.findViewById(R.id.sms_credit_text)).getText().toString());
        // The init_number extra "+40712345678" is expected back as "0712345678", with the +40
        // prefix replaced by 0.
        assertEquals("0712345678", recipient(sms, 0).getText().toString());
    }

    @Test
    public void twoRecipientsGiveThePluralStatus() throws Exception {
        CallRomaniaSMS sms = open("radu@example.com", "parola2", "parola2", new Intent());
        // One message per recipient: two numbers must give the plural wording.
        assertEquals("2 messages were sent.", send(sms, "Salut", "0711111111", "0722222222"));
    }

    @Test
    public void wrongPasswordShowsTheProvidersReason() throws Exception {
        CallRomaniaSMS sms = open("radu@example.com", "parola2", "wrong", new Intent());
        // The provider answers "-1|Wrong email or password", and the dialog is expected to show
        // only the text after the bar.
        assertEquals("Wrong email or password", send(sms, "Salut", "0711111111"));
    }

    @Test
    public void accountWithoutIdIsRefusedByTheGateway() throws Exception {
        Wizards.saveAccount("radu@example.com", "parola2");
        SipProfile account = BasePrefsWizard.loadAccount(RuntimeEnvironment.getApplication());
        // No separate password is set here. The invalid id alone is expected to draw the same
        // login refusal as a wrong password.
        account.id = SipProfile.INVALID_ID;
        CallRomaniaSMS.initAccount(account);
        CallRomaniaSMS sms = Robolectric.buildActivity(CallRomaniaSMS.class).setup().get();
        assertEquals("Wrong email or password", send(sms, "Salut", "0711111111"));
    }

    @Test
    public void turningTheScreenDuringTheSendKeepsTheStatus() throws Exception {
        ActivityController<CallRomaniaSMS> screen = start("radu@example.com", "parola2", "parola2",
                new Intent());
        CallRomaniaSMS sms = screen.get();
        tapSend(sms, "Salut", "0711111111");
        Configuration turned = new Configuration(sms.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning the screen mid-send must not lose the status dialog raised by the send that was
        // already running.
        screen.configurationChange(turned);
        Wizards.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // screen.get() is read again on each poll, so the check applies to whichever activity the
        // controller holds after the change.
        Wizards.waitFor(() -> screen.get().isFinishing());
    }

    @Test
    public void invalidNumberGetsItsErrorAndNothingIsSent() throws Exception {
        CallRomaniaSMS sms = open("radu@example.com", "parola2", "parola2", new Intent());
        // A number starting with 08 is refused, while the 07 numbers in the other tests pass.
        tapSend(sms, "Salut", "0812345678");
        assertEquals(sms.getString(R.string.w_callromania_invalidnumber), recipient(sms, 0).getError());
        // No toast means the screen reported nothing as sent.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void removingRowsKeepsOne() throws Exception {
        CallRomaniaSMS sms = open("radu@example.com", "parola2", "parola2", new Intent());
        // Child 1 of each row is its remove button. Two removals are made below, yet one row must
        // stay and be emptied rather than removed.
        sms.findViewById(R.id.sms_add_recipient).performClick();
        recipient(sms, 0).setText("0711111111");
        ((ViewGroup) rows(sms).getChildAt(1)).getChildAt(1).performClick();
        ((ViewGroup) rows(sms).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, rows(sms).getChildCount());
        assertEquals("", recipient(sms, 0).getText().toString());
    }
}
