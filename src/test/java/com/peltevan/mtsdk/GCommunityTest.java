/*
 * Tests the G entry of the floating panel and the screenshot share page in Robolectric, reusing
 * FloatingWindowTest's reflection helpers. Before each test, app_g and app_jp are turned on in the
 * app's INIT flags. A test then logs in a saved account, taps the float button and follows one
 * entry: a maintenance notice or an Intent into the G package, the nickname page when the nickname
 * is empty, or the share fragment with its mosaic editor, album pick and title checks before a
 * topic is posted. assertGOpened ties the started Intent's extras to the account, the AuthInfo
 * JSON and the plug-in install.
 */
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
import android.content.pm.PackageInfo;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import example.ExampleHarness;
import stub.CommunityApi;
import stub.PassportApi;
import stub.PlatformStandIn;

/** The G entry of the floating panel: status check, G auth, the nickname page and the G plug-in. */
public class GCommunityTest extends ExampleHarness {
    /**
     * The package name that the started Intent's component must carry.
     */
    static final String G = "mtp.peltevan.com.singlegquan";

    /** G on in INIT. */
    @Before
    public void gOn() throws Exception {
        // Runs before each test body, and so before initGame, which lets INIT see both flags.
        standIn.apps.get(APP_ID).flags.put("app_g", 1).put("app_jp", 1);
    }

