package com.peltevan.mtsdk.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.peltevan.mtsdk.FloatingWindow;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPDialog;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.realname.view.util.RealNameDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import example.ExampleHarness;
import stub.PassportApi;
import stub.PlatformStandIn;

/** Real-name verification: after login when INIT asks for it, and from the user centre. */
public class RealNameTest extends ExampleHarness {
    /**
     * Sent as app_realnotice; the first test expects the notice dialog to show it verbatim.
     */
    private static final String NOTICE = "Verify your real name to keep playing";
    /**
     * Must pass the form's name check, which the cases below show rejects a Latin name and a
     * single character.
     */
    private static final String NAME = "张三丰";
    /**
     * Valid card; the cases reject a 16-character version and this same number ending in Y instead
     * of X.
     */
    private static final String CARD = "11010519491231002X";

    private PassportApi.Account account;

    /** Inits with real-name required and logs a saved, unverified account in, up to the notice. */
    private MTPPassportRootAty loginUnverified() throws Exception {
        // The flags must be set before initGame, because they reach the SDK in the INIT answer.
        standIn.apps.get(APP_ID).flags.put("app_realname", 1).put("app_realnotice", NOTICE);
        initGame();
        account = standIn.passport.addAccount("zhang", PlatformStandIn.md5("secret1"), false);
        MTPPassportRootAty aty = savedLogin();
        // Login is held at this point: the notice is up and no login callback has fired yet.
        waitUntil("the notice", () -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        return aty;
    }

    /** Login with the account saved on the device, as after an earlier login. */
    private MTPPassportRootAty savedLogin() {
        // commit() writes synchronously, so the saved account is in place before the login button
        // is clicked.
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", "zhang").putString("pwd", PlatformStandIn.md5("secret1")).putString("lt", "0").commit();
        game.login.performClick();
        return startedScreen(MTPPassportRootAty.class);
    }

    /**
     * Runs idle() before the lookup and returns null when the id is not on the current page;
     * waitUntil conditions rely on that null to detect page changes.
     */
    private static View view(Activity aty, String id) {
        idle();
        return aty.getWindow().getDecorView().findViewById(ResUtil.getId(id));
    }

    private static String text(Activity aty, String id) {
        return ((TextView) view(aty, id)).getText().toString();
    }

    /**
     * Sets the text without idling; the next click or view call does that.
     */
    private static void type(Activity aty, String id, String value) {
        ((TextView) view(aty, id)).setText(value);
    }

    /**
     * Dialog views are not in the activity's decor view, so dialogs need their own lookup.
     */
    private static void press(Dialog dialog, String id) {
        dialog.findViewById(ResUtil.getId(id)).performClick();
        idle();
    }

    @Test
    public void unverifiedLoginIsVerifiedAndTheNextLoginDoesNotAsk() throws Exception {
        MTPPassportRootAty aty = loginUnverified();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(NOTICE, ((TextView) notice.findViewById(ResUtil.getId("mRealNameContent"))).getText().toString());
        // Login callbacks are withheld while verification is pending; the message prints what did
        // arrive.
        assertFalse(game.callbacks.toString(), game.callbacks.stream().anyMatch(c -> c.startsWith("onLogin")));

        press(notice, "btnConfirm");
        // A leading ASCII space and a trailing ideographic space (U+3000); the checks below expect
        // NAME with both stripped, on screen and on the server.
        type(aty, "mUserName", " " + NAME + "\u3000");
        type(aty, "mCardId", CARD);
        click(aty, "mSubmitRealName");
        waitUntil("the confirm page", () -> view(aty, "mConfirm") != null);
        assertEquals(NAME, text(aty, "mRealName"));
        assertEquals(CARD, text(aty, "mRealCardId"));
        assertTrue(account.realNamed);
        assertEquals(NAME, account.realName);
        assertEquals(CARD, account.identityNo);
        // Neither the card number nor the name may reach the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(CARD) || l.msg.contains(NAME)));

        // Confirming ends the held login: onLoginSuccess arrives and the passport screen finishes.
        click(aty, "mConfirm");
        waitForCallback("onLoginSuccess");
        assertTrue(aty.isFinishing());

        game.logout.performClick();
        waitForCallback("onLogoutSuccess");
        // Cleared so the next wait and checks see only the second login's callbacks.
        game.callbacks.clear();
        // The account is now verified, so this login completes on its own, and MtConfig carries
        // the server's stored name and card.
        savedLogin();
        waitForCallback("onLoginSuccess");
        assertTrue(MtConfig.realName.realNamed);
        assertEquals(NAME, MtConfig.realName.userName);
        assertEquals(CARD, MtConfig.realName.cardId);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(CARD) || l.msg.contains(NAME)));
    }

    @Test
    public void theFormShowsItsOwnMessagesAndTheServersAndSendsNothingWhenInvalid() throws Exception {
        MTPPassportRootAty aty = loginUnverified();
        press(ShadowDialog.getLatestDialog(), "btnConfirm");
        // Each row is name, card and the expected message resource: empty name, Latin name,
        // one-character name, empty card, short card, wrong last character.
        String[][] cases = {{"", CARD, "mtp_realname_name_empty"}, {"Zhang San", CARD, "mtp_realname_name_error"},
                {"张", CARD, "mtp_realname_name_error"}, {NAME, "", "mtp_realname_cardid_empty"},
                {NAME, "1101051949123100", "mtp_realname_cardid_error"}, {NAME, "11010519491231002Y", "mtp_realname_cardid_error"}};
        for (String[] c : cases) {
            type(aty, "mUserName", c[0]);
            type(aty, "mCardId", c[1]);
            click(aty, "mSubmitRealName");
            // The assertion message names the failing pair.
            assertEquals(c[0] + "/" + c[1], aty.getString(ResUtil.getString(c[2])), text(aty, "tv_error_tips"));
            assertEquals(View.VISIBLE, view(aty, "ll_error_holder").getVisibility());
        }
        // The form rejected every case locally, so nothing was sent.
        assertFalse(standIn.served.contains("GET passport/user/realname"));

        // A different lk makes the device's login key stale. The name field still holds NAME from
        // the last case, so only the card needs retyping.
        account.lk = "another-device";
        type(aty, "mCardId", CARD);
        click(aty, "mSubmitRealName");
        // The server's message is shown in the same tips view as the form's own messages.
        waitUntil("the server's message", () -> "login key invalid".equals(text(aty, "tv_error_tips")));
        assertTrue(standIn.served.contains("GET passport/user/realname"));
        assertFalse(account.realNamed);

        // With the server down, a network-error dialog appears, the form stays open, and login
        // stays pending.
        standIn.stop();
        click(aty, "mSubmitRealName");
        waitUntil("the network error", () -> ShadowDialog.getLatestDialog() instanceof MTPDialog);
        assertTrue(view(aty, "mSubmitRealName") != null);
        assertFalse(game.callbacks.stream().anyMatch(c -> c.startsWith("onLogin")));
    }

    @Test
    public void cancelOnTheNoticeOrTheFormStillEndsTheLoginInSuccess() throws Exception {
        MTPPassportRootAty aty = loginUnverified();
        // Cancelling the notice skips verification but still completes the login.
        press(ShadowDialog.getLatestDialog(), "btnCancel");
        waitForCallback("onLoginSuccess");
        assertTrue(aty.isFinishing());

        game.callbacks.clear();
        MTPPassportRootAty again = savedLogin();
        // isShowing is also checked because the latest dialog could still be the first login's
        // dismissed notice.
        waitUntil("the notice again", () -> ShadowDialog.getLatestDialog() instanceof RealNameDialog
                && ShadowDialog.getLatestDialog().isShowing());
        press(ShadowDialog.getLatestDialog(), "btnConfirm");
        // Cancelling the form also completes the login, and nothing is submitted.
        click(again, "mCancel");
        waitForCallback("onLoginSuccess");
        assertTrue(again.isFinishing());
        assertFalse(account.realNamed);
        assertFalse(standIn.served.contains("GET passport/user/realname"));
    }

    @Test
    public void theReasonLinksOpenTheProtocolPages() throws Exception {
        MTPPassportRootAty aty = loginUnverified();
        press(ShadowDialog.getLatestDialog(), "btnConfirm");
        // mContent holds the reason text, in which two key phrases are links.
        TextView content = (TextView) view(aty, "mContent");
        Spanned text = (Spanned) content.getText();
        String[] keys = {"mtp_realname_fill_reason_key1", "mtp_realname_fill_reason_key2"};
        for (int i = 0; i < keys.length; i++) {
            // Locates each key phrase in the text; spans are looked up at its first character.
            int start = text.toString().indexOf(aty.getString(ResUtil.getString(keys[i])));
            ClickableSpan[] links = text.getSpans(start, start + 1, ClickableSpan.class);
            ForegroundColorSpan[] colours = text.getSpans(start, start + 1, ForegroundColorSpan.class);
            // Each phrase carries exactly one clickable span, coloured realname_link_text_color.
            assertEquals(1, links.length);
            assertEquals(aty.getResources().getColor(ResUtil.getColor("realname_link_text_color")), colours[0].getForegroundColor());
            links[0].onClick(content);
            Intent started = shadowOf(aty).getNextStartedActivity();
            assertEquals(MTPUsercenterRootAty.class.getName(), started.getComponent().getClassName());
            assertEquals(Defines.INTENT_ACTION_PROTOCOL, started.getAction());
            // The link index picks the protocol page: key1 gives showType 1, key2 gives showType
            // 2.
            assertEquals(i + 1, started.getIntExtra("showType", -1));
        }
    }

    /** Taps one of the floating window's panel entries (the user centre or the real-name badge). */
    private MTPUsercenterRootAty floatEntry(String field) throws Exception {
        // Reflection reaches MtCore's private floating window and the named panel view, then
        // clicks it as a user would; the field names must match those classes.
        Field floating = MtCore.class.getDeclaredField("_floatButton");
        floating.setAccessible(true);
        Field entry = FloatingWindow.class.getDeclaredField(field);
        entry.setAccessible(true);
        ((View) entry.get(floating.get(MtCore.instance()))).performClick();
        return startedScreen(MTPUsercenterRootAty.class);
    }

    @Test
    public void aVerifiedAccountWithoutAStoredNameShowsItsOwnCardId() throws Exception {
        // The server marks the account verified with a card number but no stored name.
        initGame();
        account = standIn.passport.addAccount("zhang", PlatformStandIn.md5("secret1"), false);
        account.realNamed = true;
        account.identityNo = CARD;
        savedLogin();
        waitForCallback("onLoginSuccess");
        MTPUsercenterRootAty shown = floatEntry("ivButUser");
        click(shown, "ll_realname_confirm");
        waitUntil("the show page", () -> view(shown, "mCardId") != null);
        // With no stored name, the show page leaves the name empty and still shows the card.
        assertEquals("", text(shown, "mUserName"));
        assertEquals(CARD, text(shown, "mCardId"));
    }

    @Test
    public void theUserCentreFillsAndShowsTheRealName() throws Exception {
        loginUnverified();
        // Cancelling leaves the account logged in but still unverified.
        press(ShadowDialog.getLatestDialog(), "btnCancel");
        waitForCallback("onLoginSuccess");

        MTPUsercenterRootAty centre = floatEntry("ivButUser");
        click(centre, "ll_realname_confirm");
        // While unverified, the user centre's real-name entry leads to the form, recognised by
        // mRealNameTips.
        waitUntil("the form", () -> view(centre, "mRealNameTips") != null);
        centre.finish();

        // The floating window's real-name entry opens the form directly.
        MTPUsercenterRootAty form = floatEntry("realName");
        type(form, "mUserName", NAME);
        type(form, "mCardId", CARD);
        click(form, "mSubmitRealName");
        waitUntil("the result page", () -> view(form, "tv_operate_result") != null);
        assertEquals(form.getString(ResUtil.getString("mtp_realname_fill_success_content")), text(form, "tv_operate_result"));
        // A successful submission updates both the server's account and the SDK's MtConfig.
        assertTrue(account.realNamed && MtConfig.realName.realNamed);
        form.finish();

        MTPUsercenterRootAty shown = floatEntry("ivButUser");
        click(shown, "ll_realname_confirm");
        // Both the form and the show page contain mCardId; only the form has the submit button.
        waitUntil("the show page", () -> view(shown, "mSubmitRealName") == null && view(shown, "mCardId") != null);
        assertEquals(NAME, text(shown, "mUserName"));
        assertEquals(CARD, text(shown, "mCardId"));
    }
}
