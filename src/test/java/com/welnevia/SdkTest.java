/*
 * Drives the SDK end to end under Robolectric. Each test launches MainActivity, calls Sdk methods
 * the way Unity's side would, and checks two things: the replies UnityPlayer recorded and the
 * requests the TestBackend rule's server received. mark counts the Unity messages already sent,
 * and waitFor scans only the messages after that count. Each call therefore takes a fresh mark
 * just before it. waitFor runs the main looper and sleeps between scans because backend replies
 * come back asynchronously. accept and login chain these helpers, so a test that needs a session
 * first receives the consent and login replies.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibelix.game.MainActivity;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.unity3d.player.UnityPlayer;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.taptap.auth.RealNameGate;
import com.welnevia.ui.AgreementFragment;
import com.welnevia.ui.BambooDialog;
import com.welnevia.ui.WebViewFragment;
import com.welnevia.utils.Helper;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The SDK's jobs as the game runs them: MainActivity started, then the calls Unity's C# makes,
 * answered through UnitySendMessage, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * A new rule instance per test gives each test its own server, which launch copies into the
     * server field.
     */
    @Rule
    public TestBackend backend = new TestBackend();
    private BackendServer server;
    private MainActivity activity;
    private Sdk sdk;

    /** Reports 150 MB of this process's memory, as a device does. */
    @Implements(android.app.ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // dalvikPss is counted in kilobytes, so 150 * 1024 KB is the 150 MB that
            // deviceAnswersFromTheDevice expects getProcessMemory to report.
            info.dalvikPss = 150 * 1024;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Before
    public void launch() throws Exception {
        server = backend.server;
        // setup() takes the activity through create, start and resume, so its views and fragment
        // manager are ready before any SDK call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sdk = Sdk.getInstance();
    }

    /**
     * The count of messages sent so far; passing it to waitFor ignores everything earlier, such as
     * the loginComplete of a previous login in the same test.
     */
    public static int mark() {
        return UnityPlayer.getSentMessages().size();
    }

    public static void idle() {
        // Runs every task queued on the main looper, so posted UI work and callbacks finish before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first message to Unity after mark with this method, waiting for the network; TapTap
     * logins pass the real-name gate as an adult.
     */
    public static JSONObject waitFor(int mark, String method) throws Exception {
        // 500 rounds with a 10 ms sleep bound the wait to roughly five seconds, plus looper time,
        // before the AssertionError.
        for (int i = 0; i < 500; i++) {
            idle();
            // Called on every round because the gate may only appear after a backend reply;
            // passing it as an adult lets a TapTap login reach loginComplete.
            RealNameGate.passAsAdult();
            List<String[]> sent = UnityPlayer.getSentMessages();
            // Searches oldest first from mark, so the earliest matching reply after the call is
            // returned even if a later one arrives.
            for (String[] message : sent.subList(mark, sent.size())) {
                if (message[1].equals(method)) {
                    // Each recorded message is {game object, method, JSON payload}; every reply
                    // must target the SDK's game object.
                    assertEquals(WelneVia.GAME_OBJECT, message[0]);
                    return new JSONObject(message[2]);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity did not hear " + method);
    }

    private <T extends Fragment> T page(Class<T> type) {
        return page(activity, type);
    }

    /** The topmost added page of this type over the activity's content, or null. */
    public static <T extends Fragment> T page(Activity activity, Class<T> type) {
        // Idling first lets pending fragment transactions commit, so the list reflects pages just
        // shown or removed.
        idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // Walks from the end, so the most recently added page of the type wins; isAdded skips
        // fragments still listed after removal.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i)) && fragments.get(i).isAdded()) {
                return type.cast(fragments.get(i));
            }
        }
        return null;
    }

    private void accept() throws Exception {
        int mark = mark();
        // Passing false consents without the agreement page; login calls this first so its login
        // request is allowed through.
        sdk.acceptAgreement(activity, false);
        waitFor(mark, "acceptAgreementComplete");
    }

    private JSONObject login() throws Exception {
        accept();
        int mark = mark();
        sdk.login(activity);
        // The loginComplete payload, whose userId string the tests compare with getBambooUserInfo.
        return waitFor(mark, "loginComplete");
    }

    private static OrderInfo order(String cpOrderId) {
        // cpOrderId is echoed back in payFail and payCancel, which is how the pay test matches a
        // reply to its order.
        OrderInfo order = new OrderInfo();
        order.setCpOrderId(cpOrderId);
        order.setItemId("gem_60");
        order.setItemName("60 gems");
        order.setMoney("600");
        return order;
    }

    @Test
    public void initEndsInInitSuccess() throws Exception {
        int mark = mark();
        sdk.init(activity);
        waitFor(mark, "initSuccess");
    }

    @Test
    public void consentPageGatesTheGameOnce() throws Exception {
        // Clears any stored consent so the page is shown even if an earlier test accepted.
        SPHelper.saveParams(activity, "AcceptAgreement", false);
        int mark = mark();
        sdk.acceptAgreement(activity, true);
        AgreementFragment agreement = page(AgreementFragment.class);
        assertNotNull(agreement);

        // A full back press, down then up, must leave the same page on top: the agreement cannot
        // be dismissed with back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page(AgreementFragment.class) == agreement);

        // Deny shows a toast with the wrong-mark drawable and keeps the page, so the game stays
        // gated.
        agreement.getView().findViewById(R.id.bamboo_core_sdk_agreement_deny).performClick();
        idle();
        ImageView icon = ShadowToast.getLatestToast().getView().findViewById(R.id.zhuzi_game_sdk_toast_iv);
        assertEquals(R.drawable.bamboo_core_sdk_wrong, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(agreement.isAdded());

        TextView tip = agreement.getView().findViewById(R.id.game_sdk_agreement_tip);
        Spanned text = (Spanned) tip.getText();
        // The tip text holds clickable spans; clicking the first opens a WebViewFragment, and that
        // page's back button removes it, leaving the agreement.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tip);
        WebViewFragment web = page(WebViewFragment.class);
        assertNotNull(web);
        web.getView().findViewById(R.id.game_sdk_webview_back).performClick();
        assertNull(page(WebViewFragment.class));

        // Accept replies to Unity, removes the page, stores AcceptAgreement and registers a
        // telephony listener.
        agreement.getView().findViewById(R.id.bamboo_core_sdk_agreement_accept).performClick();
        waitFor(mark, "acceptAgreementComplete");
        assertNull(page(AgreementFragment.class));
        assertTrue(SPHelper.getParams(activity, "AcceptAgreement", false));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        assertNotNull(shadowOf(telephony).getListener());

        // A new activity with consent already stored: acceptAgreement(true) shows no page yet
        // still replies, so the gate appears only once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mark = mark();
        sdk.acceptAgreement(activity, true);
        assertNull(page(AgreementFragment.class));
        waitFor(mark, "acceptAgreementComplete");
    }

    @Test
    public void loginLogsInAtTheBackend() throws Exception {
        JSONObject user = login();
        assertEquals(String.valueOf(sdk.getBambooUserInfo().getUserId()), user.getString("userId"));
        assertEquals(sdk.getBambooUserInfo().getUserId(), sdk.getUid());
        // One login call produces exactly one /login request.
        assertEquals(1, server.requests("/login").size());

        int mark = mark();
        // Type 1 answers with the same user as the plain login.
        sdk.loginWithType(activity, 1);
        assertEquals(user.getString("userId"), waitFor(mark, "loginComplete").getString("userId"));

        // From here on /login fails with HTTP 503, and that code reaches Unity in the loginFail
        // payload.
        server.route("/login", request -> {
            throw new BackendServer.Fail(503, "login closed");
        });
        mark = mark();
        sdk.login(activity);
        assertEquals(503, waitFor(mark, "loginFail").getInt("code"));
    }

    @Test
    public void everyLogoutEndsTheSession() throws Exception {
        login();
        int mark = mark();
        // With false, logout asks nothing and clears both the user info and the uid.
        sdk.logout(activity, false);
        waitFor(mark, "logoutComplete");
        assertNull(sdk.getBambooUserInfo());
        assertEquals(0, sdk.getUid());

        login();
        mark = mark();
        // With true, a BambooDialog asks first; only its confirm button leads to logoutComplete.
        sdk.logout(activity, true);
        ((BambooDialog) ShadowDialog.getLatestDialog()).getButton(BambooDialog.BTN_CONFIRM).performClick();
        waitFor(mark, "logoutComplete");

        login();
        mark = mark();
        // This variant also ends the session and clears the user info.
        sdk.logoutWithoutPopLocal(activity);
        waitFor(mark, "logoutComplete");
        assertNull(sdk.getBambooUserInfo());
    }

    @Test
    public void payCreatesTheOrderAndBillingAnswersUnpaid() throws Exception {
        accept();
        // With no session, pay fails with the user_empty text and then starts a login. Both waits
        // below use the same mark, so the order of the two replies does not matter.
        sdk.logoutWithoutPop(activity);
        int mark = mark();
        sdk.pay(activity, order("cp-1"), new RoleInfo());
        JSONObject fail = waitFor(mark, "payFail");
        assertEquals("cp-1", fail.getString("cpOrderId"));
        assertEquals(activity.getString(R.string.bamboo_core_sdk_user_empty), fail.getString("msg"));
        waitFor(mark, "loginComplete");

        mark = mark();
        OrderInfo order = order("cp-2");
        // The & and + characters check that order fields survive encoding on the way to
        // /order/create.
        order.setItemName("60 gems & 5+1");
        RoleInfo role = new RoleInfo();
        role.setServerName("S1 & S2");
        sdk.pay(activity, order, role);
        // The backend created the order, and the purchase ends in payCancel carrying the same
        // cpOrderId.
        assertEquals("cp-2", waitFor(mark, "payCancel").getString("cpOrderId"));
        BackendServer.Request created = server.requests("/order/create").get(0);
        assertEquals("cp-2", created.param("cp_order_id"));
        assertEquals("60 gems & 5+1", created.param("item_name"));
        assertEquals("S1 & S2", created.param("server_name"));
    }

    @Test
    public void orderQueryGivesTheOrderOrTheError() throws Exception {
        // Only o-1 is seeded, so querying o-2 must end in onError with 404.
        server.table("orders").put("o-1", new JSONObject().put("order_id", "o-1").put("state", 1));
        // Slot 0 holds the order_id from the success callback and slot 1 the error code; both
        // queries share one listener.
        final Object[] answer = new Object[2];
        WelneViaListener<JSONHelper> listener = new WelneViaListener<JSONHelper>() {
            @Override
            public void onComplete(JSONHelper data) {
                answer[0] = data.getString("order_id");
            }

            @Override
            public void onError(int code, String msg) {
                answer[1] = code;
            }
        };
        sdk.orderQuery("o-1", listener);
        sdk.orderQuery("o-2", listener);
        // Polls without running the looper, up to 500 × 10 ms, until both callbacks have filled
        // their slots.
        for (int i = 0; i < 500 && (answer[0] == null || answer[1] == null); i++) {
            Thread.sleep(10);
        }
        assertEquals("o-1", answer[0]);
        assertEquals(404, answer[1]);
    }

    @Test
    public void exitEndsInExitSuccessWithOrWithoutActivity() throws Exception {
        int mark = mark();
        sdk.exit(activity);
        waitFor(mark, "exitSuccess");
        mark = mark();
        // A null activity still ends in exitSuccess.
        sdk.exit(null);
        waitFor(mark, "exitSuccess");
    }

    @Test
    public void loadingShowsAndHidesFromAnyThread() throws Exception {
        sdk.getGameWindowManager();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count before showLoading locates the loading view at index children.
        int children = content.getChildCount();
        sdk.showLoading(activity);
        idle();
        View loading = content.getChildAt(children);
        assertTrue(((ViewGroup) loading).getChildAt(0) instanceof ProgressBar);
        // hideLoading runs on a worker thread; after join and idle, the removal posted to the main
        // thread has run and the count is back.
        Thread worker = new Thread(sdk::hideLoading);
        worker.start();
        worker.join();
        idle();
        assertEquals(children, content.getChildCount());

        sdk.channelAdapter.showToast(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // An empty text shows no toast, so the count stays at the single "hello" toast.
        sdk.channelAdapter.showToast(activity, "");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void channelFunctionsReachTheAdapter() {
        assertTrue(sdk.channelAdapter instanceof com.welnevia.taptap.TapTapAdapter);
        try {
            // A channel name without an adapter class throws IllegalStateException naming the
            // channel.
            Helper.LoadAdapter("zhuzi");
            throw new AssertionError("a channel without adapter must fail");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("zhuzi"));
        }
        FunctionStated functions = sdk.getFunctionStated();
        assertTrue(functions.appStoreComment && functions.openAppStore);
        assertFalse(functions.userCenter);
        sdk.appStoreComment(activity);
        sdk.openAppStore(activity);
        // Each of the two calls started one ACTION_VIEW intent; getNextStartedActivity consumes
        // them in order.
        for (int i = 0; i < 2; i++) {
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getDataString().contains("taptap"));
        }
    }

    @Test
    public void extendAnswersThroughTheExtendListener() throws Exception {
        login();
        int mark = mark();
        // The account module answers onExtendSuccess with info as a JSON string holding open_id;
        // the wallet module answers onExtendFailed naming the module.
        sdk.getExtend(activity, "account", "");
        JSONObject info = new JSONObject(waitFor(mark, "onExtendSuccess").getString("info"));
        assertFalse(info.getString("open_id").isEmpty());
        sdk.getExtend(activity, "wallet", "");
        assertEquals("wallet", waitFor(mark, "onExtendFailed").getString("modName"));
    }

    @Test
    @Config(shadows = MemoryShadow.class)
    public void deviceAnswersFromTheDevice() {
        // The level is parsed from a string and must fall within -1 to 4.
        int level = Integer.parseInt(sdk.getDeviceLevel(activity));
        assertTrue(level >= -1 && level <= 4);
        assertEquals(150, sdk.getProcessMemory(activity));
    }
}
