/*
 * Checks the balance row the wizard shows for a saved account. With the right password the row
 * becomes visible with the credit, its expiry date and the account number; with a wrong password
 * it stays hidden. Accounts are saved through Wizards.saveAccount, and the activity is started
 * with the intent it returns.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ro.callromania.R;

@RunWith(ProviderTestRunner.class)
public class AccountBalanceTest {

    private static View balanceRow(String email, String password) throws Exception {
        return Robolectric.buildActivity(BasePrefsWizard.class, Wizards.saveAccount(email, password))
                .setup().get().findViewById(R.id.custom_wizard_row);
    }

    @Test
    public void savedAccountShowsCreditExpirationAndNumber() throws Exception {
        View row = balanceRow("ana@example.com", "parola1");
        // The balance arrives from a worker thread, so the test polls until the row shows.
        Wizards.waitFor(() -> row.getVisibility() == View.VISIBLE);

        String text = ((TextView) row.findViewById(R.id.custom_wizard_text)).getText().toString();
        // Formats the expected amount in the default locale, giving "36.23" or "36,23" to match
        // how the row was formatted.
        assertTrue(text, text.contains(String.format("%.2f", 36.23f) + " €"));
        assertTrue(text, text.contains("2027-01-01"));
        assertTrue(text, text.contains("0712345678"));
    }

    @Test
    public void wrongPasswordKeepsTheRowHidden() throws Exception {
        View row = balanceRow("ana@example.com", "wrong");
        // When the row stays hidden there is no event to wait for, so the test waits a fixed two
        // seconds and then checks.
        long end = System.currentTimeMillis() + 2000;
        Wizards.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(View.GONE, row.getVisibility());
    }
}
