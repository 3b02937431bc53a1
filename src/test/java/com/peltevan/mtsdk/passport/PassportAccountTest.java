package com.peltevan.mtsdk.passport;

import static com.peltevan.mtsdk.passport.PassportLoginTest.check;
import static com.peltevan.mtsdk.passport.PassportLoginTest.confirmDialog;
import static com.peltevan.mtsdk.passport.PassportLoginTest.shown;
import static com.peltevan.mtsdk.passport.PassportLoginTest.string;
import static com.peltevan.mtsdk.passport.PassportLoginTest.top;
import static com.peltevan.mtsdk.passport.PassportLoginTest.type;
import static com.peltevan.mtsdk.passport.PassportLoginTest.view;
import static com.peltevan.mtsdk.passport.PassportLoginTest.waitForError;
import static com.peltevan.mtsdk.passport.PassportLoginTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.passport.ui.fragment.MTPActiationFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPBindAccountFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPFindPasswordByMailFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPFindPasswordChooseWayFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPLoginFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPNoAuthFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPPhoneRegSetPasswordFragment;

import org.junit.Test;

import java.lang.reflect.Field;

import example.ExampleHarness;
import stub.PassportApi;
import stub.PlatformStandIn;

/** Registration, activation, account recovery and the guest's upgrade, from the game's Login or Pay. */
public class PassportAccountTest extends ExampleHarness {

    /**
     * Initialises the game, presses its Login button and returns the passport activity that the
     * press started.
     */
    private MTPPassportRootAty openBox() {
        initGame();
        game.login.performClick();
        return startedScreen(MTPPassportRootAty.class);
    }

    private long sent(String path) {
        return standIn.served.stream().filter(s -> s.endsWith(path)).count();
    }

    /** Waits for the code and for the screen's countdown, which shows the SDK got the answer. */
    private void codeSent(MTPPassportRootAty box, String purpose, String target) {
        // The count-down label is compared as a prefix, so any text that follows it on the button
        // does not matter.
        String countDown = box.getString(ResUtil.getString(box, "mtp_user_center_form_send_code_count_down"));
        waitUntil("sms code", () -> standIn.lastCode(purpose, target) != null && ((TextView) box.findViewById(
                ResUtil.getId(box, "but_send_code"))).getText().toString().startsWith(countDown));
    }

    /**
     * Reads the error tip right after the click, without waiting, so it fits only the checks the
     * screen makes before any request. Errors returned by the server need waitForError.
     */
    private void failsWith(MTPPassportRootAty box, String button, String error) {
        click(box, button);
        assertEquals(string(error), shown(box, "tv_error_tips"));
    }

    @Test
    public void registerByUserNameLogsInAtOnce() {
        MTPPassportRootAty box = openBox();
        click(box, "but_reg");
        click(box, "tb_user_name_reg");
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        check(box, "cb_protocol");
        click(box, "but_reg");
        waitForCallback("onLoginSuccess");
        assertEquals(PlatformStandIn.md5("secret1"), standIn.passport.accounts.get("player01").pwd);
        assertFalse(MTSDK.getInstance().isGuest(game));
    }

    /**
     * On the phone form, but_next both registers and logs in, so the single onLoginSuccess covers
     * both steps.
     */
    @Test
    public void registerByPhoneWithTheSmsCodeLogsInAtOnce() {
        MTPPassportRootAty box = openBox();
        click(box, "but_reg");
        type(box, "et_phone_num", "13800138000");
        click(box, "but_send_code");
        codeSent(box, "phone_reg", "13800138000");
        type(box, "et_valid_code", standIn.lastCode("phone_reg", "13800138000"));
        type(box, "et_pwd", "secret1");
        check(box, "cb_protocol");
        click(box, "but_next");
        waitForCallback("onLoginSuccess");
        assertEquals("13800138000", standIn.passport.accounts.get("13800138000").phone);
    }

