/*
 * Drives the floating button of MtCore in Robolectric, reaching its FloatingWindow and that
 * window's views, layout params and sizes by reflection on fields such as _floatButton, wmParams
 * and _screenWidth. Helpers build whole touch gestures from MotionEvents, advance the main
 * looper's clock so delayed work such as the fade and the snap runs, and read back drawable
 * resource ids and dialog text. Each test goes through the harness (initGame, a login, idle,
 * waitUntil) and then asserts what the button shows, where it lands and which dialog or activity
 * an entry opens.
 */
package com.peltevan.mtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.WidgetLikeAnim;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import example.ExampleHarness;
import stub.PlatformStandIn;

/** The floating button: shown after login, its panel, dragging, and what its entries open. */
public class FloatingWindowTest extends ExampleHarness {

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass is not found. Every reflection failure is rethrown unchecked, so callers need not
     * declare it.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            // Lets the read pass Java access checks on non-public fields.
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looked up afresh on each call, so a test always sees the instance MtCore holds now rather
     * than one cached earlier.
     */
    static FloatingWindow window() {
        return (FloatingWindow) field(MtCore.instance(), "_floatButton");
    }

    static View view(String name) {
        return (View) field(window(), name);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due within it, so
     * posted delays fire without real waiting.
     */
    static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The resource id Robolectric recorded for the ImageView's current drawable, compared below
     * with ResUtil.getDrawable ids.
     */
    static int drawableRes(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** A finger on the button: down at (x, y), moves through the points given, up at the last. */
    static void touch(View v, int... xy) {
        // Every event shares one downTime, as one gesture needs. xy holds x,y pairs: for
        // {a,b,c,d,e,f} this is a down at (a,b), moves to (c,d) and then (e,f), and an up at
        // (e,f).
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            // Only before the last move does the test thread sleep 350 ms of wall-clock time: with
            // three pairs that falls between the moves to (c,d) and (e,f), and with two pairs it
            // comes before the only move.
            if (i == xy.length - 2) sleep(350);
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
            // Gives 50 ms of looper time after each move, so that handlers posted by the move run
            // before the next event.
            wait(50);
        }
        int n = xy.length;
        // With a single pair no move is sent, and the down and up land on the same point, which
        // makes a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
        idle();
    }

    /**
     * An interrupt is rethrown unchecked, so a test that calls this need not declare
     * InterruptedException.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unboxes the Integer field, so a null would throw here.
     */
    static int screenWidth() {
        return (Integer) field(window(), "_screenWidth");
    }

    /** Taps the floating button at the right edge. */
    static void tapFloat() {
        // A single-pair touch is a tap, 10 px in from the window's recorded screen width at y =
        // 500.
        touch(view("ivFloat"), screenWidth() - 10, 500);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Assumes the dialog has a TextView with id tv_content; if it has none, this throws a
     * NullPointerException.
     */
    static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(ResUtil.getId("tv_content"))).getText().toString();
    }

    /** INIT sets needRealName only when it sends app_realname, and nothing clears it. */
    @After
    public void clearRealNameFlag() {
        MtConfig.needRealName = false;
    }

    /**
     * Covers the shown status across login, fade, hide, pause and logout.
     */
    @Test
    public void theButtonShowsAfterLoginFadesToItsSideAndHidesOnPauseAndLogout() throws Exception {
        initGame();
        // Before any login the button is not shown.
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
        loginAs("alice", "secret1");
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());
        View floating = view("viewFloating");
        ImageView ivFloat = (ImageView) view("ivFloat");
        assertEquals(1.0f, floating.getAlpha(), 0.01);
        // After 4000 ms of looper time the alpha falls from 1.0 to 0.7 and the art changes to
        // tip4.
        wait(4000);
        assertEquals(0.7f, floating.getAlpha(), 0.01);
        assertEquals(ResUtil.getDrawable("tip4"), drawableRes(ivFloat));

        // hideFloating leaves the can-show status true, which is why the next showFloating brings
        // the button back.
        MTSDK.getInstance().hideFloating();
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
        assertTrue(MTSDK.getInstance().getFloatingCanShowStatus());
        MTSDK.getInstance().showFloating();
        assertTrue(MTSDK.getInstance().getFloatingShowStatus());

        controller.pause();
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
        controller.resume();
        assertTrue(MTSDK.getInstance().getFloatingShowStatus());