    /** Logs in as a saved account with the given nickname, as ExampleHarness.loginAs does. */
    PassportApi.Account login(String acc, String nickname) {
        // Sets the nickname on the returned account; an empty one makes the G entry open the
        // nickname page first.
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
        // A one-element array lets the lambda keep the Intent it finds. Each poll takes the next
        // started activity, so any Intent that is not for G is dropped.
        Intent[] started = new Intent[1];
        waitUntil("G started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent() != null && G.equals(started[0].getComponent().getPackageName()));
        return started[0];
    }

    static void assertGOpened(Intent g, PassportApi.Account account) throws Exception {
        assertEquals(G, g.getComponent().getPackageName());
        assertEquals(APP_ID, g.getStringExtra("appid"));
        JSONObject auth = new JSONObject(g.getStringExtra("AuthInfo"));
        // The uid and token in AuthInfo have to match both the account and the separate
        // accessToken extra.
        assertEquals(account.uid, auth.getJSONObject("user").getString("uid"));
        assertEquals(auth.getString("accessToken"), g.getStringExtra("accessToken"));
        assertEquals(auth.getJSONObject("app").getLong("forumId"), g.getLongExtra("forumId", 0));
        assertEquals(MtConfig.mtUserInfo.getRid(), g.getStringExtra("requestId"));
        assertTrue(g.getStringExtra("useragent").startsWith("GuluGulu/SDK/" + APP_ID));
        boolean installed = false;
        // Scans the packages DroidPlugin has installed; with |= any single match is enough.
        for (PackageInfo p : PluginManager.getInstance().getInstalledPackages(0)) installed |= G.equals(p.packageName);
        assertTrue("installed through DroidPlugin", installed);
        assertTrue(PluginHelper.getInstance().getContext() != null);
    }

    @Test
    public void theGEntryChecksTheStatusAuthsAndStartsThePlugIn() throws Exception {
        initGame();
        PassportApi.Account account = login("dave", "Dave");
        // While maintenance is set, the entry shows that text in a dialog instead of opening G;
        // once it is cleared, a second tap starts G.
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
        // An empty nickname sends the entry to the nickname page; after but_save, G is started
        // from that page rather than from the game.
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

    static SharePictureActivity sharePage(android.app.Activity game) {
        SharePictureActivity[] page = new SharePictureActivity[1];
        // Polls the fragment tagged createPost until its closeImageButton is visible.
        waitUntil("the share page with its picture", () -> (page[0] = (SharePictureActivity) game.getFragmentManager()
                .findFragmentByTag("createPost")) != null && page[0].getView() != null
                && page[0].getView().findViewById(ResUtil.getId("closeImageButton")).getVisibility() == View.VISIBLE);
        return page[0];
    }

    static void send(SharePictureActivity page, String title, String toast) {
        ((EditText) page.getView().findViewById(ResUtil.getId("titleEditText"))).setText(title);
        // A null toast skips the toast check, which the successful send relies on.
        page.getView().findViewById(ResUtil.getId("but_close")).performClick();
        idle();
        if (toast != null) assertEquals(page.getString(ResUtil.getString(toast)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenshotIsEditedOrPickedChecksItsTitleAndIsPostedToG() throws Exception {
        initGame();
        PassportApi.Account account = login("frank", "Frank");
        tapFloat();
        view("ivButShot").performClick();
        SharePictureActivity page = sharePage(game);
        View root = page.getView();

        // a mosaic tap while there is no picture only says so; once the capture comes, it opens
        root.findViewById(ResUtil.getId("closeImageButton")).performClick();
        idle();
        root.findViewById(ResUtil.getId("but_mosaic")).performClick();
        assertEquals(page.getString(ResUtil.getString("mtp_float_share_errTxt_rule2")), ShadowToast.getTextOfLatestToast());
        SharePictureActivity.setImageByShotScreenThread(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        idle();
        root.findViewById(ResUtil.getId("but_mosaic")).performClick();
        ScreenShootActivity editor = startedScreen(ScreenShootActivity.class);
        MosaicView canvas = editor.findViewById(ResUtil.getId("mosaicView"));
        click(editor, "color2");
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // One drag from corner to corner in color2; but_ok then finishes the editor and puts a new
        // bitmap of the same width on the page.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, canvas.getWidth() - 5, canvas.getHeight() - 5, 0));
        Bitmap before = ScreenShootActivity.screenshoot;
        click(editor, "but_ok");
        assertTrue(editor.isFinishing());
        Bitmap edited = ((BitmapDrawable) ((ImageView) root.findViewById(ResUtil.getId("screenImageView"))).getDrawable()).getBitmap();
        assertTrue("the editor's picture is back on the page", edited != before && edited.getWidth() == before.getWidth());

        root.findViewById(ResUtil.getId("closeImageButton")).performClick();
        idle();
        // With no picture, even a valid title is refused with the same rule2 toast.
        send(page, "A fine day", "mtp_float_share_errTxt_rule2");
        root.findViewById(ResUtil.getId("rectangleImageView")).performClick();
        AlbumChooseActivity album = startedScreen(AlbumChooseActivity.class);
        // The album page starts ACTION_PICK for a result; the test answers it with a 40x30 JPEG
        // served from a registered content Uri.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(album.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        sharePage(game);

        // Empty, blank and short titles each give their own toast.
        send(page, "", "mtp_float_share_errTxt_rule1");
        send(page, "   ", "tips_post_title_valid_text_not_null");
        send(page, "Day", "tips_post_title_valid_text_limit");
        ((EditText) root.findViewById(ResUtil.getId("sendEditText"))).setText("Look at this");
        // Resetting the toasts first means that a null toast afterwards shows the successful send
        // raised none.
        ShadowToast.reset();
        send(page, "A fine day", null);
        assertGOpened(gStarted(game), account);
        CommunityApi.Topic topic = standIn.community.topics.get(0);
        assertEquals("A fine day", topic.title);
        assertEquals("Look at this", topic.textContent);
        assertEquals(account.uid, topic.authorUid);
        byte[] image = standIn.community.images.get(topic.imageIds.get(0));
        // The uploaded image starts with the JPEG start-of-image marker 0xFF 0xD8.
        assertEquals(0xFF, image[0] & 0xFF);
        assertEquals(0xD8, image[1] & 0xFF);
        assertTrue(page.isRemoving() || page.getActivity() == null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());


        // camera mode: its button starts a new share page
        assertTrue((Boolean) FloatingWindowTest.field(FloatingWindowTest.window(), "_camMode"));
        view("ivButCamera").performClick();
        idle();
        assertTrue(game.getFragmentManager().findFragmentByTag("createPost") != page);
    }
}
