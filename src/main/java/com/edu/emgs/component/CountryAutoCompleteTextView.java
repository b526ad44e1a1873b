package com.edu.emgs.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A text field that suggests the countries of assets/countries.json (an array of objects with
 * "country_name" and "country_code") and gives the code of the country typed.
 */
public class CountryAutoCompleteTextView extends AutoCompleteTextView {

    private final List<String> names = new ArrayList<>();
    private final List<String> codes = new ArrayList<>();

    public CountryAutoCompleteTextView(Context context) {
        super(context);
        loadCountries();
    }

    public CountryAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCountries();
    }

    private void loadCountries() {
        try (InputStream in = getContext().getAssets().open("countries.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONArray countries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                names.add(country.getString("country_name"));
                codes.add(country.getString("country_code"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, names));
    }

    /** The code of the country whose name is the text (any case), "" when there is none. */
    public String getCountryCodeOfSelected() {
        String text = getText().toString().trim();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(text)) return codes.get(i);
        }
        return "";
    }
}
