/*
 * A two-button view that inflates its layout into itself and forwards clicks to one listener. The
 * create_account button calls onCreateAccountRequested, and the other registered button calls
 * onEditAccountRequested. onClick calls the listener without a null check, so it must be set
 * before the user can click.
 */
package com.normetix.wizards.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ro.callromania.R;

/**
 * The wizard's first view when there is no account yet: create one, or enter one the user
 * already has.
 */
public class AccountCreationFirstView extends LinearLayout implements View.OnClickListener {

    public interface OnAccountCreationFirstViewListener {
        void onCreateAccountRequested();

        void onEditAccountRequested();
    }

    private OnAccountCreationFirstViewListener listener;

    public AccountCreationFirstView(Context context) {
        super(context);
        // Passing this as the root attaches the layout's views under this LinearLayout, so the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.wizard_account_creation_first_view, this);
        findViewById(R.id.create_account).setOnClickListener(this);
        findViewById(R.id.edit_account).setOnClickListener(this);
    }

    public void setOnAccountCreationFirstViewListener(OnAccountCreationFirstViewListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.create_account) {
            listener.onCreateAccountRequested();
        } else {
            listener.onEditAccountRequested();
        }
    }
}
