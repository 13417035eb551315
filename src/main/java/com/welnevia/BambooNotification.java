/*
 * Shows local notifications either at once or after a delay in seconds, carrying each request's
 * data in a Bundle that travels inside broadcast intents. A request passes through notification,
 * which stamps a ShowTime. On Android 13 and above without the notification permission,
 * notification queues the bundle and asks for permission. createNotification then either builds
 * the notification right away or sets an AlarmManager alarm, and AlarmBroadcastReceiver builds it
 * later on a fresh instance. buildNotification fills a Notification.Builder, optionally loading a
 * large icon from a file or URL, and showNotify posts it on the main thread. A tap fires
 * StartActivityBroadcastReceiver, which reports the click to WelneVia at once in the foreground,
 * or else starts the launcher activity, where NotificationActivityLifecycle reports it on resume.
 */
package com.welnevia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.BambooTaskCallback;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.BitmapHelper;
import com.selteto.common.helper.PackageHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BambooNotification {
    /**
     * The alarm intent carries this action, and AlarmBroadcastReceiver builds a notification only
     * for intents with it.
     */
    private static final String NOTIFY_ACTION = "com.welnevia.BambooNotification_AlarmBroadcastReceiver";
    private static final String TAG = "Notification";
    /**
     * Request code passed to requestPermissions; the permission callback acts only on results that
     * carry it.
     */
    private static final int PERMISSION_CODE = 9087;
    /**
     * Used both for the channel made in createNotificationChannel and on every builder, so
     * notifications post to that channel.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "prop_build_over";
    /**
     * Kept per instance, so each fresh instance made by the alarm receiver creates the channel
     * again before its first notification.
     */
    private boolean mIsCreateChannel;


    /**
     * Maps a notification id to the PendingIntent of its latest alarm set by this instance.
     * Scheduling the same id again overwrites the entry, so cancel reaches only the newest alarm
     * for it.
     */
    private HashMap<Integer, PendingIntent> pendingIntentMap;
    /**
     * Bundles waiting for the POST_NOTIFICATIONS grant. They stay here if the grant is refused and
     * are sent out on a later grant.
     */
    private ArrayList<Bundle> mAwaitNotification;
    /**
     * Fetched lazily by whichever of cancel, createNotificationChannel or buildNotification runs
     * first.
     */
    private NotificationManager mNotificationManager;
    /**
     * Created on first use and bound to the main looper, so notify always runs on the main thread.
     */
    private Handler mMainHandler;
    /**
     * Static because each alarm is handled by a fresh BambooNotification in the receiver, which
     * cannot see the scheduling instance's fields. Ids cancelled before their alarm fires are kept
     * here until the receiver drops that alarm, or until the id is scheduled again.
     */
    private static List<Integer> mCancelNotify;
    private boolean mIsRegisterLifecycle = false;

    /**
     * Registers the click-reporting lifecycle callback once per instance; repeat calls on the same
     * instance do nothing.
     */
    public void registerActivityLifecycle() {
        if (!mIsRegisterLifecycle) {
            Common.get().registerLifecycleCallback(new NotificationActivityLifecycle());
            mIsRegisterLifecycle = true;
        }
    }


    /**
     * Packs the arguments under the bundle keys that buildNotification reads and hands them to the
     * Bundle overload. clockTime is a delay in seconds, and largeIconFile tells whether largeIcon
     * is a file path or a URL.
     */
    public void notification(final Activity activity, final int notifyId, final int clockTime, final int smallIcon, final String largeIcon, final boolean largeIconFile, final String title, final String message) {
        final Bundle bundle = new Bundle();
        bundle.putInt("NotifyId", notifyId);
        bundle.putInt("SmallIcon", smallIcon);
        bundle.putString("LargeIcon", largeIcon);
        bundle.putString("NotifyTitle", title);
        bundle.putString("NotifyMessage", message);
        bundle.putBoolean("LargeIconIsFile", largeIconFile);
        bundle.putInt("ClockTime", clockTime);
        notification(activity, bundle);
    }

    /**
     * 通知栏推送 ClockTime Bundle 设置这个  可以设置倒计时
     * LargeIconIsFile Bundle LargeIcon文件还是url
     * NotifyTitle/NotifyMessage Bundle 通知标题和内容
     * SmallIcon Bundle 通知栏图标 id
     * LargeIcon Bundle 通知大图标显示
     */
    public void notification(final Activity activity, final Bundle notifyBundle) {
        // A missing ClockTime reads as 0, meaning show now.
        int clockTime = notifyBundle.getInt("ClockTime"); //设置倒计时 秒
        // ShowTime is an absolute wall-clock time in milliseconds; a clockTime of 60 at 1,000,000
        // ms gives 1,060,000. The bundle is changed in place, so the caller's bundle gains this
        // key.
        notifyBundle.putLong("ShowTime", System.currentTimeMillis() + (clockTime) * 1000L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isGranted = true;
            // Below Android 13 notifications need no runtime permission, so the grant is checked
            // only here.
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (isGranted) {
                createNotification(activity, notifyBundle);
            } else {
                // Each call without the grant starts a new permission request, while all waiting
                // bundles share this one list.
                if (mAwaitNotification == null) mAwaitNotification = new ArrayList<>();
                mAwaitNotification.add(notifyBundle);
                requestPermission(activity);
            }
        } else {
            createNotification(activity, notifyBundle);
        }
    }

    /**
     * 安卓13以上用户对于通知权限的处理
     */
    private void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {

                @Override
                public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                    // An interrupted request (one overlapping another) comes back empty and is
                    // passed over. The callback removes itself on the first other permission
                    // result, whatever its request code, so it handles exactly one result.
                    if (permissions == null || permissions.length == 0) {
                        return;
                    }
                    // Removing itself before handling keeps a later, unrelated permission result
                    // from sending the queue again.
                    Common.get().unregisterLifecycleCallback(this);
                    if (requestCode == PERMISSION_CODE) {
                        if (permissions != null && permissions.length > 0) {
                            for (int i = 0; i < permissions.length; i++) {
                                if (android.Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    if (mAwaitNotification != null && mAwaitNotification.size() > 0) {
                                        // The queue is copied and cleared before sending, so the
                                        // loop works on a fixed list.
                                        ArrayList<Bundle> clone = new ArrayList<>(mAwaitNotification);
                                        Collections.copy(clone, mAwaitNotification);
                                        mAwaitNotification.clear();
                                        for (Bundle bundle : clone) {
                                            createNotification(activity, bundle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // The callback is registered before this request so that the result reaches it.
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_CODE);
        }
    }

    private void createNotification(Context context, Bundle bundle) {
        // The same intent serves both paths: it is sent later by the alarm, or read directly by
        // buildNotification when the time has already passed.
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(NOTIFY_ACTION);
        intent.putExtra("NotifyDataBundle", bundle);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        final int notifyId = bundle.getInt("NotifyId");
        final long showTime = bundle.getLong("ShowTime");

        // Only a strictly past ShowTime shows at once. A ShowTime equal to now, as a zero delay
        // may give, takes the alarm path, and an alarm set for a time already passed goes off
        // right away.
        if (System.currentTimeMillis() > showTime) {
            buildNotification(context, intent);
        } else {
            // A random request code gives each alarm its own PendingIntent. Intents that differ
            // only in extras would otherwise match and share one, and the later bundle would be
            // lost.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(100000), intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts in wall-clock time, matching ShowTime, and wakes the device when
            // the alarm goes off.
            alarmManager.set(AlarmManager.RTC_WAKEUP, showTime, pendingIntent);
            // A new alarm for an id supersedes an earlier cancel of that id.
            if (mCancelNotify != null) mCancelNotify.remove(Integer.valueOf(notifyId));
            if (pendingIntentMap == null) pendingIntentMap = new HashMap<>();
            pendingIntentMap.put(notifyId, pendingIntent);
        }
    }

    /**
     * Does nothing for a null or empty list. For each id, it cancels the alarm this instance set
     * for that id, if any, and removes any showing notification with that id.
     */
    public void cancel(Context context, List<Integer> notifyIds) {
        if (notifyIds != null && notifyIds.size() > 0) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            for (Integer notifyId : notifyIds) {
                boolean isRemove = false;
                if (pendingIntentMap != null) {
                    PendingIntent pendingIntent = pendingIntentMap.get(notifyId);
                    if (pendingIntent != null) {
                        isRemove = true;
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);
                    }
                }
                mNotificationManager.cancel(notifyId);
                // With no alarm known to this instance, as when another instance scheduled it, the
                // id is remembered so the receiver skips its alarm when it fires.
                if (!isRemove) {
                    if (mCancelNotify == null) mCancelNotify = new ArrayList<>();
                    mCancelNotify.add(notifyId);
                }
            }
        }
    }

    public void createNotificationChannel(Context context) {
        if (mIsCreateChannel) return;
        if (mNotificationManager == null) {
            mNotificationManager = context.getSystemService(NotificationManager.class);
        }
        // The channel's user-visible name comes from a string resource.
        String channelName = context.getString(R.string.bamboo_core_sdk_prop_build_over);
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        // Notifications on this channel show no launcher badge.
        mChannel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(mChannel);
        mIsCreateChannel = true;
    }

    private void buildNotification(Context context, Intent intent) {
        createNotificationChannel(context);

        // This is the bundle stored by createNotification; it is read here whether the intent came
        // from the alarm or was built just now.
        Bundle notifyDataBundle = intent.getBundleExtra("NotifyDataBundle");
        // Ids default to 0 when absent, and the alarm receiver never drops id 0 as cancelled.
        final int notifyId = notifyDataBundle.getInt("NotifyId", 0);
        // The default icon applies only to bundles that lack SmallIcon, since the eight-argument
        // overload always sets it.
        final int smallIcon = notifyDataBundle.getInt("SmallIcon", R.drawable.bamboo_notify_small_icon);
        final String largeIcon = notifyDataBundle.getString("LargeIcon");
        String title = notifyDataBundle.getString("NotifyTitle");
        String message = notifyDataBundle.getString("NotifyMessage");

        SDKLog.i(TAG, "buildNotification: " + notifyId);
        Intent launchIntent = new Intent();
        // A tap fires StartActivityBroadcastReceiver rather than opening an activity directly, so
        // the receiver can choose between a click callback and starting the app.
        launchIntent.setClass(context, StartActivityBroadcastReceiver.class);
        launchIntent.putExtra("NotifyId", notifyId);
        // The whole data bundle rides along so the click can pass its NotifyDataMap entry to the
        // callback.
        launchIntent.putExtra("NotifyDataBundle", notifyDataBundle);

        launchIntent.setAction("com.welnevia.BambooNotification_StartActivityBroadcastReceiver");

        // A random request code keeps each notification's click PendingIntent separate, so one
        // notification's extras do not replace another's.
        final int requestCode = UUID.randomUUID().hashCode();
        PendingIntent contentIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
        // there. Earlier versions get FLAG_ONE_SHOT, which lets the click intent be sent only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent= PendingIntent.getBroadcast(context, requestCode, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent= PendingIntent.getBroadcast(context, requestCode, launchIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // Auto-cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);
        builder.setSound(uri);
        builder.setContentIntent(contentIntent);
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        if (largeIcon != null && largeIcon.length() > 0) {
            // A missing flag counts as a file path.
            final boolean largeIconIsFile = notifyDataBundle.getBoolean("LargeIconIsFile", true);
            if (largeIconIsFile) {
                try {
                    // decodeFile returns null for an unreadable file instead of throwing, and the
                    // notification then shows without a large icon; either way it is shown.
                    builder.setLargeIcon(BitmapFactory.decodeFile(largeIcon));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showNotify(notifyId, builder);
            } else {
                // The URL is loaded through a callback that captures the builder. Success and
                // failure both end in showNotify, the failure path without a large icon.
                BitmapHelper.loadUrlPicture(largeIcon, new BambooTaskCallback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        builder.setLargeIcon(bitmap);
                        showNotify(notifyId, builder);
                    }

                    @Override
                    public void onError(int code, String error) {
                        showNotify(notifyId, builder);
                    }
                });
            }
        } else {
            showNotify(notifyId, builder);
        }
    }

    private void showNotify(final int notifyId, final Notification.Builder builder) {
        if (mMainHandler == null) mMainHandler = new Handler(Looper.getMainLooper());
        // builder.build() runs later on the main thread, after the icon callback has set whatever
        // icon it could.
        mMainHandler.post(() -> mNotificationManager.notify(notifyId, builder.build()));
    }

    /**
     * Returns the class name of the package's launch activity, or an empty string when the launch
     * intent has no component.
     */
    private static String getMainActivity(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            return componentName.getClassName();
        }
        return "";
    }

    public static class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored.
            if (intent.getAction().equals(NOTIFY_ACTION)) {
                Bundle bundle = intent.getBundleExtra("NotifyDataBundle");
                Integer notifyId = bundle.getInt("NotifyId", 0);
                // Id 0 is never treated as cancelled.
                if (notifyId != 0 && mCancelNotify != null && mCancelNotify.contains(notifyId)) {
                    // Because notifyId is an Integer, this removes the id by value, not by index,
                    // so each cancel entry drops one firing.
                    mCancelNotify.remove(notifyId);
                    return;
                }
                // A fresh instance is used, so none of the scheduling instance's fields are
                // available here.
                final BambooNotification notification = new BambooNotification();
                notification.buildNotification(context, intent);
            }

        }
    }

    public static class StartActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Common common = Common.get();
            // -1 marks an intent without an id.
            int notifyId = intent.getIntExtra("NotifyId", -1);
            final Activity activity = common.getActivityManager().getActivity();
            Intent clickIntent = new Intent();
            clickIntent.putExtra("NotifyId", notifyId);
            // With no live activity, the receiver context starts the activity, so the NEW_TASK
            // flag is added, as that context is not an activity.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!(context instanceof Activity)) {
                        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                } else {
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else {
                // With a live activity, that activity becomes the start context. CLEAR_TOP closes
                // any activities above an existing instance of the target instead of stacking a
                // new one.
                context = activity;
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            common.getActivityManager();
            // In the foreground the click is reported right away and no activity is started.
            if (com.selteto.common.ActivityManager.isForeground()) {
                if (notifyId > 0) {
                    // The id on the broadcast intent is reset to -1, the same marker the lifecycle
                    // callback uses for an already-handled click.
                    intent.putExtra("NotifyId", -1);
                    Bundle notificationBundle = intent.getBundleExtra("NotifyDataBundle");
                    Map<String, Object> notifyDataMap = null;
                    if (notificationBundle != null) {
                        notifyDataMap = (Map<String, Object>) notificationBundle.getSerializable("NotifyDataMap");
                    }
                    WelneVia.getInstance().callbackNotificationClick(String.valueOf(notifyId), notifyDataMap);
                }
            } else {
                // In the background the launcher activity is started with the id in its intent,
                // and NotificationActivityLifecycle reads it on resume. That intent carries no
                // NotifyDataBundle, so the callback then receives a null data map.
                String main = getMainActivity(context);
                // Nothing is started when no launch activity is found.
                if (main == null || main.length() <= 0) return;
                try {
                    clickIntent.setAction(Intent.ACTION_MAIN);
                    clickIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    clickIntent.setClassName(PackageHelper.getPackageName(), main);
                    clickIntent.setComponent(new ComponentName(PackageHelper.getPackageName(), main));
                    context.startActivity(clickIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports clicks that arrive through an activity's intent when it resumes. It takes effect
     * only once registered through registerActivityLifecycle.
     */
    private static class NotificationActivityLifecycle extends ActivityLifecycleCallback {
        @Override
        public void onActivityResumed(Activity activity) {
            Intent intent = activity.getIntent();
            int notifyId = intent.getIntExtra("NotifyId", -1);
            SDKLog.i(TAG, "NotificationActivityLifecycle onActivityStarted " + notifyId);
            // Resetting the id to -1 after reporting keeps later resumes of the same activity from
            // reporting the same click again.
            if (notifyId > 0) {
                intent.putExtra("NotifyId", -1);
                Bundle notificationBundle = intent.getBundleExtra("NotifyDataBundle");
                Map<String, Object> notifyDataMap = null;
                if (notificationBundle != null) {
                    notifyDataMap = (Map<String, Object>) notificationBundle.getSerializable("NotifyDataMap");
                }

                WelneVia.getInstance().callbackNotificationClick(String.valueOf(notifyId), notifyDataMap);
            } else {
                // With no positive id, an intent carrying both google.message_id and
                // google.original_priority is treated as a tapped push message, and all its extras
                // are passed on as the data map.
                String messageId = intent.getStringExtra("google.message_id");
                String priority = intent.getStringExtra("google.original_priority");
                if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(priority)) {
                    Map<String, Object> notifyDataMap = getBundleParams(intent);
                    printMap(notifyDataMap);
                    if (notifyDataMap != null) {
                        // The id reported here is the non-positive value read above, -1 when the
                        // extra was absent, so the string is "-1".
                        WelneVia.getInstance().callbackNotificationClick(String.valueOf(notifyId), notifyDataMap);
                    }
                }

            }
        }

        /**
         * Reads the Intent's private extras Bundle and then that Bundle's private backing map by
         * reflection. It returns the map of all extras, or null if either step fails.
         */
        private Map<String, Object> getBundleParams(Intent data) {
            Bundle dataBundle = null;
            try {
                Class<Intent> intentClass = Intent.class;
                Field mExtras = intentClass.getDeclaredField("mExtras");
                mExtras.setAccessible(true);
                dataBundle = (Bundle) mExtras.get(data);
                // No extras means no map. If the first lookup throws, dataBundle stays null and
                // reading mMap from null throws in turn, so the method returns null.
                if (dataBundle == null) return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Field mMapField = BaseBundle.class.getDeclaredField("mMap");
                mMapField.setAccessible(true);
                // The getStringExtra calls in onActivityResumed have already read the extras,
                // which fills this map before it is fetched.
                return (ArrayMap<String, Object>) mMapField.get(dataBundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Logs every entry as key:value, one per line, or logs a note when the map is null or empty.
     * Any exception while reading is caught and printed.
     */
    public static void printMap(Map hashMap) {
        try {
            if (hashMap == null) {
                SDKLog.i(TAG, "printMap:map is null");
                return;
            }
            Set<Map.Entry> set = hashMap.entrySet();
            // Entries are listed when there are any.
            if (set.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry entry : set) {
                    builder.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
                }
                SDKLog.i(TAG, "printMap:" + builder);
            } else {
                SDKLog.i(TAG, "printMap:set empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断activity是否处于前台
     */
    private static boolean isActivityForeground(Context context, Activity activity) {
        // Answers whether the given activity's class is the top activity of the most recent
        // running task; a null context or activity gives false.
        if (context == null || activity == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only one task is asked for, since only its top activity is compared.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);

        if (runningTasks != null && runningTasks.size() > 0) {
            // 获取前面活动
            ComponentName activityName = runningTasks.get(0).topActivity;
            // The comparison uses the class name alone, so any instance of the same activity class
            // counts.
            return activity.getClass().getName().equals(activityName.getClassName());
        }
        return false;
    }
}
