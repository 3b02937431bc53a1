/*
 * Walks the user centre's pages as a player does. It opens the centre from the floating window's
 * button, taps rows and buttons inside whichever fragment is on top, and types into forms. It then
 * checks the error line, dialogs, the result page and what `standIn` stored for the account. Every
 * lookup goes through `v`, which idles first and searches only the top fragment's view, and `page`
 * waits for a given fragment to be on top and resumed. Form tests follow one order: an invalid
 * input and its message, then the next input, ending with a valid submit and the result page.
 */
package com.peltevan.mtsdk.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.member.ui.fragment.*;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPDialog;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


import example.ExampleHarness;
import stub.PassportApi.Account;
import stub.PlatformStandIn;

/** The user centre's pages, reached as a player reaches them, against the stand-in. */
public class UserCenterTest extends ExampleHarness {
    /**
     * Set by openUserCenter, by the nickname test and by the protocol test before any helper runs;
     * `top`, `v` and `str` all read it.
     */
    private MTPUsercenterRootAty center;

    // ---- helpers -------------------------------------------------------------------------------

    /** The floating window's user-centre button, and the main page once it has asked the stand-in. */
    private void openUserCenter() throws Exception {
        // The request count is taken before the tap, so only requests made after this opening are
        // searched; a check_phone from an earlier opening cannot satisfy the wait.
        int served = standIn.served.size();
        ((View) field(field(MtCore.instance(), "_floatButton"), "ivButUser")).performClick(); // FloatingWindow.clickUser
        center = startedScreen(MTPUsercenterRootAty.class);
        page(MTPMainFragment.class);
        waitUntil("the phone check", () -> standIn.served.subList(served, standIn.served.size()).stream()
                .anyMatch(s -> s.endsWith("check_phone")));
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass throws
     * NoSuchFieldException. openUserCenter chains two calls to reach the floating window's user
     * button.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The page is whatever fragment sits in the root layout container. Before one is added this
     * returns null, and `page` copes with that because isInstance(null) is false.
     */
    private Fragment top() {
        return center.getSupportFragmentManager().findFragmentById(ResUtil.getId(center, "mtp_usercenter_root_layout"));
    }

    /** Waits until the page on top is of this class and resumed. */
    private void page(Class<? extends Fragment> type) {
        // Requiring resumed as well as the class keeps taps from reaching a page that is on top
        // but still mid-transition.
        waitUntil(type.getSimpleName(), () -> type.isInstance(top()) && top().isResumed());
    }

    /**
     * Idling first lets posted work and answers finish before the lookup. Ids outside the top
     * fragment's view give null.
     */
    private View v(String id) {
        idle();
        return top().getView().findViewById(ResUtil.getId(center, id));
    }

    /**
     * Idling after the click lets whatever the click posted run before the caller checks anything.
     */
    private void tap(String id) {
        v(id).performClick();
        idle();
    }

    /**
     * No idle here; the next call to `v` idles before it reads.
     */
    private void type(String id, String text) {
        ((EditText) v(id)).setText(text);
    }

    private String text(String id) {
        return ((TextView) v(id)).getText().toString();
    }

    private String str(String name) {
        return center.getString(ResUtil.getString(center, name));
    }

    /** Taps the button and waits until the form's error line reads the expected text. */
    private void expectError(String button, String expected) {
        tap(button);
        waitUntil("error " + expected, () -> text("tv_error_tips").equals(expected) && v("ll_error_holder").isShown());
        ((TextView) v("tv_error_tips")).setText("");
    }

    /**
     * Counts the views in the title area; notifyThenMain expects exactly one.
     */
    private int titles() {
        return ((ViewGroup) v("rl_title_center")).getChildCount();
    }

    /** After a tap on the button: the answer came, the button is usable again and the dialog says what went wrong. */
    private void formBack(String button, String dialogText) {
        // Three things must hold together: the button is enabled again, the waiting dialog from
        // getHugDialogObj is closed, and an MTPDialog shows this text.
        waitUntil("the form back", () -> v(button).isEnabled() && !center.getHugDialogObj().isShowing()
                && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MTPDialog && d.isShowing()
                && ((TextView) d.findViewById(ResUtil.getId(center, "tv_content"))).getText().toString().equals(dialogText)));
    }

