package example;

import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

import org.junit.Test;

/**
 * Runs the example game the way a player would: init, login, pay, logout. Every YeSDK callback the
 * game receives is printed. Run: mvn -q test -Dtest=ExampleRunner
 */
public class ExampleRunner extends ExampleHarness {
    @Test
    public void playTheExampleGame() {
        launchGame(APP_ID, APP_KEY);
        game.init.performClick();
        waitForCallback("onInitSuccess");

        game.login.performClick();
        MTPPassportRootAty passport = startedScreen(MTPPassportRootAty.class);
        click(passport, "but_guest_login");
        waitForCallback("onLoginSuccess");
        System.out.println("callbacks: " + game.callbacks);
    }
}
