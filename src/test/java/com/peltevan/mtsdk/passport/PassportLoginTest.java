package com.peltevan.mtsdk.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SPUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPDialog;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.passport.ui.fragment.MTPAccountLoadingFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPAuthFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPLoginFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPNoAuthFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPRegisterFragment;
import com.peltevan.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import example.ExampleHarness;
import stub.PassportApi;
import stub.PlatformStandIn;

/** The passport's login jobs, from the example game's Login button to the stand-in. */
public class PassportLoginTest extends ExampleHarness {

    // ---- helpers (shared with PassportAccountTest) ----

    static View view(Activity a, String id) {
        // Idling first lets queued fragment transactions and posted work finish before the lookup.
        // A missing view fails the test with its resource name rather than a null pointer.
        idle();
        View v = a.getWindow().getDecorView().findViewById(ResUtil.getId(id));
        if (v == null) throw new AssertionError("no view " + id);
        return v;
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity a, String id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    static String shown(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /**
     * Sets the box to checked rather than toggling it, so a second call changes nothing.
     */
    static void check(Activity a, String id) {
        ((CheckBox) view(a, id)).setChecked(true);
    }

    /**
     * The top screen is whichever fragment currently fills the root layout container.
     */
    static Fragment top(MTPPassportRootAty box) {
        idle();
        return box.getSupportFragmentManager().findFragmentById(ResUtil.getId("mtp_passport_root_layout"));
    }

    static void waitForScreen(MTPPassportRootAty box, Class<? extends Fragment> screen) {
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(top(box)));
    }

    /**
     * Both conditions must hold: the error holder is visible and the tip matches the text exactly.
     */
    static void waitForError(Activity a, String text) {
        waitUntil("error " + text, () -> view(a, "ll_error_holder").getVisibility() == View.VISIBLE
                && shown(a, "tv_error_tips").equals(text));
    }

    /**
     * Resolves the resource name to an id through ResUtil, then reads the string from the
     * application.
     */
    static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(ResUtil.getString(name));
    }

    /** Waits for the SDK's message dialog with this text and presses its button. */
    static void confirmDialog(String text) {
        // The one-element array lets the lambda keep the dialog it matched. Only a showing
        // MTPDialog whose tv_content equals the text counts, so any other dialog is ignored.
        Dialog[] found = new Dialog[1];
        waitUntil("dialog " + text, () -> (found[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof MTPDialog && d.isShowing() && text.equals(
                        ((TextView) d.findViewById(ResUtil.getId("tv_content"))).getText().toString()))
                .findFirst().orElse(null)) != null);
        // Presses the dialog's confirm button, then idles so the screen reacts before the next
        // step.
        found[0].findViewById(ResUtil.getId("but_confirm")).performClick();
        idle();
    }

