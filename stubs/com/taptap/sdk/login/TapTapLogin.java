/*
 * Plain stand-in for the TapTap sign-in SDK (a sign-in service, not rebuilt). It signs in the
 * device's player: the account's ids are derived from the client id and the device's ANDROID_ID, and
 * each sign-in gets a fresh access token. No TapTap client or server is involved.
 */
package com.taptap.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * loginWithScopes ignores the scopes, which the real SDK asks the player to grant, and succeeds at
 * once. The ids stay the same for one client id and ANDROID_ID, and the account is kept only in a
 * static field.
 */
public class TapTapLogin {

    public interface Callback {
        void onSuccess(TapTapAccount account);

        void onCancel();

        void onFail(Exception e);
    }

    public static class TapTapAccount {
        private final String openId;
        private final String unionId;
        private final String name;
        private final String accessToken;

        TapTapAccount(String openId, String unionId, String name, String accessToken) {
            this.openId = openId;
            this.unionId = unionId;
            this.name = name;
            this.accessToken = accessToken;
        }

        public String getOpenId() {
            return openId;
        }

        public String getUnionId() {
            return unionId;
        }

        public String getName() {
            return name;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    private static Context sContext;
    private static String sClientId;
    private static TapTapAccount sCurrent;

    public static void init(Context context, String clientId) {
        sContext = context.getApplicationContext();
        sClientId = clientId;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, Callback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (sContext == null) {
            handler.post(() -> callback.onFail(new IllegalStateException("TapTapLogin is not initialised")));
            return;
        }
        String androidId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String openId = uuid(sClientId + ":" + androidId);
        String unionId = uuid("union:" + androidId);
        TapTapAccount account = new TapTapAccount(openId, unionId, "TapTap-" + unionId.substring(0, 6),
                UUID.randomUUID().toString());
        sCurrent = account;
        handler.post(() -> callback.onSuccess(account));
    }

    private static String uuid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public static TapTapAccount getCurrentTapAccount() {
        return sCurrent;
    }

    public static void logout() {
        sCurrent = null;
    }
}
