/*
 * Stand-in for a remote push service SDK (a push service, not rebuilt): the calls
 * the advert BambooNotification makes. registerPush answers with a token derived from the device;
 * tags are kept in memory. The push server's side is receive(): a message arrives and is shown as a
 * notification that opens the launcher activity; onActivityStarted hands back the message an
 * activity was opened by. Nothing leaves the device.
 */
package push.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

public class PushManager {
    private static final String TAG = "PushService";
    private static final String CHANNEL_ID = "remote_push";
    private static final String EXTRA_MSG_ID = "push.msg_id";
    private static final String EXTRA_TITLE = "push.title";
    private static final String EXTRA_CONTENT = "push.content";
    private static final String EXTRA_CUSTOM_CONTENT = "push.custom_content";

    public static final Set<String> tags = new LinkedHashSet<>();

    public static void registerPush(Context context, PushOperateCallback callback) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = context.getPackageName() + ":" + (androidId == null ? Build.FINGERPRINT + Build.MODEL : androidId);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            String token = hex.toString();
            Log.i(TAG, "registerPush token " + token);
            callback.onSuccess(token, 0);
        } catch (Exception e) {
            callback.onFail(null, -1, String.valueOf(e));
        }
    }

    /** Replaces every tag of this device with the given ones. */
    public static void clearAndAppendTags(Context context, String operateName, Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        Log.i(TAG, operateName + " tags " + tags);
    }

    /** The push server's side: a message for this device arrives and is shown as a notification. */
    public static void receive(Context context, long msgId, String title, String content, String customContent) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.putExtra(EXTRA_MSG_ID, msgId).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONTENT, content).putExtra(EXTRA_CUSTOM_CONTENT, customContent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, (int) msgId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify((int) msgId, notification);
    }

    /** The message whose notification opened this activity, once; null when it was not opened by one. */
    public static PushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_MSG_ID)) {
            return null;
        }
        PushClickedResult result = new PushClickedResult(intent.getLongExtra(EXTRA_MSG_ID, 0),
                intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
                intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        intent.removeExtra(EXTRA_MSG_ID);
        return result;
    }
}
