/*
 * Collects a user name and phone number, checks both with AwesomeValidation, and hands a full
 * international number to EnterOtp. The country code comes from the picker's change listener, or
 * the picker's default, or "91" if neither gives one. The EULA dialog is shown as soon as the
 * screen is created. A valid tap on the send button builds "+" + code + digits, starts EnterOtp
 * with the number and name as extras, and finishes this activity.
 */
package com.selvalix.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

public class EnterPhone extends AppCompatActivity {


	private EditText phonetextbox, nametextbox;
	/**
	 * countrycode1 stays null until the user changes the country, because only the change listener
	 * writes it.
	 */
	private String phonenum1, countrycode1;
	private String phonenum;
	private AwesomeValidation awesomeValidation;
	private CountryCodePicker ccp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterphone);
		Button sendbtn = findViewById(R.id.btn_send_otp);
		awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
		addValidations();
		ccp = findViewById(R.id.ccp);
		ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
			@Override
			public void onCountrySelected(Country selectedCountry) {
				countrycode1 = selectedCountry.getPhoneCode();
			}
		});
		nametextbox = findViewById(R.id.nameTextbox);
		phonetextbox = findViewById(R.id.phonetextbox);
		final EulaDialog eulaDialog = new EulaDialog(this);
		eulaDialog.showEula(false);

		sendbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens on an invalid form; AwesomeValidation marks the failing fields
				// with the messages set in addValidations.
				if (awesomeValidation.validate()){
				if (countrycode1 == null) {
					countrycode1 = ccp.getDefaultCountryCode();
					if (countrycode1 == null){
						countrycode1 = "91";
					}
				}

				phonenum1 = phonetextbox.getText().toString();
				// For example, code "44" and digits "7911123456" give "447911123456", sent as
				// "+447911123456".
				phonenum = countrycode1 + phonenum1;
				Intent intent = new Intent(EnterPhone.this, EnterOtp.class);
				intent.putExtra("phoneNum", ("+" + phonenum));
				intent.putExtra("userName", nametextbox.getText().toString());
				startActivity(intent);
				// Finishing here means pressing Back in EnterOtp does not return to this form.
				EnterPhone.this.finish();}
			}
		});

		//for show keyboard
		phonetextbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Posting defers showSoftInput to the view's message queue, so it runs after the
				// current focus change is handled.
				phonetextbox.post(new Runnable() {
					public void run() {
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(phonetextbox, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}});
		phonetextbox.requestFocus();
	}

	private void addValidations() {
		awesomeValidation.addValidation(EnterPhone.this, R.id.phonetextbox, "[0-9]{10,13}$", R.string.invalid_phone);
		awesomeValidation.addValidation(EnterPhone.this, R.id.nameTextbox,
				"(?m)^\\s*\\S+[\\s\\S]*$", R.string.invalid_name);
	}

}
