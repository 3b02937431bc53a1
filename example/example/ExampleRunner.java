package example;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

import com.tendcloud.tenddata.game.EventQueueExample;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example game the way a player would: init (the announcement shows), login (a new account
 * registered on the passport screen), pay (the billing stand-in answers unpaid), logout. Every YeSDK
 * callback the game receives is printed. A second run is the analytics example (EventQueueExample).
 * Run: mvn -B test -Dtest=ExampleRunner
 */
public class ExampleRunner extends ExampleHarness {
    @Test
    public void playTheExampleGame() {
        initGame();
        Dialog announcement = ShadowDialog.getLatestDialog();
        System.out.println("announcement: " + ((TextView) announcement.findViewById(ResUtil.getId("tv_content"))).getText());
        announcement.findViewById(ResUtil.getId("but_confirm")).performClick();

        game.login.performClick();
        MTPPassportRootAty passport = startedScreen(MTPPassportRootAty.class);
        click(passport, "but_reg");
        click(passport, "tb_user_name_reg");
        type(passport, "et_account", "player01");
        type(passport, "et_pwd", "secret1");
        ((CheckBox) passport.findViewById(ResUtil.getId("cb_protocol"))).setChecked(true);
        click(passport, "but_reg");
        waitForCallback("onLoginSuccess");

        game.pay.performClick();
        MTPUsercenterRootAty payPage = startedScreen(MTPUsercenterRootAty.class);
        System.out.println("paying for: " + ((TextView) payPage.findViewById(ResUtil.getId("tv_product_name"))).getText());
        click(payPage, "but_pay");
        waitUntil("the pay result", () -> payPage.findViewById(ResUtil.getId("but_ok")) != null);
        click(payPage, "but_ok");
        controller.pause().resume();
        waitForCallback("onPayFailure");

        game.logout.performClick();
        waitForCallback("onLogoutSuccess");
        System.out.println("callbacks: " + game.callbacks);
    }

    /** The analytics example, with the application's context; it prints each of its steps. */
    @Test
    public void runTheAnalyticsExample() {
        EventQueueExample.main(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity activity, String idName, String text) {
        ((EditText) activity.findViewById(ResUtil.getId(idName))).setText(text);
    }
}