    /** The result page: its text, a single title, then OK back to the main page. */
    private void notifyThenMain(String result) {
        page(MTPNotifyFragment.class);
        assertEquals(result, text("tv_operate_result"));
        // Pausing and resuming the last started screen must leave one title, not add a second one.
        screens.get(screens.size() - 1).pause().resume();
        assertEquals("one title after a resume", 1, titles());
        tap("but_ok");
        page(MTPMainFragment.class);
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void mainPageShowsTheAccountOpensItsRowsAndLogsOut() throws Exception {
        initGame();
        // The lambda fills the account before login. Masks keep 3 digits at each end with 5 stars,
        // 13812345678 → 138*****678. Mail keeps the first and last letter of the local part with
        // four stars however long it is: alice → a****e, and later erin → e****n.
        loginAs("alice01", "secret1", a -> { a.phone = "13812345678"; a.mail = "alice@example.com"; });
        openUserCenter();
        waitUntil("masked phone", () -> text("tv_bind_phone").equals("138*****678"));
        assertEquals("alice01", text("tv_gulu_nickname"));
        assertEquals(str("mtp_user_center_basic_info_user_account") + "alice01", text("tv_account"));
        assertEquals("a****e@example.com", text("tv_bind_mail"));
        assertEquals(str("mtp_user_center_link_unbind"), text("tv_phone_bind"));
        assertEquals(str("mtp_user_center_link_unbind"), text("tv_mail_bind"));
        assertEquals(str("mtp_realname_unrealname"), text("mRealNameNamed"));
        assertTrue(v("lin_charge_area").isShown());

        // Each row id is paired with the simple name of the fragment it should open; comparing
        // names avoids needing each class here. but_back must return to the main page before the
        // next row.
        String[][] rows = {{"ll_user_personal_info", "MTPPersonInfoFragment"}, {"ll_user_change_pwd", "MTPResetPwdFragment"},
                {"ll_user_security_phone", "MTPUnBindPhoneFragment"}, {"ll_user_security_mail", "MTPUnBindMailFragment"},
                {"ll_realname_confirm", "RealNameFillFragmentView"}};
        for (String[] row : rows) {
            tap(row[0]);
            waitUntil(row[1], () -> top().getClass().getSimpleName().equals(row[1]) && top().isResumed());
            tap("but_back");
            page(MTPMainFragment.class);
        }
        // Logout from the centre reports to the game, finishes the screen and clears isLogin.
        tap("but_logout");
        waitForCallback("onLogoutSuccess");
        assertTrue(center.isFinishing());
        assertFalse(MtConfig.isLogin);
    }

    @Test
    public void personalInfoShowsWhatTheLoginAnswerGave() throws Exception {
        initGame();
        // Gender "2" shows the default female string, and the nickname appears both on the main
        // page and on the info page.
        loginAs("bob0001", "secret1", a -> { a.gender = "2"; a.sign = "Hello there"; a.nickname = "Bobby"; });
        openUserCenter();
        assertEquals("Bobby", text("tv_gulu_nickname"));
        tap("ll_user_personal_info");
        page(MTPPersonInfoFragment.class);
        assertEquals("bob0001", text("tv_user_account"));
        assertEquals(str("mtp_user_center_person_info_default_sex_female"), text("tv_user_sex"));
        assertEquals("Bobby", text("tv_user_nick_name"));
        assertEquals("Hello there", text("tv_user_signature"));
    }

    @Test
    public void bindThenUnbindAPhoneWithSmsCodes() throws Exception {
        initGame();
        Account account = loginAs("carol01", "secret1");
        openUserCenter();
        assertEquals(str("mtp_user_center_link_bind"), text("tv_phone_bind"));
        tap("ll_user_security_phone");
        page(MTPBindPhoneFragment.class);
        assertEquals("carol01", text("tv_user_account"));
        // Checks run in order: empty number, then "23812345678", which is refused although it has
        // 11 digits, then a valid number that gets a code.
        expectError("but_send_code", str("mpt_phone_uninput_err_sign"));
        type("et_phone_num", "23812345678");
        expectError("but_send_code", str("mpt_register_phone_wrong"));
        type("et_phone_num", "13900001111");
        tap("but_send_code");
        // The code is read from `standIn` only after it exists, and the send button's label must
        // show the countdown prefix.
        waitUntil("the code", () -> standIn.lastCode("bind_phone", "13900001111") != null);
        waitUntil("countdown", () -> text("but_send_code").startsWith(str("mtp_user_center_form_send_code_count_down")));
        String code = standIn.lastCode("bind_phone", "13900001111");
        expectError("but_submit", str("mtp_register_phone_reg_et_valid_code_empty"));
        type("et_valid_code", "12a");
        expectError("but_submit", str("mtp_register_phone_errTxt_rule1"));
        // The wrong code is whichever of 000000 and 111111 differs from the real one, so it can
        // never match by chance.
        type("et_valid_code", code.equals("000000") ? "111111" : "000000");
        expectError("but_submit", str("mtp_user_center_form_errTxt_rule6"));
        // A refused submit does not end the countdown; the send button stays disabled.
        assertFalse("the countdown keeps the send button", v("but_send_code").isEnabled());
        type("et_valid_code", code);
        tap("but_submit");
        page(MTPNotifyFragment.class);
        // MtConfig keeps the full number while the main page shows only its mask.
        assertEquals("the number bound is kept, not its mask", "13900001111", MtConfig.mtUserInfo.getPhone());
        notifyThenMain(str("mtp_user_center_notify_bind_phone_success"));
        assertEquals("13900001111", account.phone);
        waitUntil("masked phone", () -> text("tv_bind_phone").equals("139*****111"));

        // The unbind page shows the masked bound number and sends its code to that number without
        // any typing.
        tap("ll_user_security_phone");
        page(MTPUnBindPhoneFragment.class);
        assertEquals("139*****111", text("tv_old_bind_phone"));
        tap("but_send_code");
        waitUntil("the unbind code", () -> standIn.lastCode("unbind_phone", "13900001111") != null);
        waitUntil("countdown", () -> text("but_send_code").startsWith(str("mtp_user_center_form_send_code_count_down")));
        // Five digits draw a different message from the three-character "12a" on the bind page.
        type("et_valid_code", "12345");
        expectError("but_submit", str("mtp_phone_code_input_err_sign"));
        type("et_valid_code", standIn.lastCode("unbind_phone", "13900001111").equals("000000") ? "111111" : "000000");
        expectError("but_submit", str("mtp_user_center_form_errTxt_rule6"));
        assertFalse("the countdown keeps the send button", v("but_send_code").isEnabled());
        type("et_valid_code", standIn.lastCode("unbind_phone", "13900001111"));
        tap("but_submit");
        notifyThenMain(str("mtp_user_center_notify_unbind_phone_success"));
        // Unbinding leaves the account's phone as an empty string and turns the link back to bind.
        assertEquals("", account.phone);
        assertEquals(str("mtp_user_center_link_bind"), text("tv_phone_bind"));
    }

    @Test
    public void aPhoneBoundToAnotherAccountGetsTheServersRefusal() throws Exception {
        initGame();
        // Another account already holds 13900002222, so the refusal comes at the send-code stage
        // and the button is usable again afterwards.
        standIn.passport.addAccount("other01", "x", false).phone = "13900002222";
        loginAs("dave001", "secret1");
        openUserCenter();
        tap("ll_user_security_phone");
        page(MTPBindPhoneFragment.class);
        type("et_phone_num", "13900002222");
        expectError("but_send_code", str("mtp_user_center_form_errTxt_rule3"));
        assertTrue("the send button is usable again", v("but_send_code").isEnabled());
    }

    @Test
    public void bindThenUnbindAMail() throws Exception {
        initGame();
        Account account = loginAs("erin001", "secret1");
        standIn.passport.addAccount("other01", "x", false).mail = "taken@example.com";
        openUserCenter();
        tap("ll_user_security_mail");
        page(MTPBindMailFragment.class);
        expectError("but_submit", str("mpt_mail_uninput_err_sign"));
        type("et_bind_mail", "erin-at-example.com");
        expectError("but_submit", str("mpt_mail_uninput_role_err_sign"));
        type("et_bind_mail", "er@example.com");
        expectError("but_submit", str("mtp_user_center_form_errTxt_rule11"));
        type("et_bind_mail", "taken@example.com");
        expectError("but_submit", str("mtp_user_center_form_errTxt_rule13"));
        type("et_bind_mail", "erin@example.com");
        tap("but_submit");
        notifyThenMain(str("mtp_user_center_notify_bind_mail_message"));
        assertEquals("erin@example.com", account.mail);
        assertEquals("erin@example.com", MtConfig.mtUserInfo.getMail());
        waitUntil("masked mail", () -> text("tv_bind_mail").equals("e****n@example.com"));

        tap("ll_user_security_mail");
        page(MTPUnBindMailFragment.class);
        assertEquals("e****n@example.com", text("tv_user_mail"));
        // Emptying the account's mail before submit makes the unbind come back refused with rule14
        // in a dialog. Restoring it lets the second submit succeed, and bind and unbind share one
        // result message.
        account.mail = "";
        tap("but_submit");
        waitUntil("the refusal", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MTPDialog && d.isShowing()
                && ((TextView) d.findViewById(ResUtil.getId(center, "tv_content"))).getText().toString()
                .equals(str("mtp_user_center_form_errTxt_rule14"))));
        account.mail = "erin@example.com";
        tap("but_submit");
        notifyThenMain(str("mtp_user_center_notify_bind_mail_message"));
        assertEquals("", account.mail);
        waitUntil("bind link", () -> text("tv_mail_bind").equals(str("mtp_user_center_link_bind")));
    }

