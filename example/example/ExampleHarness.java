package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.morgoo.droidplugin.pm.PluginManager;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

import org.robolectric.RuntimeEnvironment;

import com.peltevan.mtsdk.common.config.HttpContants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.PassportApi;
import stub.PlatformStandIn;

/**
 * Starts the platform stand-in on 127.0.0.1, points the SDK's server setting at it, and launches the
 * example game under Robolectric with the real YeSDKApplication from the manifest. The example
 * runner and the tests share it. EXAMPLE_LOG=1 in the environment prints Android's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHarness.PluginLaunchHook.class)
public abstract class ExampleHarness {
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "example-key";

    protected PlatformStandIn standIn;
    protected ActivityController<ExampleGame> controller;
    protected ExampleGame game;
    /** The SDK screens brought up so far, so that their started activities are followed too. */
    protected final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void startStandIn() throws Exception {
        if (System.getenv("EXAMPLE_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        standIn = new PlatformStandIn().start();
        standIn.addApp(APP_ID, APP_KEY).flags.put("app_gg", "Welcome to the example game|Have fun");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(HttpContants.SETTING, Context.MODE_PRIVATE).edit()
                .putString(HttpContants.SETTING_SERVER_URL, standIn.url()).commit();
    }

    /**
     * The host's side of DroidPlugin's package-manager hook: each plug-in that the DroidPlugin
     * stand-in has installed has a launcher, as DroidPlugin makes it resolvable. The placeholder
     * archives name no activities, so the launcher is the package's MainActivity.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PluginLaunchHook extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected Intent getLaunchIntentForPackage(String packageName) {
            for (PackageInfo plugin : PluginManager.getInstance().getInstalledPackages(0)) {
                if (plugin.packageName.equals(packageName)) {
                    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(packageName, packageName + ".MainActivity");
                }
            }
            return super.getLaunchIntentForPackage(packageName);
        }
    }

    @After
    public void stopAll() {
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself may refuse the steps it has passed
            }
        }
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
        standIn.stop();
    }

    /** Starts the game activity with the given app id and key. */
    protected ExampleGame launchGame(String appId, String appKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class)
                .putExtra(ExampleGame.EXTRA_APP_ID, appId).putExtra(ExampleGame.EXTRA_APP_KEY, appKey);
        controller = Robolectric.buildActivity(ExampleGame.class, intent).setup();
        game = controller.get();
        return game;
    }

    /** Lets the main looper (and its clock) run until the condition holds, or fails after 15 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the game to start an SDK screen of the given class and brings it up as Android
     * would. Later screens started from that one are followed the same way.
     */
    protected <T extends Activity> T startedScreen(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName(), () -> (started[0] = nextStarted()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started[0] + " instead of " + type.getName());
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, started[0]).setup();
        screens.add(screen);
        return screen.get();
    }

    private Intent nextStarted() {
        for (ActivityController<?> c : screens) {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            if (i != null) return i;
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks the view with this resource name in the activity's window. */
    public static void click(Activity activity, String idName) {
        idle();
        View view = activity.getWindow().getDecorView().findViewById(ResUtil.getId(activity, idName));
        if (view == null) throw new AssertionError("no view " + idName + " in " + activity);
        view.performClick();
        idle();
    }

    /** Launches the game and inits the SDK through its Init button. */
    protected ExampleGame initGame() {
        launchGame(APP_ID, APP_KEY);
        game.init.performClick();
        waitForCallback("onInitSuccess");
        return game;
    }

    /** From an inited game: Login, the no-auth screen's guest button, and the loading screen. */
    protected void loginAsGuest() {
        game.login.performClick();
        click(startedScreen(MTPPassportRootAty.class), "but_guest_login");
        waitForCallback("onLoginSuccess");
    }

    /**
     * From an inited game: the stand-in gets the account, the device keeps it as the last login
     * (as after an earlier successful one), and Login logs in with it by itself.
     */
    protected PassportApi.Account loginAs(String acc, String pwd) {
        return loginAs(acc, pwd, account -> { });
    }

    /** loginAs, with the stand-in's account set up before the login answer is made. */
    protected PassportApi.Account loginAs(String acc, String pwd, java.util.function.Consumer<PassportApi.Account> setup) {
        PassportApi.Account account = standIn.passport.addAccount(acc, PlatformStandIn.md5(pwd), false);
        setup.accept(account);
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", acc).putString("pwd", PlatformStandIn.md5(pwd)).putString("lt", "0").commit();
        game.login.performClick();
        startedScreen(MTPPassportRootAty.class);
        waitForCallback("onLoginSuccess");
        return account;
    }

    protected void waitForCallback(String prefix) {
        waitUntil(prefix, () -> game.callbacks.stream().anyMatch(c -> c.startsWith(prefix)));
    }

    /**
     * The player has granted the storage permission (the SDK asks for it once Gquan.apk ships, to
     * copy the G plug-in), so no permission screen comes before the SDK's own.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
