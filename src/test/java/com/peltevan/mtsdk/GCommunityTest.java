package com.peltevan.mtsdk;

import static com.peltevan.mtsdk.FloatingWindowTest.dialogText;
import static com.peltevan.mtsdk.FloatingWindowTest.latestDialog;
import static com.peltevan.mtsdk.FloatingWindowTest.tapFloat;
import static com.peltevan.mtsdk.FloatingWindowTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.morgoo.droidplugin.PluginHelper;
import com.morgoo.droidplugin.pm.PluginManager;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import example.ExampleHarness;
import stub.PassportApi;
import stub.PlatformStandIn;

/** The G entry of the floating panel: status check, G auth, the nickname page and the G plug-in. */
public class GCommunityTest extends ExampleHarness {
    static final String G = "mtp.peltevan.com.singlegquan";

    /** G on in INIT, and the plug-in's launcher known to the package manager (DroidPlugin's hook). */
    @Before
    public void gOn() throws Exception {
        standIn.apps.get(APP_ID).flags.put("app_g", 1).put("app_jp", 1);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(G);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = G;
        info.activityInfo.name = G + ".MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, info);
    }

    /** Logs in as a saved account with the given nickname, as ExampleHarness.loginAs does. */
    PassportApi.Account login(String acc, String nickname) {
        PassportApi.Account account = standIn.passport.addAccount(acc, PlatformStandIn.md5("secret1"), false);
        account.nickname = nickname;
        RuntimeEnvironment.getApplication().getSharedPreferences("mtsdk_user", Context.MODE_PRIVATE).edit()
                .putString("acc", acc).putString("pwd", PlatformStandIn.md5("secret1")).putString("lt", "0").commit();
        game.login.performClick();
        startedScreen(MTPPassportRootAty.class);
        waitForCallback("onLoginSuccess");
        waitUntil("the float button", () -> MTSDK.getInstance().getFloatingShowStatus());
        return account;
    }

    static Intent gStarted(android.app.Activity from) {
        Intent[] started = new Intent[1];
        waitUntil("G started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    static void assertGOpened(Intent g, PassportApi.Account account) throws Exception {
        assertEquals(G, g.getComponent().getPackageName());
        assertEquals(APP_ID, g.getStringExtra("appid"));
        JSONObject auth = new JSONObject(g.getStringExtra("AuthInfo"));
        assertEquals(account.uid, auth.getJSONObject("user").getString("uid"));
        assertEquals(auth.getString("accessToken"), g.getStringExtra("accessToken"));
        assertEquals(auth.getJSONObject("app").getLong("forumId"), g.getLongExtra("forumId", 0));
        assertEquals(MtConfig.mtUserInfo.getRid(), g.getStringExtra("requestId"));
        assertTrue(g.getStringExtra("useragent").startsWith("GuluGulu/SDK/" + APP_ID));
        boolean installed = false;
        for (PackageInfo p : PluginManager.getInstance().getInstalledPackages(0)) installed |= G.equals(p.packageName);
        assertTrue("installed through DroidPlugin", installed);
        assertTrue(PluginHelper.getInstance().getContext() != null);
    }

    @Test
    public void theGEntryChecksTheStatusAuthsAndStartsThePlugIn() throws Exception {
        initGame();
        PassportApi.Account account = login("dave", "Dave");
        standIn.community.maintenance = "The community is down for maintenance";
        tapFloat();
        view("ivButForum").performClick();
        waitUntil("the notice", () -> latestDialog() != null && dialogText(latestDialog()).equals(standIn.community.maintenance));

        standIn.community.maintenance = null;
        view("ivButForum").performClick();
        assertGOpened(gStarted(game), account);
    }

    @Test
    public void withoutANicknameTheGEntryOpensTheNicknamePageFirst() throws Exception {
        initGame();
        PassportApi.Account account = login("erin", "");
        tapFloat();
        view("ivButForum").performClick();
        MTPUsercenterRootAty page = startedScreen(MTPUsercenterRootAty.class);
        assertEquals(Defines.INTENT_ACTION_NICKNAME, page.getIntent().getAction());
        ((EditText) page.findViewById(ResUtil.getId("et_nickname"))).setText("Erin");
        click(page, "but_save");
        waitUntil("the nickname", () -> "Erin".equals(account.nickname));
        assertGOpened(gStarted(page), account);
    }
}
