/*
 * Records privacy-policy acceptance in SharedPreferences as the accepted policy version number.
 * isAccepted reads a missing value as 0 and compares it with POLICY_VERSION, so raising that
 * constant turns earlier acceptances into "not accepted" until accept runs again.
 */
package work.doora.note.android;

import android.content.Context;
import android.content.SharedPreferences;

final class PrivacyConsent {
    private static final String PREF = "doora_consent";
    private static final String KEY_ACCEPTED_VERSION = "privacy_accepted_version";
    static final int POLICY_VERSION = 1;

    private PrivacyConsent() {}

    static boolean isAccepted(Context context) {
        if (context == null) return false;
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getInt(KEY_ACCEPTED_VERSION, 0) >= POLICY_VERSION;
    }

    static void accept(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_ACCEPTED_VERSION, POLICY_VERSION)
                .apply();
    }
}
