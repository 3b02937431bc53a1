/*
 * Drives the game's init, logout, login and pay buttons and checks what the SDK shows and reports
 * around initialisation. Each test launches the game with an app id and key, clicks a button and
 * waits for a named callback. It then inspects the latest dialog or toast, `MtConfig` flags, and
 * `standIn.served`, the list of requests `standIn` has answered.
 */
package com.peltevan.mtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.model.MtPayInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import example.ExampleHarness;

/** The game's init through YeSDK, PluginEntry and MTSDK against the stand-in. */
public class InitTest extends ExampleHarness {

    @Test
    public void initShowsTheAnnouncementAndCreatesTheFloatingWindow() throws Exception {
        launchGame(APP_ID, APP_KEY);
        game.init.performClick();
        waitForCallback("onInitSuccess");

        // Once onInitSuccess has arrived, the newest dialog is expected to be the announcement,
        // with its two lines joined by a newline.
        Dialog announcement = ShadowDialog.getLatestDialog();
        TextView content = announcement.findViewById(ResUtil.getId("tv_content"));
        assertEquals("Welcome to the example game\nHave fun", content.getText().toString());
        // `_floatButton` is private on the `MtCore` singleton, so reflection is the only way to
        // check that init created the floating window.
        Field floatButton = MtCore.class.getDeclaredField("_floatButton");
        floatButton.setAccessible(true);
        assertNotNull(floatButton.get(MtCore.instance()));
        assertTrue(MtConfig.isShowFloat);
    }

    @Test
    public void initFailsOnAnErrorCodeAndOnAnEmptyKey() {
        // The app id "99999" makes init fail after exactly one request. That count of 1 is the
        // baseline the second launch is checked against.
        launchGame("99999", APP_KEY);
        game.init.performClick();
        waitForCallback("onInitFailure");
        assertFalse(MtConfig.isInit);
        assertEquals(1, standIn.served.size());

        game.callbacks.clear();
        // The first game activity is torn down and the callbacks cleared, so waitForCallback can
        // only match the failure from the second launch.
        controller.pause().stop().destroy();
        launchGame(APP_ID, "");
        game.init.performClick();
        waitForCallback("onInitFailure");
        assertEquals("the empty key is refused before any request", 1, standIn.served.size());
    }

    @Test
    public void aWrongAppKeyIsRefusedByTheSignatureCheck() {
        launchGame(APP_ID, "not-the-key");
        game.init.performClick();
        waitForCallback("onInitFailure");
        assertFalse(MtConfig.isInit);
    }

    @Test
    public void logoutBeforeTheInitReplyIsReported() {
        launchGame(APP_ID, APP_KEY);
        game.init.performClick();
        // Logout is pressed before the init answer has been handled, so the expected order puts
        // onLogoutSuccess ahead of onInitSuccess.
        game.logout.performClick();
        waitForCallback("onInitSuccess");
        assertEquals("[onLogoutSuccess, onInitSuccess]", game.callbacks.toString());
    }

    @Test
    public void loginLogoutAndPayBeforeInitOnlyShowTheInitMessage() {
        launchGame(APP_ID, APP_KEY);
        String message = game.getString(ResUtil.getString(game, "mtsdk_message_on_init"));
        // Init was never pressed. idle lets each toast post, and resetting between calls keeps an
        // earlier toast from satisfying the next assertion.
        MTSDK.getInstance().login(game);
        idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        MTSDK.getInstance().logout(game);
        idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        MTSDK.getInstance().pay(game, MtPayInfo.Builder().setProductId("gem60"));
        idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Besides the toast, pay before init starts no screen and sends no request.
        assertNull(org.robolectric.Shadows.shadowOf(game).getNextStartedActivity());
        assertTrue(standIn.served.isEmpty());
    }
}