    @Test
    public void wrongRegistrationInputShowsTheRuleAndSendsNothing() {
        // player01 exists beforehand, so the last username attempt passes every local rule and is
        // refused only by the server.
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false);
        MTPPassportRootAty box = openBox();
        click(box, "but_reg");
        type(box, "et_phone_num", "13800138000");
        type(box, "et_valid_code", "000000");
        type(box, "et_pwd", "secret1");
        // Phone and code are already filled, yet the unchecked protocol box is the first rule
        // reported.
        failsWith(box, "but_next", "tips_check_protocol");
        check(box, "cb_protocol");
        // A five-digit code is refused by the screen itself.
        type(box, "et_valid_code", "12345");
        failsWith(box, "but_next", "mtp_register_phone_errTxt_rule1");
        // This number is refused before any code is sent, with a message of its own.
        type(box, "et_phone_num", "2380013800");
        failsWith(box, "but_send_code", "mpt_register_phone_wrong");
        type(box, "et_phone_num", "13800138000");
        click(box, "but_send_code");
        codeSent(box, "phone_reg", "13800138000");
        String wrong = standIn.lastCode("phone_reg", "13800138000").equals("000000") ? "111111" : "000000";
        type(box, "et_valid_code", wrong);
        click(box, "but_next");
        waitForError(box, "wrong verification code");
        // The wrong code was refused before any user/phone_reg request was served.
        assertEquals(0, sent("user/phone_reg"));

