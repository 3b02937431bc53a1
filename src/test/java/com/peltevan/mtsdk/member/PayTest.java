/*
 * Follows a game's pay from its pay button to the user centre's channel page, then to the stored
 * order and the pay callback the game receives. `payScreen` brings the page up for a logged-in
 * account, and `standIn.billing.decision` chooses whether an order counts as paid. Pay callbacks
 * are awaited only after `gameResumes`, which brings the game activity back to the front. Other
 * tests cover pay refused before a screen opens: no role, no login, or a guest account.
 */
package com.peltevan.mtsdk.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.member.ui.fragment.MTPChargeChannelFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPNotifyFragment;
import com.peltevan.mtsdk.model.MtConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.peltevan.yesdk.YeSDK;
import example.ExampleHarness;

/** A game's pay through YeSDK, PluginEntry and MTSDK to the channel page and the billing stand-in. */
public class PayTest extends ExampleHarness {

    /**
     * Shared with ChargeCenterTest through a static import; an id whose view is not a TextView
     * throws ClassCastException.
     */
    static String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(ResUtil.getId(id))).getText().toString();
    }

    /**
     * Resolves a string resource by its name through the application, so it works without an
     * activity at hand.
     */
    static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(ResUtil.getString(name));
    }

    /** Logs in, presses the game's pay button and brings up the channel page. */
    private MTPUsercenterRootAty payScreen() {
        initGame();
        loginAs("alice", "secret1");
        // The game's pay button opens the user centre straight on the channel fragment for product
        // gem60, not on its main page.
        game.pay.performClick();
        MTPUsercenterRootAty root = startedScreen(MTPUsercenterRootAty.class);
        idle();
        assertTrue(root.getCurrentFragment() instanceof MTPChargeChannelFragment);
        return root;
    }

    /** The game comes back to the front, as after the SDK's screen has closed. */
    private void gameResumes() {
        // Pausing then resuming the game activity's controller models the return to the game after
        // the SDK's screen closes.
        controller.pause().resume();
    }

    @Test
    public void anUnpaidOrderShowsFailureAndReportsPayFailure() {
        MTPUsercenterRootAty root = payScreen();
        // The product page shows the product name and price, 6.0 yuan for 60 gems, and hides the
        // top-up total.
        assertEquals("60 gems", text(root, "tv_product_name"));
        assertEquals("Price: 6.0 yuan", text(root, "tv_pay_money"));
        assertEquals(View.GONE, root.findViewById(ResUtil.getId("tv_user_charge_total")).getVisibility());

        // The default `decision` leaves the order unpaid, so the result page reads failure. The
        // stored order carries product, amount, server name and the default channel, and isPaying
        // is already false.
        click(root, "but_pay");
        waitUntil("the result page", () -> root.getCurrentFragment() instanceof MTPNotifyFragment);
        idle();
        assertEquals(string("mtp_user_center_notify_pay_failure"), text(root, "tv_operate_result"));
        Map<String, String> order = standIn.billing.orders.get(0);
        assertEquals("gem60", order.get("productId"));
        assertEquals("60", order.get("amount"));
        assertEquals("S1", order.get("serverName"));
        assertEquals("alipay", order.get("channel"));
        assertFalse(MtConfig.isPaying);

        // OK finishes the screen, and exactly one onPay callback, a failure, reaches the game once
        // it resumes.
        click(root, "but_ok");
        assertTrue(root.isFinishing());
        gameResumes();
        waitForCallback("onPayFailure gem60");
        assertEquals(1, game.callbacks.stream().filter(c -> c.startsWith("onPay")).count());
    }

    @Test
    public void aSecondPayIsIgnoredAndClosingOrLeavingThePageReportsPayCancel() {
        MTPUsercenterRootAty root = payScreen();
        // A second pay press while the first is open starts nothing, from either the game or the
        // application context.
        game.pay.performClick();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Closing the channel page is reported as a cancel, not a failure.
        click(root, "but_close");
        assertTrue(root.isFinishing());
        gameResumes();
        waitForCallback("onPayCancel gem60");

        // A fresh pay opens a new screen. Leaving its first page with but_back also reports a
        // cancel, and neither attempt puts an order in billing.
        game.callbacks.clear();
        game.pay.performClick();
        root = startedScreen(MTPUsercenterRootAty.class);
        click(root, "but_back");
        assertTrue(root.isFinishing());
        gameResumes();
        waitForCallback("onPayCancel gem60");
        assertEquals(1, game.callbacks.size());
        assertTrue(standIn.billing.orders.isEmpty());
    }

    @Test
    public void aPaidOrderReportsPaySuccess() {
        // This decision marks any gem60 order as paid, so the result page and a toast both report
        // success.
        standIn.billing.decision = order -> "gem60".equals(order.get("productId"));
        MTPUsercenterRootAty root = payScreen();
        click(root, "but_pay");
        waitUntil("the result page", () -> root.getCurrentFragment() instanceof MTPNotifyFragment);
        idle();
        assertEquals(string("mtp_user_center_notify_pay_success"), text(root, "tv_operate_result"));
        assertEquals(string("tips_alipay_pay_success"), ShadowToast.getTextOfLatestToast());
        click(root, "but_ok");
        // The game resumes twice and the test then waits 1.5 seconds, so a repeated resume that
        // reported again would leave two onPay callbacks.
        gameResumes();
        gameResumes();
        waitForCallback("onPaySuccess gem60");
        long settled = System.currentTimeMillis() + 1500;
        waitUntil("a second report", () -> System.currentTimeMillis() > settled);
        assertEquals(1, game.callbacks.stream().filter(c -> c.startsWith("onPay")).count());
    }

    @Test
    public void aPayWithoutTheRoleIsReportedAsAFailure() {
        initGame();
        loginAs("alice", "secret1");
        // With the role cleared after login, pay fails at once with no screen started.
        YeSDK.getInstance().setRoleInfo(null);
        game.pay.performClick();
        waitForCallback("onPayFailure gem60");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payNeedsALoginAndAnAccountNotAGuest() {
        initGame();
        // Without a login, pay only shows the login toast.
        game.pay.performClick();
        idle();
        assertEquals(string("mtsdk_message_on_login"), ShadowToast.getTextOfLatestToast());

        // A guest account is sent to the passport screen with the update-account action instead of
        // the pay page, and isPaying stays false.
        loginAsGuest();
        game.pay.performClick();
        idle();
        Intent update = shadowOf(game).getNextStartedActivity();
        assertEquals(MTPPassportRootAty.class.getName(), update.getComponent().getClassName());
        assertEquals(Defines.INTENT_ACTION_UPDATE_ACCOUNT, update.getAction());
        assertFalse(MtConfig.isPaying);
    }

    @Test
    public void aRefusedOrderShowsTheHostsMessageAndKeepsThePageOpen() {
        MTPUsercenterRootAty root = payScreen();
        // Changing alice's bk after the page is open makes the pay request come back with this
        // error text. The dialog is searched among all shown dialogs, and the page, the isPaying
        // flag, billing and the game's callbacks are all left untouched.
        standIn.passport.accounts.get("alice").bk = "another key";
        click(root, "but_pay");
        waitUntil("the message", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(ResUtil.getId("tv_content")) != null
                && ((TextView) d.findViewById(ResUtil.getId("tv_content"))).getText().toString().equals("login key or signature wrong")));
        assertTrue(root.getCurrentFragment() instanceof MTPChargeChannelFragment);
        assertTrue(MtConfig.isPaying);
        assertTrue(standIn.billing.orders.isEmpty());
        assertTrue(game.callbacks.stream().noneMatch(c -> c.startsWith("onPay")));
    }
}
