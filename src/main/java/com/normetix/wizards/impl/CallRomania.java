/*
 * Sets up a SIP account wizard for one provider. It relabels the preference screen, looks up the
 * account's phone number over HTTP when the account is built, and keeps the email and number in a
 * private preferences file that later calls read back. With no saved account, fillLayout shows an
 * account-creation first view in place of the settings and validation bar, and the create action
 * starts a sub-activity whose result fills the username and password fields. For a saved account,
 * a nested balance helper sends a GET request, parses the semicolon-separated reply and shows
 * credit, expiry and number as HTML in a custom row. fillLayout must run before the other methods,
 * because it binds the views and the request code they use.
 */
package com.normetix.wizards.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.CallRomaniaCredit;
import com.normetix.wizards.utils.AccountCreationFirstView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import ro.callromania.R;

public class CallRomania extends SimpleImplementation implements AccountCreationFirstView.OnAccountCreationFirstViewListener {
	
	final static String API_USERNAME = "API_USERNAME_PLACEHOLDER"; 
	final static String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";
	
	private LinearLayout customWizard;
	private Button moreCredit;
	private TextView customWizardText;
	private ViewGroup settingsContainer;
	private ViewGroup validationBar;
	private AccountCreationFirstView firstView;
	/**
	 * Request code taken from the parent in fillLayout and matched in onActivityResult; it stays 0
	 * until fillLayout runs.
	 */
	private int CREATE_ACCOUNT;

	private AccountBalanceHelper accountBalanceHelper = new AccountBalance(this);

	/**
	 * Reaches the wizard only through a weak reference, so a pending balance request does not hold
	 * the wizard; the apply methods do nothing once the wizard is gone.
	 */
	private class AccountBalance extends AccountBalanceHelper {
		
		WeakReference<CallRomania> w;
		
		AccountBalance(CallRomania wizard) {
			w = new WeakReference<CallRomania>(wizard);
		}

		@Override
		public HttpRequestBase getRequest(SipProfile acc) throws IOException {
			
			// The email is read from the saved wizard preferences only for a saved account;
			// otherwise it stays null and the email parameter becomes the text null.
			String email = null;
			if(acc != null && acc.id != SipProfile.INVALID_ID) {
				CallRomania wizard = w.get();
				email = wizard.parent.getApplicationContext().getSharedPreferences("wizard_callromania_setup_prefs",
						Context.MODE_PRIVATE).getString("callromania_email", "");
			}
			String requestURL = "https://www.voip-provider.example/api/getuserinfo.php?user="+API_USERNAME
					+"&pass="+API_PASSWORD+"&email="+(email != null ? URLEncoder.encode(email) : null)
					+"&voippass="+URLEncoder.encode(acc.data);
			
			return new HttpGet(requestURL);
		}

		@Override
		public String parseResponseLine(String line) {
			
			//Sample minimal reply as follow
			//1:VOIPNUMBER:0000000000;CREDIT:36.23;EXPIRATIONDATE:2015-01-01 00:00:00;
			//caution : EXPIRATIONDATE has a value with a space
			if(line.startsWith("1:")) {
				try {
					// Removing the "1:" prefix and splitting on ';' gives key:value pieces;
					// String.split drops the empty piece after the trailing ';'.
					String[] infos = line.replace("1:", "").split(";");
					String credit = null;
					String number = null;
					String expiration = null;
					for(String info : infos) {
						if(info.startsWith("VOIPNUMBER:")) {
							number = parent.getString(R.string.uri_nbr)+": "+" <small>"+info.replace("VOIPNUMBER:", "")+"</small>";
						}else if(info.startsWith("CREDIT:")) {
							// For example "CREDIT:36.23" gives 36.23, shown as "36.23 €"; a
							// negative value leaves credit null, so the whole reply yields null.
							float value = Float.parseFloat(info.replace("CREDIT:", ""));
							if(value >= 0) {
								// String.format uses the default locale, so the decimal separator
								// can be a comma.
								credit = "Credit: "+" <small>"+String.format("%.2f", value)+" €</small><br />";
							}
						}else if(info.startsWith("EXPIRATIONDATE:")) {
							// Only the part before the space is kept, so "2015-01-01 00:00:00"
							// becomes "2015-01-01".
							String date = info.replace("EXPIRATIONDATE:", "").split(" ")[0];
							expiration = parent.getString(R.string.w_callromania_expiration)+" "+" <small>"+date+"</small><br />";
						}
					}
					// All three fields must be found; a reply missing any of them, or one that
					// throws while parsing, ends in null.
					if(credit != null && number != null && expiration != null) {
						return credit + expiration + number;
					}
				}
				catch (NumberFormatException e) {
					Log.e("CALLROMANIA", "Can't get value for line");
				} catch (Exception e) {
					Log.e("CALLROMANIA", "Exception fetching info: " + e.getMessage());
				}
			}
			return null;
		}
		
