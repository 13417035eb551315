/*
 * Drives Advert through the calls BambooAnalytics makes: attachBaseContext, applicationCreate and
 * init, then acceptAgreement from a launched MainActivity. It then checks what arrives in four
 * places: the HTTPS backend's recorded requests, ThinkingAnalytics' tracked-event list, the state
 * of the attribution SDK objects, and UnityPlayer's sent messages. setUp binds the backend, clears
 * DeviceInfo's cached OAID and clears the tracked events, so counts are not carried over from
 * earlier tests in the same JVM. Much of the work lands on background tasks or on main-thread
 * posts. The tests therefore poll with await, which idles the main looper, and consent blocks on a
 * queued BambooTask.
 */
package com.welnevia.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.mibelix.game.MainActivity;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.selteto.common.AppConfig;
import com.selteto.common.BambooTask;
import com.selteto.common.model.DeviceInfo;
import push.service.PushManager;
import com.unity3d.player.UnityPlayer;
import com.welnevia.WelneVia;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.ui.BambooDialog;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import local.backend.BackendServer;
import local.backend.TestBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The attribution jobs, each through Advert as BambooAnalytics joins it: the modules built in
 * attachBaseContext, the consent, the events. The attribution hosts reach the backend stand-in over
 * TLS on 127.0.0.1:443 (jdk.net.hosts.file and the trust store set by the build).
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    /**
     * Its server is bound to port 443 in setUp, and its request log and its tables (such as
     * ad_clicks) are what the tests read and seed.
     */
    @Rule
    public TestBackend backend = new TestBackend();
    private Application app;

    /**
     * Shared listener for init and acceptAgreement, whose outcomes the tests check elsewhere; both
     * callbacks do nothing, so an error reported through it fails no test by itself.
     */
    private static final WelneViaListener<Void> IGNORE = new WelneViaListener<Void>() {
        @Override
        public void onComplete(Void result) {
        }

        @Override
        public void onError(int code, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Another run on this machine may hold 443 for a moment.
        for (int attempt = 0; ; attempt++) {
            try {
                // A missing keystore password property makes toCharArray throw a
                // NullPointerException rather than a BindException, so that case is never retried.
                backend.server.startHttps(443, System.getProperty("javax.net.ssl.keyStore"),
                        System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                break;
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
        // Nulling the static cached OAID makes each test read the device OAID afresh instead of
        // reusing one cached by an earlier test.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "oaid", null);
        // The null check covers the case where no instance exists yet for this app id; the list is
        // cleared under the instance's lock, the same lock taEvents holds while reading it.
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.instanceFor(AppConfig.getInstance().getTaAppId());
        if (ta != null) {
            synchronized (ta) {
                ta.getTrackedEvents().clear();
            }
        }
    }

    /** The process start and the SDK's init, as BambooAnalytics and the SDK drive them. */
    private Advert start() {
        return start(app);
    }

    /**
     * Runs the three start steps in the app's order, taking a separate base so one test can hand
     * attachBaseContext a channel-package context while applicationCreate and init still get the
     * real Application.
     */
    private Advert start(Context base) {
        Advert advert = new Advert();
        advert.attachBaseContext(base);
        advert.applicationCreate(app, WelneVia.getInstance().getAdvertListener());
        advert.init(app, IGNORE);
        return advert;
    }

    /** The user accepts the agreement in the launched game; returns once the consent task has run. */
    private MainActivity consent(Advert advert) throws Exception {
        // setup() takes the activity through create, start and resume, so acceptAgreement gets a
        // live activity; the returned activity lets a test drive permission results on it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        advert.acceptAgreement(activity, IGNORE);
        CountDownLatch done = new CountDownLatch(1);
        // A marker task queued after acceptAgreement; the test fails if it has not run within 20
        // s.
        BambooTask.addATask(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return activity;
    }

    /**
     * Up to 400 rounds, each idling the paused main looper, then checking, then sleeping 25 ms,
     * which gives roughly 10 s before fail; without the idle, work posted to the main thread would
     * never run under Robolectric.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The properties of each event of that name tracked by ThinkingData since the test began. */
    private static List<JSONObject> taEvents(String name) {
        // Matches on #event_name exactly; an event without a properties object adds null to the
        // list.
        List<JSONObject> found = new ArrayList<>();
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.instanceFor(AppConfig.getInstance().getTaAppId());
        if (ta != null) {
            synchronized (ta) {
                for (JSONObject event : ta.getTrackedEvents()) {
                    if (name.equals(event.optString("#event_name"))) {
                        found.add(event.optJSONObject("properties"));
                    }
                }
            }
        }
        return found;
    }

    private List<BackendServer.Request> requests(String path) {
        return backend.server.requests(path);
    }

    /**
     * Compares element 1 of each sent message with the method name exactly, and accepts any
     * element 2 that contains the text anywhere.
     */
    private static boolean sentToUnity(String method, String part) {
        for (String[] message : UnityPlayer.getSentMessages()) {
            if (message[1].equals(method) && message[2].contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLaunchMatchesTheAdClickOfTheDeviceOaidOncePerInstall() throws Exception {
        // The id comes back through the callback into this one-slot array, and it is read right
        // after construction, so the test depends on the callback having run inside the
        // constructor.
        String[] device = new String[1];
        new OAIDHelper(app, id -> device[0] = id);
        String oaid = device[0];
        // Seeds a click keyed by this OAID, so the attribution lookup finds it and its
        // source_channel ad_oe becomes the first channel awaited below.
        backend.server.table("ad_clicks").put(oaid, new JSONObject().put("click_id", 7).put("source_channel", "ad_oe"));
        Advert advert = start();
        consent(advert);
        // CPS group tt with the default hum channel: the ocean engine endpoint
        await(() -> "ad_oe".equals(AppConfig.getInstance().getFirstChannel()));
        List<BackendServer.Request> activations = requests("/oceanengine/attribution");
        assertEquals(1, activations.size());
        assertEquals(oaid, activations.get(0).param("oaid"));
        await(() -> !taEvents("bamboo_device_add").isEmpty());
        assertEquals(oaid, taEvents("bamboo_device_oaid").get(0).optString("oaid"));
        assertEquals(1, taEvents("bamboo_device_first").size());

        // A second consent on the same install should yield only retention2, and the attribution
        // endpoint must still have exactly one request.
        consent(advert);
        await(() -> !taEvents("retention2").isEmpty());
        assertEquals(1, requests("/oceanengine/attribution").size());
    }

    @Test
    public void reportActivateAddsNoSecondActivationToTheFirstLaunch() throws Exception {
        // AppConfig is a shared singleton, so the flag is set by reflection and restored in
        // finally; otherwise later tests would run with it on.
        ReflectionHelpers.setField(AppConfig.getInstance(), "isReportActivate", true);
        try {
            consent(start());
            await(() -> !taEvents("bamboo_device_add").isEmpty());
            // A fixed pause, so that a second activation sent late would still be recorded before
            // the counts are read.
            Thread.sleep(500);
        } finally {
            ReflectionHelpers.setField(AppConfig.getInstance(), "isReportActivate", false);
        }
        assertEquals(1, requests("/oceanengine/attribution").size());
        assertEquals(1, taEvents("bamboo_device_first").size());
        // Only a first launch happened, so no retention event is expected.
        assertTrue(taEvents("retention2").isEmpty());
    }

    @Test
    public void bilibiliChannelsGetTheOaidThroughThe1025ApiAndNoClickMatchesNothing() throws Exception {
        // The channel is saved and restored around the test; the switched channel takes the API
        // attribution path, and the api_attribute flag it stores in zhuzi_game_sdk is what the
        // test waits for.
        String channel = AppConfig.getInstance().getSourceChannel();
        AppConfig.getInstance().setSourceChannel("cn_bilibili");
        try {
            consent(start());
            await(() -> app.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE).getBoolean("api_attribute", false));
        } finally {
            AppConfig.getInstance().setSourceChannel(channel);
        }
        assertFalse(requests("/oceanengine/attribution").get(0).param("oaid").isEmpty());
        // No click was seeded for this device, so no advert_match entry may be written.
        assertFalse(app.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE).contains("advert_match"));
    }

    @Test
    public void belowAndroid10TheImeiIsReadAfterTheGrant() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to API 28 (below Android 10) so the IMEI path runs; the static is put
        // back in finally because it is shared across tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Advert advert = start();
            MainActivity activity = consent(advert);
            await(() -> ShadowDialog.getLatestDialog() instanceof BambooDialog);
            ((BambooDialog) ShadowDialog.getLatestDialog()).getButton(BambooDialog.BTN_CONFIRM).performClick();
            // Confirming the dialog must request the permission with request code 1001, the same
            // code the result call below replays.
            assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
            // The banner popup shows while the permission request is pending, and must be gone
            // once the result is delivered.
            PopupWindow banner = shadowOf(app).getLatestPopupWindow();
            assertTrue(banner.isShowing());

            // The grant and the IMEI are set before the result callback because the IMEI sent to
            // the backend is expected right after that callback.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
            activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertFalse(banner.isShowing());
            await(() -> !requests("/oceanengine/attribution").isEmpty());
            assertEquals("861234567890123", requests("/oceanengine/attribution").get(0).param("imei"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void adjustAndAppsFlyerStartWithTheShippedKeysAndGetTheEvents() throws Exception {
        // Adjust and AppsFlyer record into shared lists, which are cleared so events from earlier
        // tests don't count.
        Adjust.trackedEvents.clear();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.loggedEvents.clear();
        Advert advert = start();
        assertEquals("fir-adjust-token", Adjust.config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.config.environment);
        assertEquals("fir-appsflyer-key", appsFlyer.devKey);
        assertTrue(appsFlyer.started);
        consent(advert);
        // Cleared again after consent, so the four entries counted below come from the four
        // taEvent calls; AppsFlyer logs the unmapped event too, while Adjust gets only three
        // tokens.
        appsFlyer.loggedEvents.clear();

        advert.taEvent("bamboo_account_register", new JSONObject().put("open_id", "af-open"));
        advert.taEvent("bamboo_account_login", new JSONObject().put("open_id", "af-open"));
        advert.taEvent("bamboo_pay_success", new JSONObject().put("cp_order_id", "adj-1").put("money", 1999).put("currency", "CNY"));
        advert.taEvent("unmapped_event", new JSONObject());
        List<String> tokens = new ArrayList<>();
        Adjust.trackedEvents.forEach(event -> tokens.add(event.eventToken));
        assertEquals(List.of("reg001", "log001", "pay001"), tokens);
        AdjustEvent pay = Adjust.trackedEvents.get(2);
        // money is given in cents: 1999 becomes revenue 19.99.
        assertEquals(19.99, pay.revenue, 1e-9);
        assertEquals("CNY", pay.currency);

        assertEquals(4, appsFlyer.loggedEvents.size());
        // Index 2 is the third taEvent call, which is the purchase.
        assertEquals("bamboo_pay_success", appsFlyer.loggedEvents.get(2)[0]);

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fir://promo?id=7"))).setup();
        assertTrue(sentToUnity("onAdvertResult", "promo?id=7"));
    }

    @Test
    public void solarEngineStartsInAChannelPackageAndReceivesAccountAndPurchase() throws Exception {
        // Resets the shared SolarEngine state so that pre-init and init are observed from this
        // test alone.
        SolarEngineManager solar = SolarEngineManager.getInstance();
        solar.trackedEvents.clear();
        solar.preInitAppKey = null;
        solar.initialized = false;
        // The APK as -Dcps.channel=xt_205 packs it
        Advert advert = start(AdvertTest.channelPackage(app, "cps_group=xt\ncps_id=xt_205\n"));
        // Pre-init happens at start because of the channel package, while full init waits for
        // consent.
        assertEquals("fir-solar-engine", solar.preInitAppKey);
        consent(advert);
        assertTrue(solar.initialized);

        advert.taEvent("bamboo_account_login", new JSONObject().put("open_id", "op-1").put("bamboo_user_id", "42"));
        advert.taEvent("bamboo_account_register", new JSONObject().put("channel_open_id", "c-1"));
        advert.taEvent("bamboo_pay_success", new JSONObject().put("cp_order_id", "se-1").put("order_id", "o-1")
                .put("money", 650).put("currency", "CNY").put("item_id", "gem"));
        assertEquals(3, solar.trackedEvents.size());
        // The third event is the purchase: 650 cents gives a payAmount of 6.5.
        assertEquals(6.5, ((SEPurchaseEventModel) solar.trackedEvents.get(2)).payAmount, 1e-9);
    }

    @Test
    public void purchaseIsReportedOncePerCpOrder() throws Exception {
        Advert advert = start();
        consent(advert);
        // Orders cp-1 (600), cp-1 (600) and cp-2 (300); the repeated cp_order_id must be dropped,
        // leaving exactly two PURCHASE reports, of 600 and 300.
        for (String order : new String[]{"cp-1", "cp-1", "cp-2"}) {
            advert.taEvent("bamboo_pay_success", new JSONObject().put("cp_order_id", order)
                    .put("money", "cp-1".equals(order) ? 600 : 300).put("currency", "CNY"));
        }
        await(() -> purchases().size() >= 2);
        // An extra 200 ms, so that a duplicate sent late shows up before the exact count is
        // checked.
        Thread.sleep(200);
        List<String> amounts = purchases();
        assertEquals(2, amounts.size());
        assertTrue(amounts.contains("600") && amounts.contains("300"));
    }

    /**
     * Collects the amount parameter, as a string, of every backend event report named PURCHASE.
     */
    private List<String> purchases() {
        List<String> amounts = new ArrayList<>();
        for (BackendServer.Request request : requests("/analytics/event/report")) {
            if ("PURCHASE".equals(request.param("event_name"))) {
                amounts.add(request.param("amount"));
            }
        }
        return amounts;
    }

    @Test
    public void pushRegistersTagsTheUserAndReportsClicks() throws Exception {
        Advert advert = start();
        // The FCM listener is set before consent, as the token registered at consent is expected
        // to reach Unity through updateFCMToken.
        advert.setFCMNotificationListener(WelneVia.getInstance().getFCMNotificationListener());
        consent(advert);
        await(() -> !requests("/pushToken/set").isEmpty());
        String token = requests("/pushToken/set").get(0).param("token");
        assertTrue(sentToUnity("updateFCMToken", token));

        advert.taEvent("bamboo_account_login", new JSONObject().put("open_id", "op-1").put("bamboo_user_id", "42"));
        advert.taEvent("bamboo_role_enter", new JSONObject().put("role_id", "r-9").put("server_id", "s-1").put("role_level", "3"));
        // Login adds the open-id and SDK-uid tags, role entry adds the role tag, and the string
        // check pins their order.
        assertEquals("[ACCOUNT_OPEN_ID:op-1, ACCOUNT_SDK_UID:42, ACCOUNT_ROLE:r-9]", PushManager.tags.toString());

        // A push arriving as notification 77; replaying its saved content intent into MainActivity
        // plays the click, whose JSON payload must reach Unity.
        PushManager.receive(app, 77, "Gift", "Come back", "{\"page\":\"shop\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(77);
        Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        assertTrue(sentToUnity("callbackNotificationClick", "\"page\":\"shop\""));
    }
}