        // After logout showFloating no longer shows the button, unlike after hideFloating.
        game.logout.performClick();
        idle();
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
        MTSDK.getInstance().showFloating();
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
    }

    @Test
    public void theTapOpensThePanelAsTheFlagsAllowAndUserCentreOpensTheMainPage() throws Exception {
        // The flags go on the app's INIT data before initGame, so that they are there when INIT is
        // read.
        standIn.apps.get(APP_ID).flags.put("app_g", 1);
        standIn.apps.get(APP_ID).flags.put("app_jp", 1);
        standIn.apps.get(APP_ID).flags.put("app_realname", 1);
        initGame();
        game.login.performClick();
        standIn.passport.addAccount("bob", PlatformStandIn.md5("secret1"), false);
        // Saves acc, the md5 of the password and lt in mtsdk_user, the same keys that
        // GCommunityTest.login writes.
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", "bob").putString("pwd", PlatformStandIn.md5("secret1")).putString("lt", "0").commit();
        startedScreen(MTPPassportRootAty.class);
        // With app_realname set, the test waits for a dialog that has a btnCancel button and
        // cancels it before the login callback arrives.
        waitUntil("the real-name dialog", () -> latestDialog() != null && latestDialog().findViewById(ResUtil.getId("btnCancel")) != null);
        latestDialog().findViewById(ResUtil.getId("btnCancel")).performClick();
        waitForCallback("onLoginSuccess");
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());

        tapFloat();
        assertTrue(view("relButtonBox").isShown());
        assertTrue(view("ivButUser").isShown());
        assertTrue(view("ivButForum").isShown());
        assertTrue(view("ivButShot").isShown());
        // With app_g and app_jp also set, all three entries and the real-name badge are shown.
        assertTrue("the real-name badge", view("realName").isShown());

        view("realName").performClick();
        // The badge starts an intent with the FILL_REALNAME action; the user entry then opens the
        // user centre with no action at all.
        Intent fill = shadowOf(game).getNextStartedActivity();
        assertEquals(Defines.INTENT_ACTION_FILL_REALNAME, fill.getAction());
        view("ivButUser").performClick();
        MTPUsercenterRootAty centre = startedScreen(MTPUsercenterRootAty.class);
        assertNull(centre.getIntent().getAction());
    }

    @Test
    public void withoutGTheShotAndForumEntriesHideAndAGuestGetsTheUpgradeDialog() throws Exception {
        // No flags are set here, so the forum, shot and real-name entries stay hidden.
        initGame();
        loginAsGuest();
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());
        tapFloat();
        assertTrue(view("ivButUser").isShown());
        assertFalse(view("ivButForum").isShown());
        assertFalse(view("ivButShot").isShown());
        assertFalse(view("realName").isShown());

        view("ivButUser").performClick();
        Dialog upgrade = latestDialog();
        assertEquals(game.getString(ResUtil.getString("tips_dialog_account_upgrade")), dialogText(upgrade));
        // A null next activity shows that the user entry started nothing for a guest; only the
        // dialog's but_confirm opens the passport screen at REGISTER_BIND.
        assertNull(shadowOf(game).getNextStartedActivity());
        upgrade.findViewById(ResUtil.getId("but_confirm")).performClick();
        assertEquals(Defines.INTENT_ACTION_REGISTER_BIND, startedScreen(MTPPassportRootAty.class).getIntent().getAction());
    }

    @Test
    public void aDragShowsTheCloseZoneSnapsToTheNearerSideAndADropOnItHidesForGood() throws Exception {
        initGame();
        loginAs("carol", "secret1");
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());
        View ivFloat = view("ivFloat");
        View closeZone = view("viewHiddenArea");
        int w = screenWidth();

        // Drag from the right edge to x = 40: the release point is left of the middle, so after
        // 500 ms of looper time wmParams.x is 0, and 4000 ms later the art is tip3.
        touch(ivFloat, w - 10, 400, w / 2 - 60, 300, 40, 300);
        assertEquals(View.GONE, closeZone.getVisibility());
        wait(500);
        assertEquals(0, ((WindowManager.LayoutParams) field(window(), "wmParams")).x);
        wait(4000);
        assertEquals("tucked at the left", ResUtil.getDrawable("tip3"), drawableRes((ImageView) ivFloat));

        // Drag back to w - 40, in the right half: the snap ends at the display's widthPixels minus
        // the button's width.
        touch(ivFloat, 10, 300, w / 2 + 60, 350, w - 40, 350);
        wait(1000);
        assertEquals(game.getResources().getDisplayMetrics().widthPixels - ivFloat.getWidth(),
                ((WindowManager.LayoutParams) field(window(), "wmParams")).x);

        View close = view("ivCloseFloating");
        // Built by hand, not with touch, because the close zone has to be checked while the finger
        // is still down.
        long down = SystemClock.uptimeMillis();
        ivFloat.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w - 10, 350, 0));
        sleep(350);
        ivFloat.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, w / 2, 300, 0));
        wait(50);
        assertEquals(View.VISIBLE, closeZone.getVisibility());
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        // The centre of the close icon in screen coordinates, where the drop happens.
        int x = at[0] + close.getWidth() / 2, y = at[1] + close.getHeight() / 2;
        ivFloat.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        ivFloat.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(View.GONE, closeZone.getVisibility());
        // Dropping on the close zone also clears the can-show status, so neither showFloating nor
        // pause and resume shows the button again.
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
        assertFalse(MTSDK.getInstance().getFloatingCanShowStatus());
        MTSDK.getInstance().showFloating();
        controller.pause().resume();
        assertFalse(MTSDK.getInstance().getFloatingShowStatus());
    }

    @Test
    public void theOlderFloatButtonAndTheLikeAnimationFindTheirArt() {
        initGame();
        // The older FloatButton takes its background from the tip drawable.
        FloatButton button = new FloatButton(game); // its constructor runs init(game)
        assertEquals(ResUtil.getDrawable("tip"), shadowOf(button.getBackground()).getCreatedFromResId());

        WidgetLikeAnim like = new WidgetLikeAnim();
        // One like adds a window; after 2500 ms of looper time it shows the bao_4 frame and the
        // window has been removed.
        like.show(game.login, game);
        ImageView frame = (ImageView) field(like, "mToastView");
        assertTrue("its window is added", frame.getParent() != null);
        wait(2500);
        assertEquals("the last frame", ResUtil.getDrawable("bao_4"), drawableRes(frame));
        assertNull("and its window removed", frame.getParent());

        // A second show replaces mToastView before the first like ends, yet both frames still end
        // with their windows removed.
        like.show(game.login, game);
        ImageView first = (ImageView) field(like, "mToastView");
        like.show(game.login, game);
        ImageView second = (ImageView) field(like, "mToastView");
        wait(2500);
        assertNull("a second like before the first ends: both windows removed", first.getParent());
        assertNull(second.getParent());
    }

    @Test
    public void aNewActivityGetsTheButtonAtItsSideAndSize() throws Exception {
        initGame();
        loginAs("erin", "secret1");
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());
        FloatingWindow floating = window();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        View before = view("viewFloating");
        // After refreshActivity and showFloating, viewFloating is a new view attached through the
        // new activity's WindowManager.
        floating.refreshActivity(next);
        floating.showFloating();
        idle();
        View shown = view("viewFloating");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) field(floating, "wmParams");
        assertTrue("made anew for the new activity", shown != before && field(floating, "mWindowManager") == next.getWindowManager());
        assertTrue(shown.isShown());
        // _d2pFloatSize comes back boxed, so assertEquals compares it with the boxed height by
        // equals.
        assertEquals(field(floating, "_d2pFloatSize"), params.height);
    }

    /**
     * True while any live thread has a frame in a nested or anonymous class of type, matched by
     * the "$" prefix; frames in type itself do not count.
     */
    static boolean threadIn(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) if (frame.getClassName().startsWith(type.getName() + "$")) return true;
        }
        return false;
    }

    @Test
    public void closingTheGameStopsTheSnapAndTheOlderButtonsThreadAndWindow() throws Exception {
        initGame();
        loginAs("dan", "secret1");
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());
        int w = screenWidth();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) field(window(), "wmParams");
        touch(view("ivFloat"), w - 10, 400, w / 2 - 60, 300, 40, 300);
        // x is read right after the touch, while the snap toward the left edge is still under way.
        int x = params.x;
        FloatButton button = new FloatButton(game);
        button.setVisibility(View.VISIBLE);
        View buttonWindow = button.getRootView();
        assertTrue(buttonWindow.getParent() != null);

        // Destroying the activity must halt the snap, remove the FloatButton's window and end its
        // thread.
        controller.pause().stop().destroy();
        controller = null;
        // Looper time lets any remaining snap steps run; the real sleep gives live threads
        // wall-clock time to end before threadIn checks them.
        wait(1000);
        sleep(700);
        assertEquals("the snap stopped where it was", x, params.x);
        assertNull("the button's window removed", buttonWindow.getParent());
        assertFalse("its polling thread ended", threadIn(FloatButton.class));
    }
}
