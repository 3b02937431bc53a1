/*
 * Wires the activity into the YeSDK singleton as both its activity and its result callback. It
 * then copies the app id and key from the launching intent into the init JSON, sets a role, and
 * builds a column of Init, Login, Pay and Logout buttons that call the SDK directly. Each result
 * goes through received, which prints it and appends it to the callbacks list in arrival order.
 * The lifecycle methods call super first and then the SDK, so each forwarded call reaches the
 * channel plug-in.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import cn.peltevan.yesdk.YeSDK;
import cn.peltevan.yesdk.controllers.callback.YeSDKCallback;
import cn.peltevan.yesdk.controllers.entity.PayInfo;
import cn.peltevan.yesdk.controllers.entity.RoleInfo;

/**
 * A game's part and no more: it sets YeSDK's activity and callback, fills the init info and the
 * role, offers init, login, pay and logout as buttons, and forwards its lifecycle. Every callback
 * it receives is printed and kept in {@link #callbacks}.
 */
public class ExampleGame extends Activity implements YeSDKCallback {
    /**
     * onCreate copies these extras into the init JSON as mt_appid and mt_appkey; a missing extra
     * reads as null, and org.json's put with a null value removes the key instead of storing it.
     */
    public static final String EXTRA_APP_ID = "mt_appid";
    public static final String EXTRA_APP_KEY = "mt_appkey";

    /**
     * The results in arrival order; ExampleHarness.waitForCallback polls this list for a prefix
     * such as onLoginSuccess.
     */
    public final List<String> callbacks = new ArrayList<String>();
    public Button init, login, pay, logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are set before any button exists, so a result that arrives after a click can reach
        // this activity; YeSDKCallbackHelper skips the game while no callback is set.
        YeSDK.getInstance().setActivity(this);
        YeSDK.getInstance().setYeSDKCallback(this);
        try {
            YeSDK.getInstance().getInitInfo().getInitJsonObject()
                    .put("mt_appid", getIntent().getStringExtra(EXTRA_APP_ID))
                    .put("mt_appkey", getIntent().getStringExtra(EXTRA_APP_KEY));
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, so onCreate fails rather than
            // continuing with incomplete init info.
            throw new IllegalStateException(e);
        }
        // Set during creation, before any button can be clicked, so a Pay click always finds a
        // role with a server name.
        RoleInfo role = new RoleInfo();
        role.setServerName("S1");
        YeSDK.getInstance().setRoleInfo(role);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The buttons are kept in public fields so that code outside the activity can call
        // performClick on them.
        init = button(layout, "Init", v -> YeSDK.getInstance().init());
        login = button(layout, "Login", v -> YeSDK.getInstance().login());
        pay = button(layout, "Pay 6.00", v -> YeSDK.getInstance().pay(order()));
        logout = button(layout, "Logout", v -> YeSDK.getInstance().logout());
        setContentView(layout);
    }

    /**
     * Buttons are appended to the vertical layout in call order, which stacks them as Init, Login,
     * Pay, Logout.
     */
    private Button button(LinearLayout layout, String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        layout.addView(button);
        return button;
    }

    /** The order the pay button sends: 60 gems for 6.00 yuan. */
    public static PayInfo order() {
        PayInfo info = new PayInfo();
        info.setProductId("gem60");
        info.setProductName("60 gems");
        info.setProductPrice(6.0);
        // Each call reads a new nanoTime, so two Pay clicks send two orders with different ids of
        // the form "order-" followed by digits.
        info.setYesdkOrderId("order-" + System.nanoTime());
        return info;
    }

    private void received(String what) {
        System.out.println("YeSDK callback: " + what);
        // The line is printed first and then appended, so the list keeps the order in which the
        // results arrived.
        callbacks.add(what);
    }

    @Override public void onInitSuccess() { received("onInitSuccess"); }
    @Override public void onInitFailure() { received("onInitFailure"); }
    @Override public void onLoginSuccess() { received("onLoginSuccess token=" + YeSDK.getInstance().getUserInfo().getPlatformToken()); }
    @Override public void onLoginFailure() { received("onLoginFailure"); }
    @Override public void onLogoutSuccess() { received("onLogoutSuccess"); }
    @Override public void onPaySuccess(PayInfo payInfo) { received("onPaySuccess " + payInfo.getProductId()); }
    @Override public void onPayCancel(PayInfo payInfo) { received("onPayCancel " + payInfo.getProductId()); }
    @Override public void onPayFailure(PayInfo payInfo) { received("onPayFailure " + payInfo.getProductId()); }

    /**
     * Each forwarded call goes through YeSDK.getPlugin, which creates the plug-in on first use and
     * throws IllegalStateException if it cannot, so the first lifecycle step fails when no plug-in
     * class loads.
     */
    @Override protected void onStart() { super.onStart(); YeSDK.getInstance().onStart(); }
    @Override protected void onResume() { super.onResume(); YeSDK.getInstance().onResume(); }
    @Override protected void onPause() { super.onPause(); YeSDK.getInstance().onPause(); }
    @Override protected void onStop() { super.onStop(); YeSDK.getInstance().onStop(); }
    @Override protected void onRestart() { super.onRestart(); YeSDK.getInstance().onRestart(); }
    @Override protected void onDestroy() { super.onDestroy(); YeSDK.getInstance().onDestroy(); }
}
