/*
 * Tests the Advert analytics adapter under Robolectric. Each test clears the common library and
 * device ids by reflection and builds an Advert with the same calls application start, SDK init
 * and consent make. It then inspects what the ThinkingAnalyticsSDK instance tracked, what Unity
 * heard and what the backend server received. created runs attachBaseContext, applicationCreate
 * and init in that order; started adds acceptAgreement and then clears the events that startup
 * tracked. Background activation keeps adding events, so readers go through copy and names filters
 * out device and network reports. AppConfig fields changed by reflection are set back in finally
 * blocks.
 */
package com.welnevia.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mibelix.game.MainActivity;
import com.mibelix.nativecrash.NativeCrashReporter;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.TimeHelper;
import com.selteto.common.model.DeviceInfo;
import com.unity3d.player.UnityPlayer;
import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.advert.helper.NativeCrashTaReporter;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;
import com.welnevia.model.BambooUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import com.appsflyer.AppsFlyerLib;
import local.backend.BackendServer;
import local.backend.TestBackend;

/**
 * The advert adapter's jobs: Advert driven as BambooAnalytics and the SDK drive it, over the
 * ThinkingData stand-in and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {
    @Rule
    public TestBackend backend = new TestBackend();
    private Application app;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Each test is a new process: the common library and the device ids start empty.
        set(Common.get(), "context", null);
        set(null, DeviceInfo.class, "deviceId", null);
        set(null, DeviceInfo.class, "distinctId", null);
        // Common starts again from the application after its context field was cleared.
        app = RuntimeEnvironment.getApplication();
        Common.get().init(app);
        // The activity is the one handed to init and acceptAgreement in every helper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looks the field up on the object's runtime class only, since getDeclaredField ignores
     * inherited fields.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        // setAccessible reaches private fields; a null target sets a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of looper idle plus a 10 ms sleep, about ten seconds; the final assert
        // makes a timeout fail the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ThinkingAnalyticsSDK ta() {
        // The analytics instance for the configured TA app id, which can be null before any
        // consent has started analytics; tracked and the crash test handle that.
        return ThinkingAnalyticsSDK.instanceFor(AppConfig.getInstance().getTaAppId());
    }

    /** The tracked events, read while the background activation may still be adding to them. */
    private static List<JSONObject> copy(ThinkingAnalyticsSDK ta) {
        // Copies the list while holding the instance's monitor, so callers iterate over a snapshot
        // rather than the live list.
        synchronized (ta) {
            return new ArrayList<>(ta.getTrackedEvents());
        }
    }

    /** The properties of the last tracked event of this name, or null. */
    private static JSONObject tracked(String name) {
        // With no analytics instance the search runs over an empty list and returns null.
        List<JSONObject> events = ta() == null ? new ArrayList<>() : copy(ta());
        // Newest first, so a repeated event name yields its latest properties.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).optString("#event_name").equals(name)) {
                return events.get(i).optJSONObject("properties");
            }
        }
        return null;
    }

    /**
     * The tracked event names, less the device and network reports that each consent's first-launch
     * activation sends in the background, also after its test.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : copy(ta())) {
            String name = event.optString("#event_name");
            // Drops every bamboo_device_ event and bamboo_network_error, which can arrive at any
            // time after a consent, even one from an earlier test.
            if (!name.startsWith("bamboo_device_") && !name.equals("bamboo_network_error")) {
                names.add(name);
            }
        }
        return names;
    }

    private static WelneViaListener<Void> done(CountDownLatch latch) {
        // Counts down only on success; errors are ignored, so a failure shows up as a latch
        // timeout in the caller.
        return new WelneViaListener<Void>() {
            @Override
            public void onComplete(Void result) {
                latch.countDown();
            }

            @Override
            public void onError(int code, String msg) {
            }
        };
    }

    /** A new adapter, driven as MainApplication, Sdk.init and the consent drive it. */
    private Advert created(Context base) {
        // A fresh adapter, not the one BambooAnalytics holds, so each test controls its own
        // lifecycle.
        Advert advert = new Advert();
        advert.attachBaseContext(base);
        advert.applicationCreate(app, WelneVia.getInstance().getAdvertListener());
        // The init latch is never awaited; only the consent step waits.
        advert.init(activity, done(new CountDownLatch(1)));
        return advert;
    }

    /** The SDK's consent, without the page, up to acceptAgreementComplete at Unity. */
    private void accept() throws Exception {
        // Unity messages before this point are ignored when looking for acceptAgreementComplete.
        int mark = UnityPlayer.getSentMessages().size();
        Sdk.getInstance().acceptAgreement(activity, false);
        await(() -> {
            List<String[]> sent = UnityPlayer.getSentMessages();
            return sent.subList(mark, sent.size()).stream().anyMatch(m -> m[1].equals("acceptAgreementComplete"));
        });
    }

    private Advert started(Context base) throws Exception {
        Advert advert = created(base);
        CountDownLatch accepted = new CountDownLatch(1);
        advert.acceptAgreement(activity, done(accepted));
        // Consent can involve network work, hence the 20-second bound.
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        // Clears the events consent produced so tests see only their own; background device events
        // may still arrive later, which names filters.
        ta().getTrackedEvents().clear();
        return advert;
    }

    @Test
    public void consentStartsAnalyticsWithTheChannelAndTellsUnity() throws Exception {
        assertTrue(BambooAnalytics.get().getAdvertAdapter() instanceof Advert);
        Advert advert = created(app);
        advert.taEvent("before_consent", new JSONObject());
        // Before consent the preset properties carry an empty distinct id.
        assertEquals("", advert.getBBPresetProperties().distinct_id);

        int mark = UnityPlayer.getSentMessages().size();
        CountDownLatch accepted = new CountDownLatch(1);
        advert.acceptAgreement(activity, done(accepted));
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        // An event sent before consent is dropped, not queued and replayed after it.
        assertNull(tracked("before_consent"));
        JSONObject properties = ta().getSuperProperties();
        AppConfig config = AppConfig.getInstance();
        assertEquals(config.getSourceChannel(), properties.getString("source_channel"));
        assertEquals(config.getMediaSource(), properties.getString("media_source"));
        assertEquals(config.getAdPosition(), properties.getString("ad_position"));
        assertEquals(config.getChannel(), properties.getString("channel"));
        // The APK carries no channel file: the CPS group falls back to "tt".
        assertEquals("tt", properties.getString("cpsGroup"));
        assertEquals("tt_999", properties.getString("cps"));
        assertEquals("tt", properties.getString("cps_group_sub"));
        // The TA ids and DeviceInfo's ids are the same values, and the preset properties carry the
        // TA distinct id.
        assertEquals(ta().getDistinctId(), DeviceInfo.getDistinctId());
        assertEquals(ta().getDeviceId(), DeviceInfo.getDeviceId());
        assertEquals(ta().getDistinctId(), advert.getBBPresetProperties().distinct_id);
        // Consent is persisted as AcceptAgreement in the adapter's own preferences file.
        assertTrue(app.getSharedPreferences(Advert.SP_NAME, Context.MODE_PRIVATE).getBoolean("AcceptAgreement", false));

        JSONObject referrer = null;
        List<String[]> sent = UnityPlayer.getSentMessages();
        for (String[] message : sent.subList(mark, sent.size())) {
            // onAdvertResult payloads have key and value; the Referrer value is itself a JSON
            // string, so it is parsed a second time. The last Referrer message wins.
            if (message[1].equals("onAdvertResult") && new JSONObject(message[2]).getString("key").equals("Referrer")) {
                referrer = new JSONObject(new JSONObject(message[2]).getString("value"));
            }
        }
        assertNotNull(referrer);
        assertEquals(config.getSourceChannel(), referrer.getString("source_channel"));
        assertEquals(ta().getDistinctId(), referrer.getString("ta_distinct_id"));
    }

    @Test
    public void sdkEventsAreTrackedWithTheirProperties() throws Exception {
        Sdk sdk = Sdk.getInstance();
        accept();
        ta().getTrackedEvents().clear();

        // The af_ prefix is stripped before tracking: tutorial_completion carries step 3, and
        // nothing is tracked under the prefixed name.
        sdk.channelAdapter.sendEvent("af_tutorial_completion", new JSONHelper().put("step", 3));
        assertEquals(3, tracked("tutorial_completion").getInt("step"));
        assertNull(tracked("af_tutorial_completion"));

        sdk.login(activity);
        // The login event is tracked only after the backend answers, so the test waits for it.
        await(() -> tracked("bamboo_account_login") != null);
        JSONObject login = tracked("bamboo_account_login");
        String openId = login.getString("open_id");
        assertEquals(sdk.getBambooUserInfo().getUserId(), login.getInt("bamboo_user_id"));
        // The login's open_id also becomes the bamboo_open_id super property.
        assertEquals(openId, ta().getSuperProperties().getString("bamboo_open_id"));
        // A register event is tracked alongside, and its ctime becomes a user property.
        JSONObject register = tracked("bamboo_account_register");
        assertEquals(openId, register.getString("open_id"));
        assertEquals(register.getString("bamboo_account_ctime"), ta().getUserProperties().getString("bamboo_account_ctime"));
        // account_register_time is the same instant as bamboo_account_ctime (Beijing time)
        long created = LocalDateTime.parse(register.getString("bamboo_account_ctime").replace(' ', 'T'))
                .atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        // The ctime is read as Asia/Shanghai local time, turned into epoch milliseconds and
        // formatted by TimeHelper. The result must equal the first 19 characters of
        // account_register_time.
        assertEquals(TimeHelper.getTimeByUnixMs(created), register.getString("account_register_time").substring(0, 19));

        sdk.logoutWithoutPopLocal(activity);
        // Logout tracks an event with the same open_id.
        assertEquals(openId, tracked("bamboo_account_logout").getString("open_id"));
    }

    @Test
    public void propertiesIdentityTimeAndFunctionsReachAnalytics() throws Exception {
        Advert advert = started(app);
        // Super properties merge into later events; taLogout clears the account id and removes
        // bamboo_user_id, while server stays until unset.
        advert.setSuperProperties(new JSONObject().put("server", "s1").put("bamboo_user_id", 7));
        advert.taLogin("account-7");
        // Starting the timer first gives the next battle event a #duration property.
        advert.timeEvent("battle");
        advert.taEvent("battle", new JSONObject().put("win", true));
        JSONObject battle = tracked("battle");
        assertEquals("s1", battle.getString("server"));
        assertTrue(battle.getBoolean("win"));
        assertTrue(battle.has("#duration"));
        assertEquals("account-7", ta().getAccountId());
        advert.taLogout();
        assertEquals("", ta().getAccountId());
        assertFalse(ta().getSuperProperties().has("bamboo_user_id"));
        advert.unsetSuperProperty("server");
        assertFalse(ta().getSuperProperties().has("server"));

        // Expected result: level 3, since setOnce cannot overwrite it; coins 5 + 2 = 7; tags x
        // then unique-append x,y gives ["x","y"]; gpu appears among user properties; first is
        // removed again.
        advert.taUserDelete();
        advert.taUserSet(new JSONObject().put("level", 3));
        advert.taUserSetOnce(new JSONObject().put("level", 9).put("first", "a"));
        advert.taUserAdd(new JSONObject().put("coins", 5));
        advert.taUserAdd(new JSONObject().put("coins", 2));
        advert.taUserAppend(new JSONObject().put("tags", new JSONArray().put("x")));
        advert.taUserUniqAppend(new JSONObject().put("tags", new JSONArray().put("x").put("y")));
        advert.taDeviceSet(new JSONObject().put("gpu", "g1"));
        advert.taUserUnSet("first");
        JSONObject user = ta().getUserProperties();
        assertEquals(3, user.getInt("level"));
        assertEquals(7, user.getInt("coins"));
        assertEquals("[\"x\",\"y\"]", user.getJSONArray("tags").toString());
        assertEquals("g1", user.getString("gpu"));
        assertFalse(user.has("first"));

        // Calibrated only past the configured gap (time_sync_second).
        long before = ThinkingAnalyticsSDK.getCalibratedTime();
        // Ten seconds inside the configured sync gap: calibration is skipped and the calibrated
        // time is unchanged.
        long near = System.currentTimeMillis() - (AppConfig.getInstance().getTimeSyncSecond() - 10) * 1000L;
        advert.taCalibrateTime(near);
        assertEquals(before, ThinkingAnalyticsSDK.getCalibratedTime());
        // Ten seconds beyond the gap: the calibrated time becomes exactly far.
        long far = System.currentTimeMillis() - (AppConfig.getInstance().getTimeSyncSecond() + 10) * 1000L;
        advert.taCalibrateTime(far);
        assertEquals(far, ThinkingAnalyticsSDK.getCalibratedTime());
        // Puts the calibrated clock back to now so later events are not dated in the past.
        ThinkingAnalyticsSDK.calibrateTime(System.currentTimeMillis());

        // invokeFunction takes {action, data}. setSuperProperties returns null, while
        // getSuperProperties returns its action plus the current properties as data.
        assertNull(advert.invokeFunction("{\"action\":\"setSuperProperties\",\"data\":{\"a\":1,\"b\":2}}"));
        advert.invokeFunction("{\"action\":\"unsetSuperProperty\",\"data\":\"a\"}");
        JSONObject got = new JSONObject(advert.invokeFunction("{\"action\":\"getSuperProperties\"}"));
        assertEquals("getSuperProperties", got.getString("action"));
        assertEquals(2, got.getJSONObject("data").getInt("b"));
        assertFalse(got.getJSONObject("data").has("a"));
        advert.invokeFunction("{\"action\":\"clearSuperProperties\"}");
        assertEquals(0, ta().getSuperProperties().length());

        // A millisecond string is formatted with TA's time formatting; an unparsable string gives
        // "".
        assertEquals(ta().getTimeString(new Date(1700000000000L)), advert.formatRegionTime("1700000000000"));
        assertEquals("", advert.formatRegionTime("soon"));
        // The preset properties come from the package, the TA device id and the display metrics.
        BBPresetProperties preset = advert.getBBPresetProperties();
        assertEquals(app.getPackageName(), preset.bundle_id);
        assertEquals(ta().getDeviceId(), preset.device_id);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, preset.screen_width);
    }

    @Test
    public void loginsOnLaterDaysSendRetention() throws Exception {
        Advert advert = started(app);
        JSONObject login = new JSONObject().put("open_id", "o-ret").put("bamboo_user_id", 8);
        // Each open_id has its own preferences file holding a day counter and the time of the last
        // counted day.
        SharedPreferences days = app.getSharedPreferences("login_day:o-ret", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        // Start of the current day at UTC+8. For example, now = 100000 gives (100000 + 28800) %
        // 86400 = 42400, so today = 57600, which is 16:00 UTC, midnight at UTC+8.
        long today = now - (now + 28800) % 86400;
        // Each step is {stored day counter, days since the stored time}, written before the login.
        // The first login has nothing stored and expects only the login event; the others expect
        // retention2, retention3 and retention7 before it.
        long[][] steps = {{0, 0}, {1, 1}, {2, 1}, {3, 4}};
        String[] expected = {null, "retention2", "retention3", "retention7"};
        for (int i = 0; i < steps.length; i++) {
            if (i > 0) {
                days.edit().putInt("day", (int) steps[i][0]).putLong("time", today - steps[i][1] * 86400).commit();
            }
            ta().getTrackedEvents().clear();
            advert.taEvent("bamboo_account_login", login);
            List<String> names = names();
            // Every login yields one event, plus one retention event where a retention name is
            // expected.
            assertEquals(names.toString(), expected[i] == null ? 1 : 2, names.size());
            if (expected[i] != null) {
                assertEquals(expected[i], names.get(0));
                assertEquals("o-ret", tracked(expected[i]).getString("open_id"));
            }
        }
        // A second login the same day counts nothing.
        ta().getTrackedEvents().clear();
        // Same open_id, same day: only the login event is tracked.
        advert.taEvent("bamboo_account_login", login);
        assertEquals(1, names().size());

        // Before the consent has set up the push notification, a login still counts its day.
        Advert early = created(app);
        // An adapter that never received consent still records the login day for o-early.
        early.taEvent("bamboo_account_login", new JSONObject().put("open_id", "o-early").put("bamboo_user_id", 9));
        early.taEvent("bamboo_role_enter", new JSONObject().put("role_id", "r9").put("server_id", "s1").put("role_level", "1"));
        assertTrue(app.getSharedPreferences("login_day:o-early", Context.MODE_PRIVATE).contains("day"));
    }

    @Test
    public void firstEventOfTheNewDayReplaysLoginAndRoleOnce() throws Exception {
        AppConfig config = AppConfig.getInstance();
        String zone = config.getZhuziTimeZone();
        // Minute of the day in UTC. For example, at 14:00 UTC minute = 840, offset =
        // floorMod(-810, 1440) = 630, which gives GMT+10:30, where it is 00:30.
        long minute = System.currentTimeMillis() / 60000 % 1440;
        long offset = Math.floorMod(30 - minute, 1440);
        // A zone where it is now half past midnight.
        config.setZhuziTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60));
        // With the attribution hosts answering, no failed request reports a network error later.
        backend.server.startHttps(443, System.getProperty("javax.net.ssl.keyStore"), "changeit".toCharArray());
        try {
            // Login, role entry and chat are tracked and cached for the current day.
            Advert advert = started(app);
            advert.taEvent("bamboo_account_login", new JSONObject().put("open_id", "o-day").put("bamboo_user_id", 9));
            advert.taEvent("bamboo_role_enter", new JSONObject().put("role_id", "r1").put("server_id", "s1").put("role_level", "12"));
            advert.taEvent("chat", new JSONObject());
            assertEquals(3, names().size());
            // The background activation's device events would replay too: they follow first_start.
            await(() -> !app.getSharedPreferences(Advert.SP_NAME, Context.MODE_PRIVATE).getBoolean("first_start", true));
            // A short pause for events already under way to land before the day is rolled back.
            Thread.sleep(200);

            // The day of the cached events has passed.
            set(advert, "curEventDay", "2000-01-01");
            // Both the in-memory day and the persisted event_day are moved to a past date, so the
            // next event is the first of a new day.
            app.getSharedPreferences("cross_day", Context.MODE_PRIVATE).edit().putString("event_day", "2000-01-01").commit();
            ta().getTrackedEvents().clear();
            advert.taEvent("battle", new JSONObject());
            List<String> names = names();
            // The new day's first event replays login and role first, in an order not checked,
            // then tracks ta_app_start and the event itself. Chat is not replayed.
            assertEquals("[ta_app_start, battle]", names.subList(2, 4).toString());
            assertTrue(names.containsAll(Arrays.asList("bamboo_account_login", "bamboo_role_enter")));
            assertEquals("r1", tracked("bamboo_role_enter").getString("role_id"));
            advert.taEvent("chat", new JSONObject());
            // A second event on the same new day replays nothing: 4 + chat = 5.
            assertEquals(5, names().size());
        } finally {
            // The configured zone is restored even when an assertion fails.
            config.setZhuziTimeZone(zone);
        }
    }

    @Test
    public void configuredAddictionEventIsReleasedToAttribution() throws Exception {
        AppConfig config = AppConfig.getInstance();
        BackendServer server = backend.server;
        // The attribution report goes over HTTPS, so the server listens on 443 with the test
        // keystore.
        server.startHttps(443, System.getProperty("javax.net.ssl.keyStore"), "changeit".toCharArray());
        // The app_config row, keyed by the channel app id, names level_up as the addiction event,
        // matched when level equals "10".
        server.table("app_config").put(config.getChannelAppId(), new JSONObject().put("addiction_name", "level_up")
                .put("addiction_field", "level").put("addiction_value", "10"));
        String sdkChannel = config.getSdkChannel();
        set(config, "sdkChannel", "zhuzi");
        try {
            Advert advert = started(app);
            // The addiction config is fetched after consent and stored under addiction_name.
            await(() -> "level_up".equals(SPHelper.get("addiction_name", "")));
            // Level "9" does not match; after 300 ms no BAMBOO_ADDICTION report must exist.
            advert.taEvent("level_up", new JSONObject().put("level", "9"));
            Thread.sleep(300);
            assertEquals(0, server.requests("/analytics/event/report").stream()
                    .filter(r -> r.param("event_name").equals("BAMBOO_ADDICTION")).count());
            advert.taEvent("level_up", new JSONObject().put("level", "10"));
            List<BackendServer.Request> reports = new ArrayList<>();
            // The HTTP client retries a failed connection, so a report may arrive more than once.
            await(() -> {
                // Rebuilt on every poll so the list reflects the latest requests.
                reports.clear();
                server.requests("/analytics/event/report").stream()
                        .filter(r -> r.param("event_name").equals("BAMBOO_ADDICTION")).forEach(reports::add);
                return !reports.isEmpty();
            });
            // The report carries the configured app id.
            assertEquals(config.getAppId(), reports.get(0).param("app_id"));
        } finally {
            set(config, "sdkChannel", sdkChannel);
        }
    }

    /** The application as installed from a CPS channel package whose APK carries this channel file. */
    static Context channelPackage(Application app, String channelFile) throws Exception {
        // A zip holding only the channel properties entry is enough for the code that reads the
        // channel file from the package path.
        File apk = new File(app.getCacheDir(), "channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel_zhuzi_info.properties"));
            zip.write(channelFile.getBytes("UTF-8"));
        }
        // Returns itself as the application context, so code that goes through
        // getApplicationContext still sees the zip path.
        return new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void apkChannelFileGivesTheCpsProperties() throws Exception {
        // The SDK's adapter has started analytics, so reported SDK errors reach TA.
        accept();

        ta().getTrackedEvents().clear();
        // Without a SolarEngine key this group skips the module and reports it.
        String seAppId = AppConfig.getInstance().getSeAppId();
        set(AppConfig.getInstance(), "seAppId", "");
        Advert advert;
        try {
            // The channel file has spaces around hw_305; the test expects them trimmed in the cps
            // property.
            advert = created(channelPackage(app, "cps_group=hw\ncps_id= hw_305 \n"));
        } finally {
            set(AppConfig.getInstance(), "seAppId", seAppId);
        }
        // The missing SolarEngine key is reported as a ConfigError SDK error event.
        JSONObject error = tracked("bamboo_android_sdk_error");
        assertEquals("ConfigError", error.getString("error_type"));

        CountDownLatch accepted = new CountDownLatch(1);
        advert.acceptAgreement(activity, done(accepted));
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        // After consent, cpsGroup, cps and cps_group_sub come from the channel file.
        JSONObject properties = ta().getSuperProperties();
        assertEquals("hw", properties.getString("cpsGroup"));
        assertEquals("hw_305", properties.getString("cps"));
        assertEquals("hw", properties.getString("cps_group_sub"));
    }

    @Test
    public void nativeCrashOfTheLastRunIsSentOnceAnalyticsIsUp() throws Exception {
        // A later launch of a process whose last run crashed natively, after consent was given.
        set(null, NativeCrashTaReporter.class, "sInitialized", false);
        set(null, NativeCrashReporter.class, "initStarted", false);
        set(null, NativeCrashReporter.class, "initConfig", null);
        // Consent stored in the crash reporter's preferences, plus a marker file, make this launch
        // look like one after a native crash.
        app.getSharedPreferences("light_crash_reporter", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit();
        try (FileOutputStream marker = new FileOutputStream(new File(app.getFilesDir(), "light_crash_reporter_marker.txt"))) {
            marker.write("crash_type=native_signal\nsignal=11\nsignal_name=SIGSEGV\nthread_name=main\n".getBytes("UTF-8"));
        }
        // ta() may be null here if no earlier step in this process started analytics.
        if (ta() != null) {
            ta().getTrackedEvents().clear();
        }
        Advert advert = created(app);
        SharedPreferences sdk = app.getSharedPreferences(Advert.SP_NAME, Context.MODE_PRIVATE);
        // created moves the crash into a pending entry but tracks nothing until analytics is up.
        assertTrue(sdk.contains("native_crash_ta_pending"));
        assertTrue(ta() == null || tracked("ta_app_crash") == null);

        CountDownLatch accepted = new CountDownLatch(1);
        advert.acceptAgreement(activity, done(accepted));
        assertTrue(accepted.await(20, TimeUnit.SECONDS));
        JSONObject crash = tracked("ta_app_crash");
        // The reason joins the marker fields with <br>; signal becomes a number, and the pending
        // entry is cleared after sending.
        assertTrue(crash.getString("#app_crashed_reason").startsWith("native crash<br>type: native_signal<br>signal: SIGSEGV<br>thread: main"));
        assertEquals(11, crash.getLong("signal"));
        assertEquals(app.getPackageName(), crash.getString("#bundle_id"));
        assertFalse(sdk.contains("native_crash_ta_pending"));
    }

    @Test
    public void modulesGetThePurchaseUntracedAndRoleSaveSendsTheServerGroup() throws Exception {
        AppConfig config = AppConfig.getInstance();
        Sdk sdk = Sdk.getInstance();
        // The current user is saved so finally can put it back.
        BambooUserInfo user = sdk.bambooUserInfo;
        set(config, "appsflyerDevKey", "af-key");
        set(config, "sdkChannel", "zhuzi");
        try {
            Advert advert = started(app);
            // TA gets a receive event with bamboo_debug_trace, while the AppsFlyer
            // custom_bamboo_pay event carries the money without that trace.
            advert.invokeFunction("{\"action\":\"trackPurchaseAttribution\",\"data\":{\"money\":600}}");
            assertTrue(tracked("DASignalTrackPurchase_receive").has("bamboo_debug_trace"));
            List<Object[]> logged = AppsFlyerLib.getInstance().loggedEvents;
            Object[] pay = logged.get(logged.size() - 1);
            assertEquals("custom_bamboo_pay", pay[0]);
            assertEquals(600, ((Map<?, ?>) pay[1]).get("money"));
            assertFalse(((Map<?, ?>) pay[1]).containsKey("bamboo_debug_trace"));

            // A logged-in user is needed for role entry to be saved at the backend.
            sdk.bambooUserInfo = new BambooUserInfo(7, false, false, "t", "", "o-7", "cu-7", false);
            advert.taEvent("bamboo_role_enter", new JSONObject().put("role_id", "r1").put("server_id", "s1")
                    .put("role_level", "3").put("server_group", "g2").put("server_name", "S1 & S2+"));
            // The role save is sent asynchronously; its server_group and server_name, & and +
            // included, must reach the backend unchanged.
            await(() -> !backend.server.requests("/role/save").isEmpty());
            BackendServer.Request save = backend.server.requests("/role/save").get(0);
            assertEquals("g2", save.param("server_group"));
            assertEquals("S1 & S2+", save.param("server_name"));
        } finally {
            sdk.bambooUserInfo = user;
            set(config, "appsflyerDevKey", "");
            set(config, "sdkChannel", "taptap");
        }
    }
}