    @Test
    public void changePasswordThenTheNewOneLogsIn() throws Exception {
        initGame();
        Account account = loginAs("frank01", "secret1");
        openUserCenter();
        tap("ll_user_change_pwd");
        page(MTPResetPwdFragment.class);
        // Each step leaves earlier fields filled: empty old, no new, no retype, "abc12" twice, all
        // digits, a mismatch, new equal to old. Last, a wrong old password passes the local checks
        // and gets the answer's own text.
        expectError("but_submit", str("tips_user_center_reset_password_is_empty"));
        type("et_old_pwd", "secret1");
        expectError("but_submit", str("mpt_pwd_new_uninput_err_sign"));
        type("et_new_pwd", "abc12");
        expectError("but_submit", str("mpt_pwd_new_double_uninput_err_sign"));
        type("et_retype_pwd", "abc12");
        expectError("but_submit", str("mpt_pwd_role_err_sign"));
        type("et_new_pwd", "12345678");
        type("et_retype_pwd", "12345678");
        expectError("but_submit", str("mtp_pwd_role_cant_all_num"));
        type("et_new_pwd", "newpass1");
        type("et_retype_pwd", "newpass2");
        expectError("but_submit", str("mtp_pwd_double_not_same_err_sign"));
        type("et_new_pwd", "secret1");
        type("et_retype_pwd", "secret1");
        expectError("but_submit", str("mtp_pwd_new_old_same_err_sign"));
        type("et_old_pwd", "wrong11");
        type("et_new_pwd", "newpass1");
        type("et_retype_pwd", "newpass1");
        expectError("but_submit", "the old password is wrong");
        type("et_old_pwd", "secret1");
        tap("but_submit");
        notifyThenMain(str("mtp_user_center_notify_modify_pwd_success"));
        // The account keeps the md5 of the new password, and neither the new hash nor the wrong
        // one may appear in any log line.
        assertEquals(PlatformStandIn.md5("newpass1"), account.pwd);
        assertFalse("the password hashes stay out of the log", ShadowLog.getLogs().stream().anyMatch(l ->
                l.msg.contains(PlatformStandIn.md5("newpass1")) || l.msg.contains(PlatformStandIn.md5("wrong11"))));

        // the device keeps the new password, and logging in again with it works
        String saved = MtConfig.mtUserInfo.getPwd();
        assertEquals(PlatformStandIn.md5("newpass1"), saved);
        // The centre is closed and callbacks cleared so waitForCallback matches this logout rather
        // than an earlier one.
        center.finish();
        game.callbacks.clear();
        game.logout.performClick();
        waitForCallback("onLogoutSuccess");
        // The saved account and hash are written under the keys "acc", "pwd" and "lt". commit
        // writes synchronously, so they are in place before the login press, and login must then
        // succeed with the stored hash.
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", "frank01").putString("pwd", saved).putString("lt", "0").commit();
        game.login.performClick();
        startedScreen(MTPPassportRootAty.class);
        waitForCallback("onLoginSuccess");
    }

