/*
 * Drives the TapTap real-name and play-time gate under Robolectric against a TestBackend, in two
 * ways: through Sdk calls on a MainActivity, whose results show up as messages to UnityPlayer, or
 * by calling AntiAddictionManager directly with a UserInfo and recording its callback events. Each
 * test can move the backend clock with at, builds accounts through the backend's /login and
 * Network.realAuth in user, and waits with await, which sleeps and idles the main looper until a
 * condition holds. mark records how many Unity messages already exist, so unity and the
 * loginComplete checks only look at messages sent after it.
 */
package com.welnevia.taptap.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mibelix.game.MainActivity;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.BambooHttp;
import com.selteto.common.net.HttpCallback;
import com.unity3d.player.UnityPlayer;
import com.welnevia.Sdk;
import com.welnevia.taptap.R;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import local.backend.AccountRoutes;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TapTapAuthTest {
    /**
     * An ID number used for the minor; with the clocks these tests set, the play-time check
     * reports age 14 for it, as offlineCheckWaitsForTheNetwork asserts.
     */
    private static final String MINOR_ID = "110105201206150033";

    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh TestBackend
     * whose clock, routes and request log it reads and changes.
     */
    @Rule
    public TestBackend backend = new TestBackend();
    private MainActivity activity;
    /**
     * Holds the callback calls in the order they arrive, so a test can assert for example that
     * logout on the real-name dialog produced exactly [exit].
     */
    private final List<String> events = new ArrayList<>();
    private final AntiAddictionManager.AntiAddictionCallback callback = new AntiAddictionManager.AntiAddictionCallback() {
        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onSwitchAccount() {
            events.add("switch");
        }

        @Override
        public void onExitGame() {
            events.add("exit");
        }
    };

    /**
     * Every test starts from a set-up MainActivity, which the Sdk calls take as their activity.
     */
    @Before
    public void launchGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        await(done, 10);
    }

    /**
     * Polls up to seconds*100 times, each time sleeping 10 ms and then idling the main looper so
     * posted UI work and answers from backend threads run; the default of 10 seconds gives 1000
     * tries. The final assert fails the test if the condition never held.
     */
    private void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Later searches skip this many messages, so older ones, such as the loginComplete of an
     * earlier login, are not matched.
     */
    private static int mark() {
        return UnityPlayer.getSentMessages().size();
    }

    /** Waits for a message to Unity after mark with this method and answers its parameters. */
    private JSONObject unity(int mark, String method) throws Exception {
        // m[1] is read as the method name and m[2] as its JSON parameters; when several match
        // after mark, the first one is parsed.
        await(() -> UnityPlayer.getSentMessages().stream().skip(mark).anyMatch(m -> m[1].equals(method)));
        return new JSONObject(UnityPlayer.getSentMessages().stream().skip(mark)
                .filter(m -> m[1].equals(method)).findFirst().get()[2]);
    }

    private Dialog awaitDialog(Class<? extends Dialog> type) throws InterruptedException {
        // Both the type and isShowing are checked, since a dismissed dialog can still be the
        // latest one ShadowDialog reports.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the backend's time, in the zone its play-time rules use. */
    private void at(String dateTime) {
        // A time of 15:00 becomes 07:00 UTC, because the suffix places it at +08:00 in
        // Asia/Shanghai; Clock.fixed returns that same instant on every read until at is called
        // again, so backend time never advances on its own during a test.
        ZonedDateTime time = ZonedDateTime.parse(dateTime + "+08:00[Asia/Shanghai]");
        backend.server.clock = Clock.fixed(time.toInstant(), ZoneId.of("UTC"));
    }

    /** A backend account's user, optionally real-name verified. */
    private UserInfo user(String channelUser, String idCard) throws Exception {
        UserInfo user = new UserInfo();
        // A one-element array lets the anonymous callback store a result the method reads
        // afterwards; both requests below share this callback.
        String[] answer = new String[1];
        HttpCallback keep = new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFail(int code, String message) {
                answer[0] = "fail " + code;
            }
        };
        // The answer is read right after callHttp(false) without any waiting, unlike the realAuth
        // call, which is awaited. A failure leaves "fail <code>", which is not JSON, so the parse
        // below throws and fails the test.
        BambooHttp.createBuilder("/login", "app_id=1002&sdk_channel=taptap").putArgs("data", channelUser)
                .doPost(keep).callHttp(false);
        user.setToken(new JSONObject(answer[0]).getJSONObject("data").getString("token"));
        if (idCard != null) {
            // Cleared so the await waits for the realAuth answer rather than seeing the login's.
            answer[0] = null;
            Network.realAuth(user.getToken(), "张三", idCard, keep);
            await(() -> answer[0] != null);
            // The flag is set on the local UserInfo once any answer, success or fail, has arrived.
            user.setRealAuth(true);
        }
        return user;
    }

    /**
     * Unlike RealNameGate.submit, idles the main looper after the click so toasts and dialog
     * changes are visible to the next assertion.
     */
    private void submit(Dialog dialog, String name, String idCard) {
        RealNameGate.submit(dialog, name, idCard);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The agreement is accepted first and only then is login called; the first login meets the
     * real-name dialog. The second login, after a logout without pop-up, must finish with age 36
     * and no new dialog, since the account is already verified.
     */
    @Test
    public void adultLoginCompletesAndAVerifiedAdultMeetsNoDialog() throws Exception {
        int mark = mark();
        Sdk.getInstance().acceptAgreement(activity, false);
        unity(mark, "acceptAgreementComplete");
        Sdk.getInstance().login(activity);
        submit(awaitDialog(RealAuthDialog.class), "张三", RealNameGate.ADULT_ID);
        JSONObject user = unity(mark, "loginComplete");
        assertEquals(36, user.getInt("age"));
        assertTrue(user.getBoolean("realAuth"));

        // The equality at the end compares against this count to prove the second login showed no
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Sdk.getInstance().logoutWithoutPop(activity);
        mark = mark();
        Sdk.getInstance().login(activity);
        assertEquals(36, unity(mark, "loginComplete").getInt("age"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The game takes over this user's account by its inherit id. */
    private void inherit(UserInfo user) throws Exception {
        // Looks up the account's inherit_id on the backend by token and stores it in the Sdk field
        // that accountInherit reads.
        Sdk.getInstance().mInheritId = AccountRoutes.userByToken(backend.server, user.getToken()).getString("inherit_id");
        Sdk.getInstance().accountInherit(activity);
    }

    /**
     * A verified user goes straight to loginComplete with no new dialog; a user without a real
     * name first meets RealAuthDialog and, once it is filled, also reports realAuth and age 36.
     */
    @Test
    public void inheritedAdultsPassTheGateWithTheirAge() throws Exception {
        at("2026-12-16T15:00");
        int mark = mark();
        int dialogs = ShadowDialog.getShownDialogs().size();
        inherit(user("inherit-verified", RealNameGate.ADULT_ID));
        JSONObject verified = unity(mark, "loginComplete");
        assertTrue(verified.getBoolean("realAuth"));
        assertEquals(36, verified.getInt("age"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        mark = mark();
        inherit(user("inherit-no-real-name", null));
        submit(awaitDialog(RealAuthDialog.class), "张三", RealNameGate.ADULT_ID);
        JSONObject named = unity(mark, "loginComplete");
        assertTrue(named.getBoolean("realAuth"));
        assertEquals(36, named.getInt("age"));
    }

    /**
     * At 20:10 on the set day the minor is outside the allowed window, so the inherited login
     * stops at PlayEndDialog and loginComplete is never sent.
     */
    @Test
    public void inheritedMinorOutsideTheWindowMeetsThePlayEndDialog() throws Exception {
        at("2026-12-16T20:10");
        int mark = mark();
        inherit(user("inherit-minor", MINOR_ID));
        awaitDialog(PlayEndDialog.class);
        assertFalse(UnityPlayer.getSentMessages().stream().skip(mark).anyMatch(m -> m[1].equals("loginComplete")));
    }

    /**
     * A one-character name and an ID with a letter are each refused with a toast and no request;
     * logout reports only exit; a correct submission then marks the account verified on the
     * backend, runs exactly one play-time check and sets the user's age to 36.
     */
    @Test
    public void realNameDialogRefusesBadInputThenSubmitsAndChecksPlayTime() throws Exception {
        at("2026-12-16T15:00");
        UserInfo user = user("no-real-name", null);
        new AntiAddictionManager().antiAddiction(user, callback);
        Dialog dialog = awaitDialog(RealAuthDialog.class);

        submit(dialog, "张", RealNameGate.ADULT_ID);
        assertEquals("姓名至少两个字", ShadowToast.getTextOfLatestToast());
        // A letter among the first 17 characters
        submit(dialog, "张三", "11010519900A070025");
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
        // Both refusals happen on the client: the backend has logged no /user/realAuth request.
        assertEquals(0, backend.server.requests("/user/realAuth").size());

        dialog.findViewById(R.id.game_sdk_auth_logout).performClick();
        assertEquals(List.of("exit"), events);

        submit(dialog, "张三", RealNameGate.ADULT_ID);
        await(() -> events.contains("complete"));
        assertFalse(dialog.isShowing());
        // is_real_auth is read from the backend's own account record, not from the client's
        // UserInfo.
        assertEquals(1, AccountRoutes.userByToken(backend.server, user.getToken()).getInt("is_real_auth"));
        assertEquals(1, backend.server.requests("/user/antiAddiction/check").size());
        assertEquals(36, user.getAge());
    }

    /**
     * Back does not close the play-end dialog; switching account logs out, and the new login of
     * the same minor ends at another blocking dialog whose confirm exits the game.
     */
    @Test
    public void minorOutsideTheWindowMayOnlySwitchAccountOrExit() throws Exception {
        at("2026-12-16T20:10");
        int mark = mark();
        Sdk.getInstance().acceptAgreement(activity, false);
        unity(mark, "acceptAgreementComplete");
        Sdk.getInstance().login(activity);
        submit(awaitDialog(RealAuthDialog.class), "李四", MINOR_ID);
        // Wednesday: a minor may not play.
        Dialog dialog = awaitDialog(PlayEndDialog.class);
        // onBackPressed is called directly; the dialog must still be showing afterwards, so Back
        // cannot skip the block.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tap_sdk_anti_addiction_switch_account).performClick();
        unity(mark, "logoutComplete");
        assertFalse(dialog.isShowing());
        // The new login is the same minor's.
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tap_sdk_anti_addiction_confirm).performClick();
        unity(mark, "exitSuccess");
        // Neither the first login nor the one after the switch sent loginComplete.
        assertFalse(UnityPlayer.getSentMessages().stream().skip(mark).anyMatch(m -> m[1].equals("loginComplete")));
    }

    /**
     * With no active network the manager sends no check; restoring the network info and calling
     * onAvailable on each registered NetworkCallback lets the held check run exactly once.
     */
    @Test
    public void offlineCheckWaitsForTheNetwork() throws Exception {
        at("2026-12-16T20:10");
        UserInfo minor = user("minor-offline", MINOR_ID);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be put back later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new AntiAddictionManager().antiAddiction(minor, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, backend.server.requests("/user/antiAddiction/check").size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A copy is walked so a callback that unregisters itself during onAvailable cannot change
        // the list mid-loop.
        for (ConnectivityManager.NetworkCallback network : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            network.onAvailable(connectivity.getActiveNetwork());
        }
        awaitDialog(PlayEndDialog.class);
        assertEquals(1, backend.server.requests("/user/antiAddiction/check").size());
        assertEquals(14, minor.getAge());
    }

    /**
     * The first answer carries only age, the second every field; the manager asks again and then
     * completes, so the check route is hit exactly twice. The await allows 15 seconds for the
     * repeat.
     */
    @Test
    public void aPlayTimeAnswerMissingAKeyIsAskedAgain() throws Exception {
        UserInfo adult = user("adult-retry", RealNameGate.ADULT_ID);
        AtomicInteger asked = new AtomicInteger();
        // incrementAndGet() returns 1 only on the first request, which gets the short answer.
        backend.server.route("/user/antiAddiction/check", request -> asked.incrementAndGet() == 1
                ? new JSONObject().put("age", 36)
                : new JSONObject().put("age", 36).put("sum", 0).put("num", 0).put("play_limit", 60).put("now", 15)
                        .put("is_real_auth", 1).put("user_id", 1).put("weekDay", 3).put("is_holiday", false));
        new AntiAddictionManager().antiAddiction(adult, callback);
        await(() -> events.contains("complete"), 15);
        assertEquals(2, asked.get());
    }

    /**
     * Inside the window login completes with no /user/antiAddiction/add yet. After the clock moves
     * to 21:00, waiting up to 70 seconds lets the first minute's report go out; its answer ends
     * play with PlayEndDialog, and that single report carries the minor's token.
     */
    @Test
    public void insideTheWindowLoginCompletesAndEachMinuteIsReported() throws Exception {
        at("2026-12-19T20:10");
        UserInfo minor = user("minor-saturday", MINOR_ID);
        new AntiAddictionManager().antiAddiction(minor, callback);
        await(() -> events.contains("complete"));
        assertEquals(0, backend.server.requests("/user/antiAddiction/add").size());

        // The minute's report is answered at 21:00, which ends the play.
        at("2026-12-19T21:00");
        await(() -> ShadowDialog.getLatestDialog() instanceof PlayEndDialog, 70);
        assertEquals(1, backend.server.requests("/user/antiAddiction/add").size());
        assertEquals(minor.getToken(), backend.server.requests("/user/antiAddiction/add").get(0).param("token"));
    }
}
