/*
 * Decides at startup how to get a device identifier before reporting an install activation for ad
 * attribution, then sends first-launch, retention and launch-value analytics. activeByDeviceId
 * picks a path: on Android 10 and later it looks up an OAID asynchronously; below that it reads
 * the IMEI if READ_PHONE_STATE is held, or shows a one-time explanation dialog that requests it,
 * and onRequestPermissionsResult resumes from there. The identifier paths end in sendActivateApp,
 * which calls the match endpoint until one returns code 0 and then reaches sendDeviceEvent whether
 * the match succeeds, fails or was already done. Flags live in the Advert.SP_NAME preferences,
 * events leave through the Callback, and the dialog and popup fields are shared between the
 * request and the permission result.
 */
package com.welnevia.advert.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welnevia.advert.Advert;
import com.welnevia.advert.AdvertHelper;
import com.welnevia.advert.Network;
import com.welnevia.advert.OAIDHelper;
import com.welnevia.advert.R;
import com.welnevia.oaid.OAID1025Adapter;
import com.welnevia.ui.BambooDialog;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.CommonHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.net.HttpCallback;

import org.json.JSONObject;

public class AdvertLifecycleHelper {

    /**
     * The host activity must pass permission results with this code to onRequestPermissionsResult,
     * or activation after the dialog's Request button never runs.
     */
    public static final int PERMISSION_CODE = 1001;
    private static final String TAG = "AdvertCN";

    /**
     * Supplied by the host: the agreement state gates permission handling, taEvent receives
     * tracked events and taUserSetOnce receives user properties.
     */
    public interface Callback {
        boolean isAcceptAgreement();
        void taEvent(String eventName, JSONObject properties);
        void taUserSetOnce(JSONObject properties);
    }

    private final Callback callback;
    /**
     * Kept so dismissPermissionPrompt can close the dialog when the permission result arrives;
     * null until requestPhoneState runs.
     */
    private BambooDialog bambooDialog;
    private PopupWindow popupWindow;

    public AdvertLifecycleHelper(Callback callback) {
        this.callback = callback;
    }

