// Stand-in for the MoPub ad SDK, which is not served: it serves no real ads. Initialization
// finishes at once and is reported on the main looper, as the SDK reports it.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

    private static PersonalInformationManager personalInformationManager;

    public static void initializeSdk(final Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                personalInformationManager = new PersonalInformationManager(context);
                listener.onInitializationFinished();
            }
        });
    }

    /**
     * Null until initialization has finished, so the stand-in's ads tell by it whether they can
     * load.
     */
    public static PersonalInformationManager getPersonalInformationManager() {
        return personalInformationManager;
    }
}