    /** None of these values has been written to the device log. */
    static void assertNotLogged(String... secrets) {
        // Checks every captured log item against every value and skips items whose message is
        // null.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertFalse(item.msg, item.msg != null && item.msg.contains(secret));
            }
        }
    }

    /**
     * Counts the game's callbacks that start with the prefix, such as onLoginSuccess or
     * onLoginFailure.
     */
    long count(String prefix) {
        return game.callbacks.stream().filter(c -> c.startsWith(prefix)).count();
    }

    /** Inits the game and presses Login: the passport box as first shown. */
    MTPPassportRootAty openBox() {
        initGame();
        game.login.performClick();
        return startedScreen(MTPPassportRootAty.class);
    }

    /** From the no-auth screen: account login with this password. */
    void loginWithPassword(MTPPassportRootAty box, String acc, String pwd) {
        // Expects the no-auth screen; but_pass_login leads to the account form.
        click(box, "but_pass_login");
        type(box, "et_account", acc);
        type(box, "et_pwd", pwd);
        click(box, "but_login");
    }

    // ---- jobs ----

    @Test
    public void firstLoginWithoutTheGuluAppOffersRegisterAccountOrGuest() {
        MTPPassportRootAty box = openBox();
        assertEquals(Defines.INTENT_ACTION_NO_AUTH, box.getIntent().getAction());
        assertTrue(top(box) instanceof MTPNoAuthFragment);
        click(box, "but_reg");
        assertTrue(top(box) instanceof MTPRegisterFragment);
        box.onBackPressed();
        assertTrue(top(box) instanceof MTPNoAuthFragment);
        click(box, "but_pass_login");
        assertTrue(top(box) instanceof MTPLoginFragment);
        // The list already held one entry before the choosing began, and moving between screens
        // adds none.
        assertEquals("nothing is reported while choosing", 1, game.callbacks.size());
    }

    @Test
    public void guestLoginCountsDownThenReportsTheToken() {
        MTPPassportRootAty box = openBox();
        click(box, "but_guest_login");
        waitForScreen(box, MTPAccountLoadingFragment.class);
        assertEquals(string("mtp_passport_account_loading_aty_current_guest_text"), shown(box, "tv_current_acc_val"));
        // The test waits until the countdown label ends in 1 and checks that no success has been
        // reported yet, so the report arrives only after the countdown.
        waitUntil("countdown", () -> shown(box, "tv_login_ing").endsWith("1"));
        assertEquals(0, count("onLoginSuccess"));
        waitForCallback("onLoginSuccess");

        PassportApi.Account guest = standIn.passport.accounts.values().iterator().next();
        assertTrue(guest.guest);
        assertEquals("onLoginSuccess token=" + guest.lk, game.callbacks.get(1));
        assertTrue(MTSDK.getInstance().isGuest(game));
        assertEquals(guest.uid, MTSDK.getInstance().getUid());
        assertTrue(box.isFinishing());
    }

    @Test
    public void accountLoginShowsHistoryAndTheServersMessage() {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false);
        // The account is also saved to SPUtil's history, so the dropdown can list it.
        SPUtil.getInstance().addAccount(RuntimeEnvironment.getApplication(), "player01");
        MTPPassportRootAty box = openBox();
        click(box, "but_pass_login");
        click(box, "iv_dropdown");
        assertEquals(View.VISIBLE, view(box, "lin_history").getVisibility());
        TextView saved = (TextView) ((android.view.ViewGroup) view(box, "lin_history")).getChildAt(0);
        assertEquals("player01", saved.getText().toString());
        saved.performClick();
        assertEquals("player01", shown(box, "et_account"));

        type(box, "et_pwd", "secret2");
        click(box, "but_login");
        waitForError(box, "wrong password");
        // play is refused by the screen itself, so the tip is read without waiting.
        type(box, "et_account", "play");
        click(box, "but_login");
        assertEquals(string("mtp_acc_input_wrong"), shown(box, "tv_error_tips"));

        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        click(box, "but_login");
        waitForCallback("onLoginSuccess");
        assertEquals("player01", shown(box, "tv_current_acc_val"));
        assertFalse(MTSDK.getInstance().isGuest(game));
        assertEquals(0, count("onLoginFailure"));
    }

    @Test
    public void theNextLoginUsesTheSavedAccountWithoutTheLoginScreen() {
        PassportApi.Account account = standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false);
        loginWithPassword(openBox(), "player01", "secret1");
        waitForCallback("onLoginSuccess");

        game.login.performClick();
        MTPPassportRootAty box = startedScreen(MTPPassportRootAty.class);
        // The second press opens the loading action instead of the login screen and serves a
        // second user/login. The hashed password, lk and bk are never logged.
        assertEquals(Defines.INTENT_ACTION_LOADING, box.getIntent().getAction());
        waitUntil("second login", () -> count("onLoginSuccess") == 2);
        assertEquals(2, standIn.served.stream().filter(s -> s.endsWith("user/login")).count());
        assertNotLogged(PlatformStandIn.md5("secret1"), account.lk, account.bk);
    }

    @Test
    public void aLoginScreenThatCannotStartIsTriedOnceMoreThenReportedAsAFailure() {
        initGame();
        ComponentName box = new ComponentName(game, MTPPassportRootAty.class);
        // With the activity removed from the package manager and activity checks on, starting the
        // box fails. The expected four toasts are the error and the failure, for both the first
        // try and the retry.
        shadowOf(game.getPackageManager()).removeActivity(box);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowToast.reset();
        game.login.performClick();
        waitForCallback("onLoginFailure");
        assertEquals("the error and the login failure, for the first try and the retry", 4, ShadowToast.shownToastCount());
        assertEquals(1, count("onLoginFailure"));
        assertEquals(0, count("onLoginSuccess"));
    }

    @Test
    public void anUnreachableServerKeepsTheSavedAccountAndReportsAFailure() {
        initGame();
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", "player01").putString("pwd", PlatformStandIn.md5("secret1")).putString("lt", "0").commit();
        standIn.stop();
        game.login.performClick();
        waitForCallback("onLoginFailure");
        assertEquals("player01", MtConfig.mtUserInfo.getAcc());
        assertEquals(PlatformStandIn.md5("secret1"), MtConfig.mtUserInfo.getPwd());
        assertEquals("0", MtConfig.mtUserInfo.getLt());
    }

    @Test
    public void changingAccountOnTheLoadingScreenThenClosingReportsFailure() {
        MTPPassportRootAty box = openBox();
        click(box, "but_guest_login");
        waitForScreen(box, MTPAccountLoadingFragment.class);
        click(box, "but_change_acc");
        assertTrue(top(box) instanceof MTPNoAuthFragment);
        // Changing the account clears the login key.
        assertEquals("", MtConfig.mtUserInfo.getLk());

        // A touch at (-500, -500) falls outside the box. Here it closes the box and reports
        // exactly one failure.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500f, -500f, 0));
        idle();
        assertTrue(box.isFinishing());
        assertEquals(1, count("onLoginFailure"));
        assertEquals(0, count("onLoginSuccess"));
    }

    @Test
    public void aTapOutsideThatLeavesTheBoxOpenDoesNotHideALaterClose() {
        MTPPassportRootAty box = openBox();
        click(box, "but_guest_login");
        waitForScreen(box, MTPAccountLoadingFragment.class);
        // On the loading screen, the same outside tap leaves the box open. A later close from the
        // register screen must still report its failure.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500f, -500f, 0));
        idle();
        assertFalse(box.isFinishing());
        click(box, "but_change_acc");
        click(box, "but_reg");
        click(box, "but_close");
        assertTrue(box.isFinishing());
        assertEquals(1, count("onLoginFailure"));
    }

    @Test
    public void leavingTheLoadingScreenStopsItsCountdown() {
        MTPPassportRootAty box = openBox();
        click(box, "but_guest_login");
        waitForScreen(box, MTPAccountLoadingFragment.class);
        // The box is finished and destroyed during the countdown. After 4.5 s of wall time, no
        // success may have been reported.
        box.finish();
        screens.get(screens.size() - 1).pause().stop().destroy();
        long end = System.currentTimeMillis() + 4500;
        waitUntil("the countdown's time", () -> System.currentTimeMillis() > end);
        assertEquals(0, count("onLoginSuccess"));
    }

    @Test
    public void logoutThroughYeSdkClearsTheLoginAndHidesTheFloat() {
        initGame();
        loginAsGuest();
        // Logging out clears lk and lt, drops the guest state and hides the floating window.
        game.logout.performClick();
        idle();
        assertEquals(1, count("onLogoutSuccess"));
        assertEquals("", MtConfig.mtUserInfo.getLk());
        assertEquals("", MtConfig.mtUserInfo.getLt());
        assertFalse(MTSDK.getInstance().isGuest(game));
        assertFalse(MtCore.instance().getIsFloatingShowing());
    }

    @Test
    public void theGuluAppsReplyLogsInAndIsNotReportedAsACancel() throws Exception {
        // With this package installed, the box opens on the auth screen, and but_app_login sends a
        // request to that app.
        PackageInfo gulu = new PackageInfo();
        gulu.packageName = "cn.peltevan.gacha";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gulu);
        PassportApi.Account account = standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false);
        MTPPassportRootAty box = openBox();
        assertTrue(top(box) instanceof MTPAuthFragment);
        click(box, "but_app_login");

        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals("cn.peltevan.gacha", sent.getPackage());
        JSONObject request = new JSONObject(new String(Base64.decode(sent.getData().toString().substring("gulugulu://".length()), Base64.DEFAULT)));
        assertEquals("auth", request.getString("action"));
        // The game's activity is paused, as if the other app were in front.
        controller.pause();

        String token = standIn.passport.loginToken(account, Utils.getDeviceId(game));
        // The reply echoes the requestID and carries the token under data. It is encoded into a
        // URI using the APP_ID scheme and opened as a new passport activity.
        JSONObject reply = new JSONObject().put("requestID", request.getString("requestID")).put("data", token);
        Intent back = new Intent(game, MTPPassportRootAty.class)
                .setData(Uri.parse(APP_ID + "://" + Base64.encodeToString(reply.toString().getBytes(), Base64.NO_WRAP)));
        screens.add(Robolectric.buildActivity(MTPPassportRootAty.class, back).setup());
        waitForCallback("onLoginSuccess");
        controller.resume();
        idle();
        assertEquals(0, count("onLoginFailure"));
        // Neither the token, nor its form with JSON-escaped slashes, nor lk appears in the log.
        assertNotLogged(token, token.replace("/", "\\/"), account.lk);

        game.login.performClick();
        startedScreen(MTPPassportRootAty.class);
        waitUntil("login by the kept token", () -> count("onLoginSuccess") == 2);
        assertTrue(standIn.served.contains("GET passport/user/check_token"));
    }
}
