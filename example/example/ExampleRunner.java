package example;

import org.junit.Test;

/**
 * Runs the example game the way a player would: init, login, pay, logout. Every YeSDK callback the
 * game receives is printed. Run: mvn -q test -Dtest=ExampleRunner
 */
public class ExampleRunner extends ExampleHarness {
    @Test
    public void playTheExampleGame() {
        initGame();
        loginAsGuest();
        System.out.println("callbacks: " + game.callbacks);
    }
}
