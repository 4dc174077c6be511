// Stand-in for Google's consent SDK: a request counts as from the EEA when the default locale's
// country is in it, or unknown.
package com.google.ads.consent;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {

    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL",
            "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        String country = Locale.getDefault().getCountry();
        // Judged from the locale here; the real SDK uses its consent update response.
        return country.isEmpty() || EEA.contains(country);
    }
}