        // The protocol rule is reported again on the username tab, so the box has to be checked
        // here too.
        click(box, "tb_user_name_reg");
        failsWith(box, "but_reg", "tips_check_protocol");
        check(box, "cb_protocol");
        // With the account field empty, that is the first message shown.
        failsWith(box, "but_reg", "mpt_name_reg_acc_uninput_err_sign");
        // play1 and then 1player are each refused, each with a different account message.
        type(box, "et_account", "play1");
        type(box, "et_pwd", "secret1");
        failsWith(box, "but_reg", "mpt_name_reg_acc_role_err_sign");
        type(box, "et_account", "1player");
        failsWith(box, "but_reg", "mtp_name_reg_acc_err_start_eng");
        type(box, "et_account", "player02");
        // An all-digit password and a three-letter password each get their own message.
        type(box, "et_pwd", "123456");
        failsWith(box, "but_reg", "mtp_pwd_role_cant_all_num");
        type(box, "et_pwd", "abc");
        failsWith(box, "but_reg", "mpt_pwd_role_err_sign");
        // None of the local refusals above reached user/username_reg.
        assertEquals(0, sent("user/username_reg"));
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        click(box, "but_reg");
        waitForError(box, "account already exists");
        // The server's refusal produces neither onLoginSuccess nor onLoginFailure.
        assertEquals(0, game.callbacks.stream().filter(c -> c.startsWith("onLogin")).count());
    }

    @Test
    public void activationAfterABackPressReportsSuccessOnly() {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false).needActivation = true;
        MTPPassportRootAty box = openBox();
        click(box, "but_pass_login");
        // A back press from the login screen first returns to the no-auth screen, before the real
        // attempt is made.
        box.onBackPressed();
        assertTrue(top(box) instanceof MTPNoAuthFragment);
        click(box, "but_pass_login");
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        click(box, "but_login");
        waitForScreen(box, MTPActiationFragment.class);
        // Nothing is typed yet, so the activation button is disabled.
        assertFalse(view(box, "but_activation").isEnabled());

        type(box, "et_activate_input", "999999".equals(standIn.lastCode("activation", "player01")) ? "111111" : "999999");
        click(box, "but_activation");
        waitForError(box, "wrong activation code");
        // After the first wrong code, the need-activation layout is shown and a picture loads. The
        // button stays disabled while the picture field is empty.
        assertEquals(View.VISIBLE, view(box, "layout_need_activation").getVisibility());
        waitUntil("picture", () -> ((ImageView) view(box, "mImg_activation_pic")).getDrawable() != null);
        assertFalse(view(box, "but_activation").isEnabled());

        // a wrong code with the right picture: refused, no new picture, the screen is free again
        type(box, "et_activate_input", "999999".equals(standIn.lastCode("activation", "player01")) ? "111111" : "999999");
        type(box, "et_activation_code", standIn.lastCode("activation_picture", "player01"));
        click(box, "but_activation");
        // A request count of 2 means both activation attempts were served. The closed progress
        // dialog shows that the screen accepts input again.
        waitUntil("the refusal", () -> sent("user/activation") == 2 && !box.getHugDialogObj().isShowing());

        type(box, "et_activate_input", standIn.lastCode("activation", "player01"));
        type(box, "et_activation_code", standIn.lastCode("activation_picture", "player01"));
        click(box, "but_activation");
        waitForCallback("onLoginSuccess");
        // Runs any late main-thread work, so a stray onLoginFailure would be counted by the
        // assertion below.
        idle();
        assertFalse(standIn.passport.accounts.get("player01").needActivation);
        assertEquals(0, game.callbacks.stream().filter(c -> c.startsWith("onLoginFailure")).count());
    }

    @Test
    public void activationWithTheNetworkDownShowsTheFailureAndFreesTheScreen() {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false).needActivation = true;
        MTPPassportRootAty box = openBox();
        click(box, "but_pass_login");
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        click(box, "but_login");
        waitForScreen(box, MTPActiationFragment.class);
        standIn.stop();
        type(box, "et_activate_input", "123456");
        click(box, "but_activation");
        confirmDialog(string("tips_network_connection_failure"));
        assertFalse(box.getHugDialogObj().isShowing());
    }

    @Test
    public void aPhoneRegisteredMeanwhileIsRefusedAndNotLoggedIn() {
        MTPPassportRootAty box = openBox();
        click(box, "but_reg");
        type(box, "et_phone_num", "13800138000");
        click(box, "but_send_code");
        codeSent(box, "phone_reg", "13800138000");
        standIn.passport.addAccount("13800138000", PlatformStandIn.md5("other1"), false);
        type(box, "et_valid_code", standIn.lastCode("phone_reg", "13800138000"));
        type(box, "et_pwd", "secret1");
        check(box, "cb_protocol");
        click(box, "but_next");
        waitForError(box, "phone number already registered");
        assertFalse(box.getHugDialogObj().isShowing());
        // No login request follows the refusal.
        assertEquals(0, sent("user/login"));
    }

    @Test
    public void leavingTheAppToReadTheSmsKeepsThePhoneRegistration() {
        MTPPassportRootAty box = openBox();
        click(box, "but_reg");
        type(box, "et_phone_num", "13800138000");
        click(box, "but_send_code");
        codeSent(box, "phone_reg", "13800138000");
        // Takes the last started activity through pause, stop, restart and resume, as when the
        // user leaves to read an SMS. The typed number must survive, and the code must still be
        // accepted.
        screens.get(screens.size() - 1).pause().stop().restart().resume();
        assertEquals("13800138000", shown(box, "et_phone_num"));
        type(box, "et_valid_code", standIn.lastCode("phone_reg", "13800138000"));
        type(box, "et_pwd", "secret1");
        check(box, "cb_protocol");
        click(box, "but_next");
        waitForCallback("onLoginSuccess");
    }

    @Test
    public void forgottenPasswordByPhoneSetsANewPassword() {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false).phone = "13800138000";
        MTPPassportRootAty box = openBox();
        click(box, "but_pass_login");
        click(box, "tv_forget_pwd");
        type(box, "et_account", "player01");
        click(box, "but_next");
        waitForScreen(box, MTPFindPasswordChooseWayFragment.class);
        // The choose-way screen shows the account's phone masked as 138****8000, and the phone
        // field carries the same masked text.
        waitUntil("phone shown", () -> shown(box, "tv_find_by_phone").endsWith("138****8000"));
        click(box, "ll_find_by_phone");
        assertEquals("138****8000", shown(box, "et_phone_num"));
        click(box, "but_send_code");
        // The code is recorded for the account name under find_pwd, not for the phone number.
        codeSent(box, "find_pwd", "player01");
        type(box, "et_valid_code", standIn.lastCode("find_pwd", "player01"));
        click(box, "but_next");
        waitForScreen(box, MTPPhoneRegSetPasswordFragment.class);
        type(box, "et_pwd", "newpass1");
        type(box, "et_pwd_retype", "newpass1");
        click(box, "but_reg");
        confirmDialog(string("tips_content_reset_password_success"));
        assertTrue(top(box) instanceof MTPLoginFragment);

        // After the reset, the old password is refused and the new one logs in.
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        click(box, "but_login");
        waitForError(box, "wrong password");
        type(box, "et_pwd", "newpass1");
        click(box, "but_login");
        waitForCallback("onLoginSuccess");
    }

    @Test
    public void forgottenPasswordByMailShowsTheSentMailDialog() {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false).mail = "player@example.com";
        MTPPassportRootAty box = openBox();
        click(box, "but_pass_login");
        click(box, "tv_forget_pwd");
        // An unknown account is refused by the server before the choose-way screen appears.
        type(box, "et_account", "nobody01");
        click(box, "but_next");
        waitForError(box, "account does not exist");
        type(box, "et_account", "player01");
        click(box, "but_next");
        waitForScreen(box, MTPFindPasswordChooseWayFragment.class);
        waitUntil("mail shown", () -> shown(box, "tv_find_by_mail").endsWith("p***@example.com"));
        // The account has no phone, so choosing phone only shows a dialog, after which mail is
        // chosen.
        click(box, "ll_find_by_phone");
        confirmDialog(string("tips_content_no_bind_phone_try_other_way"));
        click(box, "ll_find_by_mail");
        assertTrue(top(box) instanceof MTPFindPasswordByMailFragment);
        click(box, "but_send_mail");
        confirmDialog(string("tips_dialog_content_has_send_mail"));
        assertNotNull(standIn.lastCode("find_pwd_mail", "player@example.com"));
        assertTrue(top(box) instanceof MTPLoginFragment);
    }

    @Test
    public void aGuestAskedToUpgradeAtPayRegistersANewBoundAccount() {
        initGame();
        loginAsGuest();
        game.pay.performClick();
        MTPPassportRootAty box = startedScreen(MTPPassportRootAty.class);
        click(box, "but_confirm");
        assertEquals(View.VISIBLE, view(box, "rl_exist_acc_bind").getVisibility());
        click(box, "tb_user_name_reg");
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        check(box, "cb_protocol");
        click(box, "but_reg");
        confirmDialog(string("tips_content_bind_account_success"));

        assertTrue(standIn.passport.accounts.values().stream().noneMatch(a -> a.guest));
        assertFalse(MTSDK.getInstance().isGuest(game));
        assertEquals("player01", com.peltevan.mtsdk.model.MtConfig.mtUserInfo.getAcc());
        assertTrue(box.isFinishing());
        assertTrue(game.callbacks.contains("onLogoutSuccess"));
    }

    @Test
    public void theFloatingWindowsBindActionBindsAnExistingAccount() throws Exception {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false);
        initGame();
        loginAsGuest();
        // The floating window is reached through MtCore's private _floatButton field, and its
        // ivButUser view is clicked. Confirming the upgrade dialog then opens the passport box.
        Field floatField = MtCore.class.getDeclaredField("_floatButton");
        floatField.setAccessible(true);
        Object floating = floatField.get(MtCore.instance());
        Field user = floating.getClass().getDeclaredField("ivButUser");
        user.setAccessible(true);
        ((View) user.get(floating)).performClick();
        confirmDialog(string("tips_dialog_account_upgrade"));
        MTPPassportRootAty box = startedScreen(MTPPassportRootAty.class);
        click(box, "tv_bind_exist_account");
        assertTrue(top(box) instanceof MTPBindAccountFragment);
        type(box, "et_account", "player01");
        // A wrong password is refused first, and the bind is then retried with the right one.
        type(box, "et_pwd", "secret2");
        click(box, "but_bind");
        waitForError(box, "wrong password");
        type(box, "et_pwd", "secret1");
        click(box, "but_bind");
        confirmDialog(string("tips_content_bind_account_success"));

        PassportApi.Account bound = standIn.passport.accounts.get("player01");
        assertTrue(standIn.passport.accounts.values().stream().noneMatch(a -> a.guest));
        assertFalse(MTSDK.getInstance().isGuest(game));
        // The SDK's current account is the one that was bound, and no guest account remains.
        assertEquals(bound.acc, com.peltevan.mtsdk.model.MtConfig.mtUserInfo.getAcc());
    }

    @Test
    public void aBindAnsweredAfterTheBoxIsGoneIsLeftAlone() {
        standIn.passport.addAccount("player01", PlatformStandIn.md5("secret1"), false);
        initGame();
        loginAsGuest();
        game.pay.performClick();
        MTPPassportRootAty box = startedScreen(MTPPassportRootAty.class);
        click(box, "but_confirm");
        click(box, "tv_bind_exist_account");
        type(box, "et_account", "player01");
        type(box, "et_pwd", "secret1");
        synchronized (standIn) { // the stand-in answers once the box is gone
            click(box, "but_bind");
            box.finish();
            screens.get(screens.size() - 1).pause().stop().destroy();
        }
        waitUntil("the bind", () -> {
            synchronized (standIn) {
                return standIn.passport.accounts.values().stream().noneMatch(a -> a.guest);
            }
        });
        // A further 500 ms of waiting keeps the test running while the client handles the late
        // reply. The test passes only if nothing fails in that time.
        long end = System.currentTimeMillis() + 500;
        waitUntil("the answer", () -> System.currentTimeMillis() > end);
    }
}
