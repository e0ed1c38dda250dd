// Stand-in for CountryCodePicker (com.rilixtech): shows the selected country's code (India by default); a tap picks another from a list.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class CountryCodePicker extends AppCompatTextView {

    /**
     * Only these six countries can be picked, where the library lists every country with its flag.
     */
    private static final Country[] COUNTRIES = {
            new Country("in", "91", "India"),
            new Country("us", "1", "United States"),
            new Country("gb", "44", "United Kingdom"),
            new Country("ae", "971", "United Arab Emirates"),
            new Country("au", "61", "Australia"),
            new Country("de", "49", "Germany")
    };

    private final Country defaultCountry = COUNTRIES[0];
    private Country selectedCountry = defaultCountry;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    /**
     * No picker attribute such as a default country is read from attrs here, though the library
     * reads its own XML attributes.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        showSelected();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
    }

    public String getDefaultCountryCode() {
        return defaultCountry.getPhoneCode();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }

    private void showSelected() {
        setText("+" + selectedCountry.getPhoneCode());
    }

    private void showPicker() {
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            names[i] = COUNTRIES[i].getName() + " (+" + COUNTRIES[i].getPhoneCode() + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedCountry = COUNTRIES[which];
                        showSelected();
                        if (onCountryChangeListener != null) {
                            onCountryChangeListener.onCountrySelected(selectedCountry);
                        }
                    }
                })
                .show();
    }

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }
}