    @Test
    public void anAnswerThatIsNoJsonGivesTheFormBack() throws Exception {
        initGame();
        loginAs("hank001", "secret1", a -> { a.phone = "13812345678"; a.mail = "hank@example.com"; });
        openUserCenter();
        waitUntil("masked phone and mail", () -> text("tv_bind_phone").equals("138*****678") && text("tv_bind_mail").equals("h****k@example.com"));
        // While `maintenance` holds this HTML, answers are not JSON. Each form (password,
        // unbind-phone code, unbind mail) must show the system-error dialog and give its button
        // back.
        standIn.maintenance = "<html><body>Down for maintenance</body></html>";
        tap("ll_user_change_pwd");
        page(MTPResetPwdFragment.class);
        type("et_old_pwd", "secret1");
        type("et_new_pwd", "newpass1");
        type("et_retype_pwd", "newpass1");
        tap("but_submit");
        formBack("but_submit", str("gulu_system_error"));
        tap("but_back");
        page(MTPMainFragment.class);
        tap("ll_user_security_phone");
        page(MTPUnBindPhoneFragment.class);
        tap("but_send_code");
        formBack("but_send_code", str("gulu_system_error"));
        tap("but_back");
        page(MTPMainFragment.class);
        tap("ll_user_security_mail");
        page(MTPUnBindMailFragment.class);
        tap("but_submit");
        formBack("but_submit", str("gulu_system_error"));

        // The unbind goes through once maintenance is cleared. It is set again before OK, so the
        // main page must still be reached though its next answer is not JSON.
        standIn.maintenance = null;
        tap("but_submit");
        page(MTPNotifyFragment.class);
        standIn.maintenance = "<html><body>Down for maintenance</body></html>";
        tap("but_ok");
        page(MTPMainFragment.class);
    }

