package com.peltevan.mtsdk.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.realname.view.util.RealNameDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import example.ExampleHarness;
import stub.PassportApi;
import stub.PlatformStandIn;

/** Real-name verification: after login when INIT asks for it, and from the user centre. */
public class RealNameTest extends ExampleHarness {
    private static final String NOTICE = "Verify your real name to keep playing";
    private static final String NAME = "张三丰";
    private static final String CARD = "11010519491231002X";

    private PassportApi.Account account;

    /** Inits with real-name required and logs a saved, unverified account in, up to the notice. */
    private MTPPassportRootAty loginUnverified() throws Exception {
        standIn.apps.get(APP_ID).flags.put("app_realname", 1).put("app_realnotice", NOTICE);
        initGame();
        account = standIn.passport.addAccount("zhang", PlatformStandIn.md5("secret1"), false);
        MTPPassportRootAty aty = savedLogin();
        waitUntil("the notice", () -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        return aty;
    }

    /** Login with the account saved on the device, as after an earlier login. */
    private MTPPassportRootAty savedLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", "zhang").putString("pwd", PlatformStandIn.md5("secret1")).putString("lt", "0").commit();
        game.login.performClick();
        return startedScreen(MTPPassportRootAty.class);
    }

    private static View view(Activity aty, String id) {
        idle();
        return aty.getWindow().getDecorView().findViewById(ResUtil.getId(id));
    }

    private static String text(Activity aty, String id) {
        return ((TextView) view(aty, id)).getText().toString();
    }

    private static void type(Activity aty, String id, String value) {
        ((TextView) view(aty, id)).setText(value);
    }

    private static void press(Dialog dialog, String id) {
        dialog.findViewById(ResUtil.getId(id)).performClick();
        idle();
    }

    @Test
    public void unverifiedLoginIsVerifiedAndTheNextLoginDoesNotAsk() throws Exception {
        MTPPassportRootAty aty = loginUnverified();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(NOTICE, ((TextView) notice.findViewById(ResUtil.getId("mRealNameContent"))).getText().toString());
        assertFalse(game.callbacks.toString(), game.callbacks.stream().anyMatch(c -> c.startsWith("onLogin")));

        press(notice, "btnConfirm");
        type(aty, "mUserName", " " + NAME + "\u3000");
        type(aty, "mCardId", CARD);
        click(aty, "mSubmitRealName");
        waitUntil("the confirm page", () -> view(aty, "mConfirm") != null);
        assertEquals(NAME, text(aty, "mRealName"));
        assertEquals(CARD, text(aty, "mRealCardId"));
        assertTrue(account.realNamed);
        assertEquals(NAME, account.realName);
        assertEquals(CARD, account.identityNo);

        click(aty, "mConfirm");
        waitForCallback("onLoginSuccess");
        assertTrue(aty.isFinishing());

        game.logout.performClick();
        waitForCallback("onLogoutSuccess");
        game.callbacks.clear();
        savedLogin();
        waitForCallback("onLoginSuccess");
        assertTrue(MtConfig.realName.realNamed);
        assertEquals(NAME, MtConfig.realName.userName);
        assertEquals(CARD, MtConfig.realName.cardId);
    }
}
