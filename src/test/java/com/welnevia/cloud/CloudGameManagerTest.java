/*
 * Runs both ends of cloud gaming in one JVM by resetting the Sdk and CloudGameManager singletons
 * and AppConfig's cloud flag between starts. start sets up one side: it reinitialises Common,
 * launches a MainActivity, and gives the manager a send callback that appends each outgoing
 * message to a list, then initialises the Sdk. Tests feed one side's messages to the other through
 * setClientReceiveData, then check the list or UnityPlayer's sent messages. After each test,
 * restore resets the singletons and the shared source channel.
 */
package com.welnevia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mibelix.game.MainActivity;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.unity3d.player.UnityPlayer;
import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.cloud.client.ClientSender;
import com.welnevia.cloud.cloud.CloudSender;
import com.welnevia.taptap.auth.RealNameGate;

import local.backend.TestBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Both ends of cloud gaming in one process: the host hands each side its transport through
 * setSendData and feeds what arrives through setClientReceiveData. A side is a fresh SDK and
 * manager with its own cloud_server_package.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGameManagerTest {
    @Rule
    public TestBackend backend = new TestBackend();
    /**
     * Read once when the test object is built, before any test changes it, so restore can put the
     * channel back.
     */
    private final String sourceChannel = AppConfig.getInstance().getSourceChannel();
    private MainActivity activity;
    private Sdk sdk;
    private CloudGameManager manager;

    /**
     * Reflection setter for private fields; passing a null target sets a static field.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The SDK and the cloud manager as a new process finds them, for a cloud-service package or not. */
    private static void fresh(boolean cloud) throws Exception {
        set(AppConfig.class, AppConfig.getInstance(), "mCloudServerPackage", cloud);
        set(Sdk.class, null, "_instance", null);
        set(CloudGameManager.class, null, "mInstance", null);
        set(CloudGameManager.class, null, "mSender", null);
    }

    /** A new process of a cloud-service package (cloud) or of another package; sent collects its messages. */
    private void start(boolean cloud, List<String> sent) throws Exception {
        // The singletons are reset before Common.init, so the new process's cloud flag is in place
        // before anything reads it.
        fresh(cloud);
        set(Common.class, Common.get(), "context", null);
        // Common's context was nulled just above so that this init starts without the application
        // kept by the previous start.
        Common.get().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = CloudGameManager.get();
        // A null list leaves the manager without a send callback, which the package-type test
        // relies on.
        if (sent != null) {
            // The callback is attached before sdk.init, so any message sent during init lands in
            // the list too.
            manager.setSendData(sent::add);
        }
        sdk = Sdk.getInstance();
        sdk.init(activity);
    }

    @After
    public void restore() throws Exception {
        // Clears the cloud flag and the singletons, so the next test class or test starts as a
        // non-cloud process.
        fresh(false);
        AppConfig.getInstance().setSourceChannel(sourceChannel);
    }

    private void receive(String... messages) {
        for (String message : messages) {
            manager.setClientReceiveData(activity, message);
        }
    }

    private static JSONObject unity(int mark, String method) throws Exception {
        // mark is the size of UnityPlayer's sent list taken before the action, so earlier messages
        // are not matched; the result is read as the message payload.
        return com.welnevia.SdkTest.waitFor(mark, method);
    }

    private static JSONObject message(List<String> sent, String type) throws Exception {
        // Up to 500 rounds, 10 ms apart (about 5 s), each idling the main looper and passing the
        // real-name gate as adult before scanning for the first message of that type.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RealNameGate.passAsAdult();
            // A copy is scanned because the send callback may append to sent while the loop runs.
            for (String message : new ArrayList<>(sent)) {
                if (new JSONObject(message).getString("type").equals(type)) {
                    return new JSONObject(message);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing sent of type " + type);
    }

    @Test
    public void packageTypeFollowsTheChannelAndCarriesAttribution() throws Exception {
        // A non-cloud start without a sender reports GeneralPackage; the same start with a sender
        // reports MicroPackage and stores IsMicroGame.
        start(false, null);
        assertEquals("GeneralPackage", AppConfig.getInstance().getPackageType());
        assertTrue(manager.isGeneralPackage());

        start(false, new ArrayList<>());
        assertEquals("MicroPackage", AppConfig.getInstance().getPackageType());
        assertTrue(SPHelper.getParams(activity, "IsMicroGame", false));
        // The channel is set after start, and acceptAgreement on the micro package must complete
        // through Unity.
        AppConfig.getInstance().setSourceChannel("micro_store");
        int mark = UnityPlayer.getSentMessages().size();
        manager.acceptAgreement(activity, false, null);
        unity(mark, "acceptAgreementComplete");

        // After the micro run, a start without a sender reports CloudFullPackage, and its
        // acceptAgreement brings micro_store back in place of the full_store set just before.
        start(false, null);
        assertEquals("CloudFullPackage", AppConfig.getInstance().getPackageType());
        AppConfig.getInstance().setSourceChannel("full_store");
        manager.acceptAgreement(activity, false, null);
        assertEquals("micro_store", AppConfig.getInstance().getSourceChannel());
    }

    @Test
    public void cloudSideSendsEachCallAndHandsTheAnswersToUnity() throws Exception {
        List<String> sent = new ArrayList<>();
        int mark = UnityPlayer.getSentMessages().size();
        start(true, sent);
        unity(mark, "initSuccess");
        sdk.acceptAgreement(activity, true);
        unity(mark, "acceptAgreementComplete");

        OrderInfo order = new OrderInfo();
        order.setCpOrderId("cp-1");
        RoleInfo role = new RoleInfo();
        role.setRoleId("r-1");
        // Each call below must send exactly one message, in call order, except the pay with a null
        // order, which sends nothing and fails to Unity with code -1.
        sdk.login(activity);
        sdk.logout(activity, true);
        sdk.pay(activity, order, role);
        sdk.pay(activity, null, role);
        assertEquals(-1, unity(mark, "payFail").getInt("code"));
        sdk.exit(activity);
        sdk.userCenter(activity);
        sdk.customServer(activity);
        sdk.appStoreComment(activity);
        sdk.openAppStore(activity);
        sdk.openPage(activity, 2, "https://page");
        sdk.setRoleInfo(activity, role, 1);
        sdk.getExtend(activity, "account", "");
        sdk.deviceNotch(activity);
        sdk.showNotification(activity, 7, 1, "", "title", "text");
        sdk.cancelNotification(activity, Collections.singletonList(7));
        CloudSender cloud = CloudGameManager.getCloudSender();
        // The game's analytics calls, made through BambooAnalytics, go out through the cloud sender.
        BambooAnalytics analytics = BambooAnalytics.get();
        analytics.taEvent("level_up", new JSONObject());
        analytics.taUserSet(new JSONObject());
        analytics.taUserUnSet("level");
        analytics.taUserSetOnce(new JSONObject());
        analytics.taUserAdd(new JSONObject());
        analytics.taUserDelete();
        analytics.taLogin("u-1");
        analytics.taLogout();
        analytics.setBBSuperProperties(new JSONObject());
        List<String> types = new ArrayList<>();
        for (String message : sent) {
            types.add(new JSONObject(message).getString("type"));
        }
        // One type per call, in call order; the analytics calls follow the Sdk calls because they
        // were made after them.
        assertEquals(Arrays.asList("LOGIN", "LOGOUT", "PAY", "EXIT", "USER_CENTER", "CUSTOM_SERVER",
                "APP_STORE_COMMENT", "OPEN_APP_STORE", "OPEN_PAGE", "SET_ROLE_INFO", "GET_EXTEND", "DEVICE_NOTCH",
                "SHOW_NOTIFICATION", "CANCEL_NOTIFICATION", "TA_EVENT", "TA_USER_SET", "TA_USER_UNSET",
                "TA_USER_SET_ONCE", "TA_USER_ADD", "TA_USER_DELETE", "TA_LOGIN", "TA_LOGOUT",
                "SET_BB_SUPER_PROPERTIES"), types);
        // sent.get(2) is the PAY message, which carries the role under params.role.
        assertEquals("r-1", new JSONObject(sent.get(2)).getJSONObject("params").getJSONObject("role").getString("roleId"));
        assertEquals(AppConfig.getInstance().getAppId(), cloud.getAppId());

        sent.clear();
        // OTHER is answered with a reply whose params.is_login is false; stated 0 marks success
        // for PAY and DEVICE_NOTCH, and stated 2 with an error object marks the LOGOUT failure.
        receive("{\"type\":\"OTHER\",\"params\":{\"code\":4}}",
                "{\"type\":\"PAY\",\"stated\":0,\"order_id\":\"o-1\",\"cp_order_id\":\"cp-1\",\"extra\":\"\"}",
                "{\"type\":\"DEVICE_NOTCH\",\"stated\":0,\"params\":{\"hasNotch\":true,\"top\":80,\"bottom\":0,\"left\":0,\"right\":0}}",
                "{\"type\":\"LOGOUT\",\"stated\":2,\"error\":{\"code\":5,\"msg\":\"busy\"}}");
        assertFalse(message(sent, "OTHER").getJSONObject("params").getBoolean("is_login"));
        assertEquals("o-1", unity(mark, "payComplete").getString("orderId"));
        assertEquals(80, unity(mark, "onNotchSuccess").getInt("top"));
        assertEquals(5, unity(mark, "logoutFail").getInt("code"));
    }

    @Test
    public void microClientRunsTheCloudsRequestsAndItsAnswersReachTheCloudGame() throws Exception {
        List<String> toCloud = new ArrayList<>();
        start(false, toCloud);
        // A non-cloud start with a sender gets a ClientSender, which runs requests locally and
        // sends the answers back.
        assertTrue(manager.getSender() instanceof ClientSender);
        sdk.acceptAgreement(activity, false);
        message(toCloud, "ACCEPT_AGREEMENT");
        // The client performs the login itself, with exactly one backend /login request, and sends
        // the result to the cloud; its userID is compared later.
        receive("{\"type\":\"LOGIN\",\"params\":{\"type\":0}}");
        JSONObject login = message(toCloud, "LOGIN");
        assertEquals(1, backend.server.requests("/login").size());
        receive("{\"type\":\"PAY\",\"params\":{\"order\":{\"cpOrderId\":\"cp-2\"},\"role\":{\"roleId\":\"r-1\"}}}");
        message(toCloud, "PAY");
        // The click and the new token raised on the client are also forwarded to the cloud through
        // toCloud.
        WelneVia.getInstance().getFCMNotificationListener().onNotificationClick("9", Collections.singletonMap("k", "v"));
        WelneVia.getInstance().getFCMNotificationListener().onNewToken("push-token");

        List<String> toPhone = new ArrayList<>();
        int mark = UnityPlayer.getSentMessages().size();
        // A fresh cloud-side process replays everything the client sent, in order, and each item
        // must reach Unity.
        start(true, toPhone);
        receive(toCloud.toArray(new String[0]));
        JSONObject user = unity(mark, "loginComplete");
        assertEquals(login.getJSONObject("params").getString("userID"), user.getString("userId"));
        // The client's PAY answer surfaces on the cloud side as payCancel for cp-2.
        assertEquals("cp-2", unity(mark, "payCancel").getString("cpOrderId"));
        assertEquals("v", unity(mark, "callbackNotificationClick").getJSONObject("data").getString("k"));
        unity(mark, "updateFCMToken");
        // The token that the push service gave at consent goes to the cloud as well.
        List<String[]> heard = UnityPlayer.getSentMessages();
        assertTrue(heard.subList(mark, heard.size()).stream()
                .anyMatch(m -> m[1].equals("updateFCMToken") && m[2].contains("\"push-token\"")));
        assertFalse(CloudGameManager.getCloudSender().getProperties().isEmpty());
    }

    @Test
    public void exitLeavesThroughTheSdkAndLetsInitRunAgain() throws Exception {
        List<String> sent = new ArrayList<>();
        start(true, sent);
        // exit sends EXIT first and drops the sender, and a later init creates a cloud sender
        // again.
        manager.exit();
        assertEquals("EXIT", new JSONObject(sent.get(0)).getString("type"));
        assertNull(manager.getSender());
        manager.init(activity, null);
        assertNotNull(CloudGameManager.getCloudSender());
    }
}