    /**
     * Entry point for activation. The activity serves permission checks and UI, the context serves
     * preferences and network calls; any throwable falls back to sendDeviceEvent so first-launch
     * events are still recorded.
     */
    public void activeByDeviceId(Activity activity, Context context, String packageAdPosition) {
        try {
            String oaid = context.getSharedPreferences(Advert.SP_NAME,
                    Context.MODE_PRIVATE).getString("oaid", "");
            // A stored oaid of length 0 or 1 counts as absent. Identifier lookup only runs when
            // API attribution is on; otherwise activation runs if is_report_activate is set, and
            // else only the device event is sent.
            if (AdvertHelper.isApiAttribution() && (oaid == null || oaid.length() <= 1)) {
                // From Android 10 ordinary apps cannot read the IMEI, so the OAID is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String channel = AppConfig.getInstance().getSourceChannel();
                    // Channels containing "cn_bl" or "bilibili" use OAID1025Adapter, all others
                    // use OAIDHelper.
                    if (channel.contains("cn_bl") || channel.contains("bilibili")) {
                        // Success and error both go on to activation, so a failed lookup only
                        // loses the identifier.
                        OAID1025Adapter.getOAID(context, new OAID1025Adapter.Listener() {
                            @Override
                            public void onSuccess(String resultOaid) {
                                DeviceInfo.setOaid(resultOaid);
                                sendActivateApp(context, packageAdPosition);
                            }

                            @Override
                            public void onError() {
                                Log.e(TAG, "OAID获取失败");
                                sendActivateApp(context, packageAdPosition);
                            }
                        });
                    } else {
                        // A non-empty result is persisted and reported before activation; an empty
                        // one still leads to activation.
                        new OAIDHelper(context, resultOaid -> {
                            DeviceInfo.setOaid(resultOaid);
                            if (!resultOaid.isEmpty()) {
                                sendDeviceOaid(context, resultOaid);
                            }
                            sendActivateApp(context, packageAdPosition);
                        });
                    }
                } else {
                    // Below Android 10 the IMEI is read only when READ_PHONE_STATE is already
                    // granted.
                    if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        DeviceInfo.setImei(IMEIUtil.getIMEI(activity));
                        sendActivateApp(context, packageAdPosition);
                    } else {
                        // requestPhoneState sets this flag, so the explanation dialog appears at
                        // most once while the preference exists; afterwards activation goes ahead
                        // without an IMEI.
                        boolean isRequested = activity.getSharedPreferences(Advert.SP_NAME,
                                Context.MODE_PRIVATE).getBoolean("RequestPermissions", false);
                        if (!isRequested) {
                            // The dialog is built on the main thread; activation now waits for the
                            // user's choice in that dialog.
                            activity.runOnUiThread(() -> requestPhoneState(activity, packageAdPosition));
                        } else {
                            sendActivateApp(context, packageAdPosition);
                        }
                    }
                }
            } else if (AppConfig.getInstance().isReportActivate()) {
                // Activation sends the device event after it.
                sendActivateApp(context, packageAdPosition);
            } else {
                sendDeviceEvent(context);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "activeByDeviceId failed, fallback to device event", throwable);
            sendDeviceEvent(context);
        }
    }

    /**
     * Does nothing until the agreement is accepted. Example: permissions {READ_PHONE_STATE},
     * grants {GRANTED}, code 1001 sets the IMEI, closes the prompt and activates; with a denial
     * and code 1001 the IMEI is left untouched but activation still runs. Any other code only
     * records the IMEI.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults, String packageAdPosition) {
        Log.e(TAG, "PermissionsResult: mIsAcceptAgreement " + callback.isAcceptAgreement());
        if (!callback.isAcceptAgreement()) {
            return;
        }
        // Later asynchronous work gets the application context rather than the activity.
        Context appContext = activity.getApplicationContext();
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                String imeiId = IMEIUtil.getIMEI(appContext);
                DeviceInfo.setImei(imeiId);
                break;
            }
        }
        if (requestCode == PERMISSION_CODE) {
            dismissPermissionPrompt();
            sendActivateApp(appContext, packageAdPosition);
        }
    }

    /**
     * The "bamboo_device_launch" value is fetched from the server only while the cached string is
     * empty; a failed fetch leaves it empty, so the next call tries again. begin decides whether
     * the value is also set as a user property; sendDeviceEvent passes false, which only fills the
     * cache.
     */
    public void deviceLaunch(boolean begin) {
        String launch = SPHelper.get("bamboo_device_launch", "");
        if ("".equals(launch)) {
            Network.deviceLaunch(new HttpCallback() {
                @Override
                public void onSuccess(String res) {
                    JSONHelper jsonHelper = new JSONHelper(res);
                    String remoteLaunch = jsonHelper.getJSONObject("data").getString("bamboo_device_launch");
                    SPHelper.save("bamboo_device_launch", remoteLaunch);
                    if (begin) {
                        JSONHelper jsonHelperSave = new JSONHelper();
                        jsonHelperSave.put("bamboo_device_launch", remoteLaunch);
                        callback.taUserSetOnce(jsonHelperSave.jsonObject());
                    }
                }

                @Override
                public void onFail(int code, String err) {
                }
            });
        } else {
            if (begin) {
                JSONHelper jsonHelper = new JSONHelper();
                jsonHelper.put("bamboo_device_launch", launch);
                callback.taUserSetOnce(jsonHelper.jsonObject());
            }
        }
    }

    /**
     * Cancel activates without an IMEI. Request opens the system permission prompt plus a banner,
     * and activation then waits for onRequestPermissionsResult.
     */
    private void requestPhoneState(Activity activity, String packageAdPosition) {
        bambooDialog = new BambooDialog(activity);
        bambooDialog.setTitle("设备权限请求说明");
        bambooDialog.setContent("用于识别设备，进行信息推送和安全保障等功能。");
        bambooDialog.setCancelBtn("取消", new BambooDialog.ClickListener() {
            @Override
            public void onClick() {
                sendActivateApp(activity, packageAdPosition);
                bambooDialog.dismiss();
            }
        });
        bambooDialog.setConfirmBtn("请求", new BambooDialog.ClickListener() {
            @Override
            public void onClick() {
                String[] permissionArray = new String[]{Manifest.permission.READ_PHONE_STATE};
                activity.requestPermissions(permissionArray, PERMISSION_CODE);
                showRequestPermissionsWindow(activity);
                bambooDialog.dismiss();
            }
        });
        bambooDialog.show();
        // The flag is written as soon as the dialog shows, however it is later closed.
        activity.getSharedPreferences(Advert.SP_NAME,
                Context.MODE_PRIVATE).edit().putBoolean("RequestPermissions", true).apply();
    }

    private void showRequestPermissionsWindow(Activity activity) {
        // The banner stays up until dismissPermissionPrompt runs.
        @SuppressLint("InflateParams")
        View popupView = activity.getLayoutInflater().inflate(R.layout.bamboo_request_permissions, null);
        // The 200 width and WRAP_CONTENT height are replaced below with the full display width and
        // 60 converted by dpToPx.
        popupWindow = new PopupWindow(popupView, 200, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
        popupWindow.setHeight(CommonHelper.dpToPx(60));
        // This overrides the true focusable flag passed to the constructor, so key input stays
        // with the window beneath.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Placed at the top-left of the decor view and, with the width above, spans the display.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Null checks cover results that arrive before either view was created.
     */
    private void dismissPermissionPrompt() {
        if (bambooDialog != null) {
            bambooDialog.dismiss();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Stores the OAID under "oaid" so the next activeByDeviceId call sees a length above 1 and
     * skips the lookup.
     */
    private void sendDeviceOaid(Context context, String resultOaid) {
        if (resultOaid.isEmpty()) {
            return;
        }
        context.getSharedPreferences(Advert.SP_NAME,
                Context.MODE_PRIVATE).edit().putString("oaid", resultOaid).apply();
        JSONHelper helper = new JSONHelper();
        helper.put("oaid", resultOaid);
        callback.taEvent("bamboo_device_oaid", helper.jsonObject());
    }

    /**
     * "api_attribute" becomes true only after a code-0 reply, so a failure or non-zero code
     * retries the match on the next activation. Example: code 0 with data {click_id:5,
     * source_channel:"", package_name:"p"} saves the current channel with "p" as the first channel
     * and stores the data JSON under "advert_match".
     */
    private void sendActivateApp(Context context, String packageAdPosition) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Advert.SP_NAME,
                Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("api_attribute", false)) {
            Network.advertMatch(packageAdPosition, context, new HttpCallback() {
                @Override
                public void onSuccess(String res) {
                    Log.d(TAG, "advert math success " + res);
                    JSONHelper returnHelper = new JSONHelper(res);
                    if (returnHelper.getInt("code", -1) == 0) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putBoolean("api_attribute", true);
                        JSONHelper dataHelper = returnHelper.getJSONObject("data");
                        int clickId = dataHelper.getInt("click_id", 0);
                        if (clickId != 0) {
                            String sourceChannel = dataHelper.getString("source_channel");
                            String productName = dataHelper.getString("package_name");
                            if (sourceChannel.isEmpty()) {
                                sourceChannel = AppConfig.getInstance().getSourceChannel();
                            }
                            AppConfig.getInstance().saveFirstChannel(sourceChannel, "", productName);
                            edit.putString("advert_match", dataHelper.toString());
                        }
                        // Also applied when click_id is 0, so a zero click id still marks
                        // attribution as done.
                        edit.apply();
                    } else {
                        Log.e(TAG, "match error");
                    }
                    sendDeviceEvent(context);
                }

                @Override
                public void onFail(int code, String err) {
                    sendDeviceEvent(context);
                }
            });
        } else {
            sendDeviceEvent(context);
        }
    }

    /**
     * Adds a package-type event, then the first-start or retention event, then caches the launch
     * value without setting it as a user property.
     */
    private void sendDeviceEvent(Context context) {
        if ("CloudFullPackage".equals(AppConfig.getInstance().getPackageType())) {
            callback.taEvent("bamboo_cloud_full_package", new JSONObject());
        }
        sendFirstEvent(context);
        deviceLaunch(false);
    }

    /**
     * Steps through two flags that default to true: the first run sends the first and add events,
     * the next run sends retention2, and later runs send nothing.
     */
    private void sendFirstEvent(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Advert.SP_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("first_start", true)) {
            sharedPreferences.edit().putBoolean("first_start", false).apply();
            callback.taEvent("bamboo_device_first", new JSONObject());
            callback.taEvent("bamboo_device_add", new JSONObject());
        } else if (sharedPreferences.getBoolean("retention2", true)) {
            sharedPreferences.edit().putBoolean("retention2", false).apply();
            callback.taEvent("retention2", new JSONObject());
        }
    }
}