    @Test
    public void aMailWithCapitalsBindsAndAPhoneThatFailsTheCheckGetsNoCode() throws Exception {
        initGame();
        // A 12-digit number starting with 0 is shown unmasked, and the unbind page refuses it
        // locally with no unbind_phone_sms request.
        Account account = loginAs("ivy0001", "secret1", a -> a.phone = "013812345678");
        openUserCenter();
        waitUntil("the phone", () -> text("tv_bind_phone").equals("013812345678"));
        tap("ll_user_security_phone");
        page(MTPUnBindPhoneFragment.class);
        expectError("but_send_code", str("mtp_user_center_form_errTxt_rule1"));
        assertTrue("no request is on its way", v("but_send_code").isEnabled());
        tap("but_back");
        page(MTPMainFragment.class);

        tap("ll_user_security_mail");
        page(MTPBindMailFragment.class);
        // Capitals pass the mail check and are stored exactly as typed.
        type("et_bind_mail", "Ivy.Smith@Example.com");
        tap("but_submit");
        page(MTPNotifyFragment.class);
        assertEquals("Ivy.Smith@Example.com", account.mail);
        assertFalse(standIn.served.stream().anyMatch(s -> s.endsWith("unbind_phone_sms")));
    }

    @Test
    public void setNicknameGoesToTheGHostAndIsShownAfterwards() throws Exception {
        // The app's "app_g" flag is set to 1 before init.
        standIn.apps.get(APP_ID).flags.put("app_g", 1);
        initGame();
        Account account = loginAs("gina001", "secret1");
        standIn.passport.addAccount("other01", "x", false).nickname = "Taken";
        // setNickName(Context, boolean) is private on MtCore, so it is invoked reflectively with
        // true. It opens the user centre straight on the nickname page.
        java.lang.reflect.Method setNickName = MtCore.class.getDeclaredMethod("setNickName", Context.class, boolean.class);
        setNickName.setAccessible(true);
        setNickName.invoke(MtCore.instance(), game, true);
        center = startedScreen(MTPUsercenterRootAty.class);
        page(MTPSetNickNameFragment.class);
        // Empty, then "G", then 13 letters, then seven characters outside ASCII, which draw the
        // same message as the 13 letters. Then comes a name another account holds, refused with
        // the answer's own text.
        expectError("but_save", str("mtp_user_center_form_errTxt_rule15"));
        type("et_nickname", "G");
        expectError("but_save", str("mtp_user_center_form_errTxt_rule18"));
        type("et_nickname", "abcdefghijklm");
        expectError("but_save", str("mtp_user_center_form_errTxt_rule19"));
        type("et_nickname", "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03");
        expectError("but_save", str("mtp_user_center_form_errTxt_rule19"));
        type("et_nickname", "Taken");
        expectError("but_save", "nickname is taken");
        type("et_nickname", "Gina \u4e00\u4e8c");
        tap("but_save");
        // Saving finishes the whole screen. The name reaches the account and
        // MtConfig.guluUserInfo, and shows on the main page when it is opened again.
        waitUntil("the page closes", () -> center.isFinishing());
        assertEquals("Gina \u4e00\u4e8c", account.nickname);
        assertEquals("Gina \u4e00\u4e8c", MtConfig.guluUserInfo.getNickName(center));
        openUserCenter();
        assertEquals("Gina \u4e00\u4e8c", text("tv_gulu_nickname"));
    }

    @Test
    public void protocolPagesShowTheirTitleAndText() {
        initGame();
        // Row index equals the showType extra, 0 to 2: title string and body string for each
        // protocol page.
        String[][] pages = {{"mtp_content_title_user_center_protocol", "mtp_user_center_protocol_content"},
                {"mtp_realname_reason_title", "mtp_realname_reason_content"},
                {"mtp_realname_reason2_title", "mtp_realname_reason2_content"}};
        for (int type = 0; type < 3; type++) {
            game.startActivity(new Intent(game, MTPUsercenterRootAty.class).setAction(Defines.INTENT_ACTION_PROTOCOL)
                    .putExtra("showType", type));
            center = startedScreen(MTPUsercenterRootAty.class);
            page(MTPProtocolFragment.class);
            // The page's title is the first child of the title area.
            assertEquals(str(pages[type][0]), ((TextView) ((ViewGroup) v("rl_title_center")).getChildAt(0)).getText().toString());
            assertEquals(str(pages[type][1]), text("tv_protocol"));
            tap("but_close");
            assertTrue(center.isFinishing());
        }
    }
}