		public void applyResultError() {
			CallRomania wizard = w.get();
			if(wizard != null) {
				wizard.customWizard.setVisibility(View.GONE);
			}
		}

		public void applyResultSuccess(String balanceText) {
			CallRomania wizard = w.get();
			if(wizard != null) {
				wizard.customWizardText.setText(Html.fromHtml(balanceText));
				wizard.customWizard.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private String phoneNumber = null;
	
	/**
	 * true shows the first view and hides the validation bar and settings, and false does the
	 * reverse; firstView may still be null, but the two bars must already be bound by fillLayout.
	 */
	private void setFirstViewVisibility(boolean show) {
		if(firstView != null) {
			firstView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		validationBar.setVisibility(show ? View.GONE : View.VISIBLE);
		settingsContainer.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	private void updateAccountInfos(SipProfile acc) {
		if(acc != null && acc.id != SipProfile.INVALID_ID) {
			//Ok normal case
			setFirstViewVisibility(false);
			// The balance row stays hidden until applyResultSuccess shows it; applyResultError
			// keeps it hidden.
			customWizard.setVisibility(View.GONE);
			accountBalanceHelper.launchRequest(acc);
		} else {
			//This is the case where we have no existing account
			if(firstView == null) {
				firstView = new AccountCreationFirstView(parent);
				// The first view goes into the settings container's parent so it sits beside the
				// settings it replaces; it is created once and reused on later calls.
				ViewGroup globalContainer = (ViewGroup) settingsContainer.getParent();
				firstView.setOnAccountCreationFirstViewListener(this);
				globalContainer.addView(firstView);
			}
			setFirstViewVisibility(true);
		}
	}

	@Override
	protected String getDomain() {
		return "voip-provider.example:50060";
	}

	@Override
	public void bindFields() {
		accountDisplayName = (EditTextPreference) findPreference(DISPLAY_NAME);
		accountUsername = (EditTextPreference) findPreference(USER_NAME);
		accountPassword = (EditTextPreference) findPreference(PASSWORD);
		accountUseTcp = (CheckBoxPreference) findPreference(USE_TCP);
	}

	@Override
	public void fillLayout(SipProfile account) {
		super.fillLayout(account);
		// TCP is forced on and its checkbox hidden; buildAccount sets the TCP transport as well.
		accountUseTcp.setChecked(true);
		hidePreference(null, USE_TCP);
		hidePreference(null, DISPLAY_NAME);
		accountUsername.setTitle(R.string.w_callromania_username);
		accountUsername.setDialogTitle(R.string.w_callromania_username);
		accountUsername.setDialogMessage(R.string.w_callromania_username_desc);
		// An email keyboard is used because the username field holds the account email.
		accountUsername.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		accountPassword.setTitle(R.string.w_callromania_password);
		accountPassword.setDialogTitle(R.string.w_callromania_password);
		accountPassword.setDialogMessage(R.string.w_callromania_password_desc);
		settingsContainer = (ViewGroup) parent.findViewById(R.id.settings_container);
		validationBar = (ViewGroup) parent.findViewById(R.id.validation_bar);
		customWizardText = (TextView) parent.findViewById(R.id.custom_wizard_text);
		customWizard = (LinearLayout) parent.findViewById(R.id.custom_wizard_row);
		moreCredit = (Button) parent.findViewById(R.id.callromania_credit_sms);
		moreCredit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					RadioGroup rg = new RadioGroup(parent);
					final RadioButton rb1 = new RadioButton(parent);
			    	rb1.setText("SMS");
			    	final RadioButton rb2 = new RadioButton(parent);
			    	rb2.setText("Google Play");
			    	rg.setPadding(5, 5, 5, 5);
			    	rg.addView(rb1);
			    	rg.addView(rb2);
			    	rb1.setChecked(true);
			    	
			    	DialogInterface.OnClickListener dListener = new DialogInterface.OnClickListener(){

		    	        public void onClick(DialogInterface dialog, int which) {
		    	        	// which is BUTTON_POSITIVE for the "10 EUR" button and BUTTON_NEGATIVE
		    	        	// for "5 EUR"; any other value keeps 5.
		    	        	int credit = 5;
		    	            switch (which){
		    	            case DialogInterface.BUTTON_POSITIVE:
		    	                credit = 10;
		    	                break;

		    	            case DialogInterface.BUTTON_NEGATIVE:
		    	                credit = 5;
		    	                break;
		    	            }
		    	            // The first radio button passes the amount to CallRomaniaCredit as the
		    	            // "credit" extra, and the second calls the BasePrefsWizard purchase
		    	            // helper that matches the amount.
		    	            if(rb1.isChecked()) {
		    	            	Intent i = new Intent(parent, CallRomaniaCredit.class);
		    	            	i.putExtra("credit", credit);
		    	            	parent.startActivity(i); // Opens class with intent.
		    	            }else if(rb2.isChecked()) {
		    	            	if(credit == 10) {
		    	            		BasePrefsWizard.buy_ten(parent);
		    	            	}else{
		    	            		BasePrefsWizard.buy_five(parent);
		    	            	}
		    	            }
		    	        }
		    	    };
		 
		    	    new AlertDialog.Builder(parent).setPositiveButton("10 EUR", dListener)
			    	    .setNegativeButton("5 EUR", dListener)
			    	    .setMessage(parent.getString(R.string.w_callromania_selectvalue))
			    	    .setView(rg).show();
				}catch(Exception e) {
					
					// If building or showing the dialog throws, the credit activity opens at once
					// with the "number" extra, which is null until buildAccount has run on this
					// instance.
					Intent i = new Intent(parent, CallRomaniaCredit.class);
					i.putExtra("number", phoneNumber);
	            	parent.startActivity(i); // Opens class with intent.
					e.printStackTrace();
					
				}
			}
		});
		
		
		// For a saved account, the username field shows the stored email in place of the value
		// super.fillLayout set.
		if (account != null && account.id != SipProfile.INVALID_ID) {
			// seek for email in settings
			SharedPreferences settings = parent.getApplicationContext().getSharedPreferences(
					"wizard_callromania_setup_prefs", Context.MODE_PRIVATE);
			String email = settings.getString("callromania_email", "");
			accountUsername.setText(email);
		}
		
		// The code is taken before updateAccountInfos, because the first view it may show can
		// start the creation activity with this code.
		CREATE_ACCOUNT = parent.getFreeSubActivityCode();
		updateAccountInfos(account);
	}

