/*
 * Exposes the Firebase setup as the "fcm" PushTokenProvider: it is available when initialization
 * succeeds, and tokens come from the blocking getToken.
 */
package work.doora.note.android;

import android.content.Context;

final class FcmPushProvider implements DooraPushProviders.PushTokenProvider {
    @Override
    public String channel() {
        return "fcm";
    }

    @Override
    public boolean isAvailable(Context context) {
        return DooraPushRegistration.ensureInitialized(context);
    }

    @Override
    public String fetchToken(Context context) {
        return DooraPushRegistration.getToken(context);
    }
}
