/*
 * Tests CallRomaniaCreate on its own and together with the wizard. A new email gives RESULT_OK,
 * and its extras fill the wizard's email and password fields; saving then stores a newly assigned
 * number. A taken email shows the refusal toast, and the screen stays open.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.EditText;

import com.normetix.wizards.impl.CallRomaniaCreate;
import com.normetix.wizards.impl.SimpleImplementation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ro.callromania.R;

@RunWith(ProviderTestRunner.class)
@SuppressWarnings("deprecation")
public class CallRomaniaCreateTest {

    /**
     * Types the email and password and clicks create. The reply comes later from a worker thread,
     * so callers must wait for its effect.
     */
    private static CallRomaniaCreate create(Intent intent, String email, String password) throws Exception {
        CallRomaniaCreate create = Robolectric.buildActivity(CallRomaniaCreate.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.create_email)).setText(email);
        ((EditText) create.findViewById(R.id.create_password)).setText(password);
        create.findViewById(R.id.create_bt).performClick();
        return create;
    }

    @Test
    public void createdAccountFillsTheWizardAndSavesWithItsNewNumber() throws Exception {
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
        wizard.findViewById(R.id.create_account).performClick();
        // The create button on the first view starts CallRomaniaCreate for a result; the test
        // captures that request to replay it.
        ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(CallRomaniaCreate.class.getName(), request.intent.getComponent().getClassName());

        CallRomaniaCreate create = create(request.intent, "nou@example.com", "parola9");
        Wizards.waitFor(() -> create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Robolectric does not pass results between activities by itself, so the test hands the
        // create screen's result to the wizard under the same request intent.
        shadowOf(wizard).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());

        EditTextPreference username = (EditTextPreference) wizard.findPreference(SimpleImplementation.USER_NAME);
        assertEquals("nou@example.com", username.getText());
        assertEquals("parola9", ((EditTextPreference) wizard.findPreference(SimpleImplementation.PASSWORD)).getText());
        // Saving runs on a worker thread and ends with finish, so the test waits for that before
        // reading the store.
        wizard.findViewById(R.id.save_bt).performClick();
        Wizards.waitFor(() -> wizard.isFinishing());
        // The number after the highest in the stand-in's data.
        assertEquals("0734567891", BasePrefsWizard.loadAccount(wizard).username);
    }

    @Test
    public void takenEmailIsRefusedAndNothingReturned() throws Exception {
        // A bare intent is enough because no caller waits for the result here.
        CallRomaniaCreate create = create(new Intent(), "ana@example.com", "parola9");
        Wizards.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the reply with its "-1|" prefix removed by onReply.
        assertEquals("This email already has an account", ShadowToast.getTextOfLatestToast());
        // The screen stays open, so no result was set.
        assertFalse(create.isFinishing());
    }
}