	@Override
	public String getDefaultFieldSummary(String fieldName) {
		if (fieldName.equals(USER_NAME)) {
			return parent.getString(R.string.w_callromania_username_desc);
		} else if (fieldName.equals(PASSWORD)) {
			return parent.getString(R.string.w_callromania_password_desc);
		}
		return super.getDefaultFieldSummary(fieldName);
	}

	@Override
	protected String getDefaultName() {
		return "callRomania";
	}

	@Override
	protected boolean canTcp() {
		return true;
	}

	@Override
	public SipProfile buildAccount(SipProfile account) {
		account = super.buildAccount(account);

		account.proxies = new String[] {
			"sip:sip.voip-provider.example:50060"
		};
		// Reset on each build so a number from an earlier build is not reused.
		phoneNumber = "";
		boolean didExceptionOccur = false;

		String password = getText(accountPassword);
		String email = getText(accountUsername).trim();
		SharedPreferences settings = parent.getApplicationContext().getSharedPreferences(
				"wizard_callromania_setup_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The edits are committed only at the end, so the email and number are written together.
		editor.putString("callromania_email", email);

		try {
			// The lookup runs synchronously inside buildAccount, and any exception sets the flag
			// instead of propagating.
			phoneNumber = getHttpResponse("https://voip-provider.example/api/getunumber.php?user="+API_USERNAME
					+"&pass="+API_PASSWORD+"&email="+URLEncoder.encode(email)+"&voippass="+URLEncoder.encode(password));
		}
		catch(Exception e) {
			didExceptionOccur = true;
		}

		// A non-empty, all-digit reply is kept; an empty reply or one with any other character
		// becomes "0000000000".
		if(TextUtils.isEmpty(phoneNumber) || !TextUtils.isDigitsOnly(phoneNumber)) {
			phoneNumber = "0000000000";
		}

		// Checked after the digit test, so a failed request overrides the fallback and the number
		// becomes "no_internet".
		if (didExceptionOccur)
			phoneNumber = "no_internet";

		editor.putString("callromania_number", phoneNumber);
		// For example, number 123 gives "<sip:123@" followed by getDomain() and ">"; the same
		// number becomes the SIP username.
		account.acc_id = "<sip:" + SipUri.encodeUser(phoneNumber) + "@" + getDomain() + ">";
		account.username = phoneNumber;
		account.transport = SipProfile.TRANSPORT_TCP;
		editor.commit();
		
		return account;
	}

	@Override
	public void setDefaultParams(PreferencesWrapper prefs) {
		super.setDefaultParams(prefs);
		
		//Enable STUN
		prefs.setPreferenceBooleanValue("enable_stun", true);
		
		//Disable ICE
		prefs.setPreferenceBooleanValue("enable_ice", false);
		
		//Generics
		prefs.setPreferenceBooleanValue("use_compact_form", true);
		prefs.setPreferenceBooleanValue("enable_dns_srv", true);
		prefs.setPreferenceBooleanValue("disable_tcp_switch", false);
		
		//Stun server
		prefs.addStunServer("stun.voip-provider.example");

		// Codec settings
		prefs.setCodecPriority("PCMA/8000/1", "wb", "240");
		prefs.setCodecPriority("GSM/8000/1", "wb", "239");
		prefs.setCodecPriority("SILK/24000/1", "wb", "0");
		prefs.setCodecPriority("PCMU/8000/1", "wb", "0");

		// The narrowband set swaps the first two, putting GSM at 240 above PCMA at 239.
		prefs.setCodecPriority("GSM/8000/1", "nb", "240");
		prefs.setCodecPriority("PCMA/8000/1", "nb", "239");
		prefs.setCodecPriority("SILK/8000/1", "nb", "0");
		prefs.setCodecPriority("PCMU/8000/1", "nb", "0");
	}
	
	/**
	 * Reads the whole body one byte at a time and casts each byte to char, so only single-byte
	 * text comes through intact. HttpURLConnection.getInputStream throws for HTTP error statuses,
	 * and that exception reaches the caller.
	 */
	public static String getHttpResponse(String request) throws Exception {
		StringBuilder strBuffer = new StringBuilder();
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(request).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			in = conn.getInputStream();
			
			int c;
			while((c = in.read()) != -1) {
				strBuffer.append((char)c);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// The finally block closes the stream and disconnects whether or not reading
			// succeeded.
			if (in != null) {
				in.close();
			}
			
			if (conn != null) {
				conn.disconnect();
			}
		}
		return strBuffer.toString();
	}
	

	@Override
	public boolean needRestart() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the create-account result is handled; on RESULT_OK the returned email and password
		// fill the fields, and on cancel the fields stay unchanged with the first view still
		// hidden.
		if(requestCode == CREATE_ACCOUNT) {
			if(resultCode == Activity.RESULT_OK) {
				String email = data.getStringExtra("callromania_email_address");
				String pass = data.getStringExtra("callromania_password");
				accountUsername.setText(email);
				accountPassword.setText(pass);
			}
		}
	}

	@Override
	public void onCreateAccountRequested() {
		// The first view is hidden before the activity starts, so the settings are already showing
		// when the result comes back.
		setFirstViewVisibility(false);
		parent.startActivityForResult(new Intent(parent, CallRomaniaCreate.class), CREATE_ACCOUNT);
	}

	@Override
	public void onEditAccountRequested() {
		// Editing just hides the first view and shows the settings with whatever values they
		// already hold.
		setFirstViewVisibility(false);
	}
}
