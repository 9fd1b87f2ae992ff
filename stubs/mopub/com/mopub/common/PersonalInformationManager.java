// Stand-in for the MoPub SDK's personal-information manager: it reads the consent data that the
// consent platform stores in the default shared preferences under the IAB TCF keys.
package com.mopub.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PersonalInformationManager {

    private static final String GDPR_APPLIES = "IABTCF_gdprApplies";

    private final Context context;

    PersonalInformationManager(Context context) {
        this.context = context;
    }

    /**
     * @return true where the stored value is 1, false for another value, null when none is stored.
     */
    public Boolean gdprApplies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(GDPR_APPLIES)) {
            return null;
        }
        return prefs.getInt(GDPR_APPLIES, 0) == 1;
    }
}
