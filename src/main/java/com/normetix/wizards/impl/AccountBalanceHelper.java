package com.normetix.wizards.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.normetix.api.SipProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asks the provider for an account's balance off the UI thread, and hands the text found in its
 * reply to the UI thread.
 */
public abstract class AccountBalanceHelper {

    public abstract HttpRequestBase getRequest(SipProfile acc) throws IOException;

    /** The text to show for one line of the reply, or null if the line has none. */
    public abstract String parseResponseLine(String line);

    public abstract void applyResultError();

    public abstract void applyResultSuccess(String balanceText);

    public void launchRequest(final SipProfile acc) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                String text = null;
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(getRequest(acc));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent(), "UTF-8"));
                    String line;
                    while (text == null && (line = reader.readLine()) != null) {
                        text = parseResponseLine(line);
                    }
                } catch (Exception e) {
                    Log.e("AccountBalanceHelper", "Balance request failed", e);
                } finally {
                    // Closes the connection, and the reply's stream with it.
                    client.getConnectionManager().shutdown();
                }
                final String result = text;
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            applyResultSuccess(result);
                        } else {
                            applyResultError();
                        }
                    }
                });
            }
        }.start();
    }
}
