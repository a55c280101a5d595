package com.normetix.wizards;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;

import com.normetix.wizards.impl.SimpleImplementation;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ro.callromania.R;

/** Drives the app as a user would, for the tests. */
final class Wizards {

    private Wizards() {
    }

    /** Runs the UI thread until the background work the app started is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Enters an account in the wizard and saves it; gives the wizard's restart. */
    @SuppressWarnings("deprecation")
    static Intent saveAccount(String email, String password) throws InterruptedException {
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
        if (wizard.findViewById(R.id.edit_account) != null) { // the first start's view
            wizard.findViewById(R.id.edit_account).performClick();
        }
        ((EditTextPreference) wizard.findPreference(SimpleImplementation.USER_NAME)).setText(email);
        ((EditTextPreference) wizard.findPreference(SimpleImplementation.PASSWORD)).setText(password);
        wizard.findViewById(R.id.save_bt).performClick();
        waitFor(() -> wizard.isFinishing());
        Intent restart = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(restart);
        return restart;
    }
}
