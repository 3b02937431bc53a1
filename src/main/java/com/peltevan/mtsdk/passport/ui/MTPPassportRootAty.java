/*
 * Hosts the SDK's passport screens (auth, login, registration, password recovery, account update,
 * activation and real-name) in one fixed-size activity by swapping fragments into a single
 * container. The fragments list works as the back stack: each jump method creates a fresh
 * fragment, replaces the container's content and appends it, while the auth, no-auth and
 * jumpLoginFragment paths clear the list first so their screen becomes the new root. goBack pops
 * by showing the second-to-last entry again. A back press on the last screen, a tap outside the
 * box or a user-flagged finish reports a cancelled login through MTSDK._callback unless the user
 * is a guest. showFragment picks the first screen from the launching intent's action, and
 * onActResume passes that intent to the authorization login on every resume.
 */
package com.peltevan.mtsdk.passport.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.ui.BaseAty;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.model.GuluUserInfo;
import com.peltevan.mtsdk.model.MTUserInfo;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.fragment.MTPAccountLoadingFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPAccountUpdateFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPActiationFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPAuthFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPBindAccountFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPFindPasswordByMailFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPFindPasswordByPhoneFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPFindPasswordChooseWayFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPFindPasswordFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPLoginFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPNoAuthFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPPhoneRegSetPasswordFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPRegisterFragment;
import com.peltevan.mtsdk.passport.ui.fragment.MTPUserNameRegFragment;
import com.peltevan.mtsdk.realname.view.RealNameConfirmView;
import com.peltevan.mtsdk.realname.view.RealNameViewDialogImpl;
import com.peltevan.mtsdk.realname.view.TransferFragment;
import com.peltevan.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle work goes through BaseAty's onAct* overrides. onActCreate calls initView, initData and
 * initEvent in that order before showFragment, because every jump method uses rootViewId, which
 * initData resolves.
 */
public class MTPPassportRootAty extends BaseAty {
    /**
     * userClose is set from outside through setUserClose, and userBack is set by goBack. Either
     * one makes onActFinish report the close, unless userTouchOut shows the tap-outside path
     * already reported it.
     */
    private boolean userClose;
    private boolean userBack;
    /**
     * Copied from MtConfig once in initData, so a later reassignment of MtConfig.mtUserInfo is not
     * seen here. guestLogin reads getRid from it, so it must be set before that call.
     */
    private MTUserInfo userInfo;
    private GuluUserInfo guluUserInfo;
    private Context mContext;

    //游戏渠道
    private String channel;
    //游戏ID
    private String appId;
    /**
     * Layout id of the container that every fragment transaction replaces. It stays 0 until
     * initData resolves it by resource name.
     */
    private int rootViewId;
    /**
     * Raw list of the fragments in the order they were shown. The last entry is the visible screen
     * and the second-to-last is where back returns. goBack casts entries to Fragment, so only
     * fragments belong here. Only the loading screen is also pushed onto the FragmentManager back
     * stack.
     */
    private ArrayList fragments = new ArrayList();
    /**
     * Marks that closeWindow(false) already finished the activity and reported the cancel, so
     * onActFinish skips its own report.
     */
    private boolean userTouchOut;
    /**
     * Each of these holds the most recent instance of its screen. Every jump overwrites it with a
     * new object, and the list keeps any older instances.
     */
    private MTPLoginFragment mLoginFragment;
    private MTPRegisterFragment mRegFragment;
    private MTPAuthFragment mAuthGuluFragment;
    private MTPUserNameRegFragment mUserRegFragment;
    private MTPFindPasswordFragment mFindPasswordFragment;
    private MTPFindPasswordChooseWayFragment mFindPasswordChooseWayFragment;
    private MTPFindPasswordByMailFragment mFindPasswordByMailFragment;
    private MTPFindPasswordByPhoneFragment mFindPasswordByPhoneFragment;
    private MTPPhoneRegSetPasswordFragment mPhoneSetPasswordFragment;
    private MTPBindAccountFragment mBindAccountFragment;
    private MTPNoAuthFragment mNoAuthFragment;
    private MTPActiationFragment mMTPActiationFragment;

    private MTPAccountUpdateFragment mMTPAccountUpdateFragment;

    private MTPAccountLoadingFragment mAccountLoadingFragment;

    private RealNameViewDialogImpl mRealNameViewDialogImpl;
    private TransferFragment mTransferFragment;
    private RealNameConfirmView mRealNameConfirmView;

    /**
     * root布局
     */
    private View rootView;

    public static String boxTitleCenterAreaContainerResName = "rl_title_center";

    /**
     * 输入框过滤规则：删除最后输入的非标准 ASCII 可见字符（第33至126号）
     */
    public TextWatcher textWatcherRule = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable edt) {
            try {
                // Deleting from the Editable inside afterTextChanged runs the watchers again on
                // the shorter text. A trailing run of rejected characters is therefore stripped
                // one at a time. For example, pasting "ab  " leaves "ab", while a space before an
                // accepted character, as in "a b", survives because only the end is ever checked.
                String text = edt.toString();

                if (text.length() > 0) {
                    String last = text.substring(text.length() - 1, text.length());
                    // The UTF-16 code unit of the last character. Non-ASCII characters are above
                    // 126, so they are removed as well.
                    int code = last.toCharArray()[0];

                    // Only the last character is checked, the first one included. Codes 33 to 126
                    // are kept: typing a space (32) after "ab" deletes it, while "ab~" (126)
                    // stays.
                    if (code < 33 || code > 126) {
                        edt.delete(text.length() - 1, text.length());
                    }
                }
            } catch (Exception e) {
                // On any exception the text is left unchanged and only logged.
                log.e(e);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    protected void initView() {
        // Only logs the display density; views are built later by the fragments.
        log.i("get: " + getResources().getDisplayMetrics().density);
    }

    @Override
    protected void initData() {
        // Resolved by name through ResUtil, so the layout must define mtp_passport_root_layout.
        rootViewId = ResUtil.getId("mtp_passport_root_layout");

        //用户账号数据
        userInfo = MtConfig.mtUserInfo;
        guluUserInfo = MtConfig.guluUserInfo;
        channel = MtConfig.mtAppChannel;
        appId = MtConfig.mtAppId;
    }

    @Override
    protected void initEvent() {
    }

    //判断手指触摸的点是否在区域外
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        // The event position is compared with the decor view's size, widened by the window touch
        // slop on each side. With a width of 828 and a slop of 16, x = 840 still counts as inside,
        // while x = 850 or x = -20 is outside.
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    @Override
    protected void onActFinish() {
        super.onActFinish();
        log.i("finish");
        overridePendingTransition(-1, -1);
        // loadingDialog comes from BaseAty. It is dismissed here so the dialog does not outlive
        // the finishing activity.
        loadingDialog.dismiss();

        //关闭页面成功
        // closeWindow reads the top screen, so the list is cleared only afterwards.
        if ((this.userBack && !userTouchOut) || (this.userClose && !userTouchOut)) {
            closeWindow(true);
        }
        // Clearing the list means a reused instance of this class starts with no history.
        fragments.clear();
    }

    @Override
    protected void onActCreate(Bundle savedInstanceState) {
        log.i("passportRoot::onCreate");

        //手机横屏，页面会变拉伸变形,固定好界面宽度
        rootView = LayoutInflater.from(this).inflate(ResUtil.getLayout("mtp_passport_root"), null);
        setContentView(rootView);

        //窗口样式一致
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dip2px(this, 276.0F), Utils.dip2px(this, 302.0F));
        rootView.setLayoutParams(lp);

        // The activity itself; getContext and isOutOfBounds use it.
        mContext = this;

        // initData must run before showFragment, because the jump methods need rootViewId.
        initView();
        initData();
        initEvent();
        showFragment();
    }

    @Override
    protected void onActResume() {
        log.i("resume");
        //处理玩家登陆
        MtCore.authorizationLogin.tryLogin(getIntent(), this);
    }

    @Override
    protected void onActPause() {
    }

    @Override
    protected void onActResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onActTouchEvent(MotionEvent event) {
        // Only the initial ACTION_DOWN counts, and only once the decor view exists, so a drag that
        // leaves the box does not close it.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(mContext, event) && getWindow().peekDecorView() != null) {
            //关闭弹窗
            // A tap outside the activation or real-name screens leaves the window open. The top
            // entry is read without a size check, so the list must already hold a fragment.
            if (!(fragments.get(fragments.size() - 1) instanceof MTPActiationFragment) && !(fragments.get(fragments.size() - 1) instanceof RealNameViewDialogImpl) && !(fragments.get(fragments.size() - 1) instanceof RealNameConfirmView)) {
                closeWindow(false);
                log.i("touch outside");
            }
        }
        // Always returns false, so the touch is never marked as consumed here.
        return false;
    }

    @Override
    public void onActBackPressed() {
        log.i("onBackPressed");
        goBack();
    }

    public void goBack() {
        // Back does nothing when the list is empty or when the top screen is loading, activation,
        // transfer, real-name fill or real-name confirm, so the user cannot leave those screens
        // with the back key.
        if (fragments.size() > 0 && !(fragments.get(fragments.size() - 1) instanceof MTPAccountLoadingFragment)
                && !(fragments.get(fragments.size() - 1) instanceof MTPActiationFragment)
                && !(fragments.get(fragments.size() - 1) instanceof TransferFragment)
                && !(fragments.get(fragments.size() - 1) instanceof RealNameViewDialogImpl)
                && !(fragments.get(fragments.size() - 1) instanceof RealNameConfirmView)) {
            if (1 == fragments.size()) {
                // With one screen left, back falls through to the activity's default behaviour
                // instead of swapping fragments. Only this press closes the box, so only it is
                // reported as a close from onActFinish.
                userBack = true;
                super.onActBackPressed();
            } else {
                // The earlier instance is shown again rather than a new one. For example, the list
                // [Auth, Login, Reg] becomes [Auth, Login] with Login visible.
                Fragment tempFragment = (Fragment) fragments.get(fragments.size() - 2);

                if (getCurrentFocus() != null) {
                    //去掉键盘
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(this.getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // commitAllowingStateLoss lets the swap go ahead even after the activity state was
                // saved, at the risk of the transaction being dropped on restore. Every jump
                // method commits the same way.
                getSupportFragmentManager().beginTransaction()
                        .replace(rootViewId, tempFragment)
                        .commitAllowingStateLoss();

                // The popped entry is the screen just replaced, so the list keeps matching what is
                // shown.
                fragments.remove(fragments.size() - 1);
            }
        }
    }

    /**
     * Does nothing for guest users. It also returns early while the loading screen is on top, so
     * neither a tap outside nor finish can cancel an ongoing load. onlyCall true only reports the
     * cancel; false also finishes the activity.
     */
    private void closeWindow(boolean onlyCall) {
        if (!MtCore.instance().isGuest()) {
            if (fragments.size() > 0) {
                Object currentFragment = fragments.get(fragments.size() - 1);
                if (currentFragment instanceof MTPAccountLoadingFragment) {
                    return;
                }
            }
            log.i("closeWindow");
            if (!onlyCall) {
                // Set only when the tap really closes the window, so that onActFinish does not
                // report this close a second time.
                userTouchOut = true;
                finish();
            }

            // Resets both login flags before telling the game callback that login ended with code
            // -2 and an empty message.
            MtConfig.isLogin = false;
            MtConfig.isLogining = false;
            MTSDK._callback.onLogin(-2, "");
        }
    }

    public void showFragment() {
        // An empty or unrecognised action falls through to the auth screen. For example,
        // INTENT_ACTION_REGISTER_BIND opens registration with the argument bind set to true.
        if (!TextUtils.isEmpty(getIntent().getAction())) {
            String action = getIntent().getAction();
            if (action.equals(Defines.INTENT_ACTION_LOADING)) {
                Log.d("mtsdk", "showFragment,jumpAccountLoadingFragment");
                jumpAccountLoadingFragment();
                return;
            } else if (action.equals(Defines.INTENT_ACTION_REGISTER_BIND)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("bind", true);
                jumpRegFragment(bundle);
                return;
            } else if (action.equals(Defines.INTENT_ACTION_LOGIN)) {
                jumpLoginFragmentNoRefer();
                return;
            } else if (action.equals(Defines.INTENT_ACTION_NO_AUTH)) {
                jumpNoAuthFragment();
                return;
            } else if (action.equals(Defines.INTENT_ACTION_UPDATE_ACCOUNT)) {
                jumpAccountUpdateFragment();
                return;
            }
        }
        jumpAuthGuluFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log.i("onKeyDown::keyCode->" + keyCode);
        // Only logs the key; back handling itself goes through onActBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A true value makes onActFinish report the close as a cancelled login, unless the tap-outside
     * path already did.
     */
    public void setUserClose(boolean userClose) {
        this.userClose = userClose;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The loading dialog owned by BaseAty, which guestLogin shows and hides.
     */
    public Dialog getHugDialogObj() {
        return loadingDialog;
    }

    public MTUserInfo getUserInfo() {
        return userInfo;
    }

    public GuluUserInfo getGuluUserInfo() {
        return guluUserInfo;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Returns appId, the same MtConfig.mtAppId value that guestLogin sends under the key pid.
     */
    public String getPid() {
        return appId;
    }

    /**
     * 调用gulugulu授权登录
     */
    public void sendData2Gulugulu() {
        log.i("调用gulugulu授权登录");
        MtCore.authorizationLogin.SendDataToGulugulu(this);
    }

    /**
     * Builds a detached TextView, so the caller must add it to a layout. The text is looked up by
     * resource name, the colour comes from container_title, and the dimension is converted with
     * Utils.px2dip and applied in sp units.
     */
    public TextView setBoxTitle(String titleResName, Context context) {
        TextView tvTitle = new TextView(context);
        ViewGroup.LayoutParams lpTitle = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTitle.setLayoutParams(lpTitle);
        tvTitle.setTextColor(getResources().getColor(ResUtil.getColor("container_title")));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(getContext(), getResources().getDimension(ResUtil.getDimen("mtp_text_container_title_normal"))));
        tvTitle.setText(getString(ResUtil.getString(titleResName)));

        return tvTitle;
    }

    public void removeFragments() {
    }

    /**
     * validPasswordInput hides the container with INVISIBLE, so the error line keeps its space in
     * the layout.
     */
    public void showError(LinearLayout container, TextView tvError, String errContent) {
        container.setVisibility(View.VISIBLE);
        tvError.setText(errContent);
    }

    /**
     * An empty button text falls back to the common confirm string. funcYes is handed to MtCore's
     * dialog unchanged and may be null, as guestLogin's failure path passes it.
     */
    public void showMTDialog(String title, String content, String butText, Runnable funcYes) {
        if (TextUtils.isEmpty(title)) {
            title = getString(ResUtil.getString("tips_common_title"));
        }
        if (TextUtils.isEmpty(butText)) {
            butText = getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
        }
        MtCore.instance().showDialog(this, content, butText, false, funcYes);
    }

    //定义全局变量，（LOADING防重入)
    public boolean loading = false;

    //加载菊花
    /*
     * 1.跳转
     */
    public void jumpAccountLoadingFragment() {
        if (!loading) {//如果正在LOADING，跳出
            loading = true;
        } else {
            return;
        }
        // This is the only transaction that also calls addToBackStack, and the screen is still
        // appended to the list like the others.
        mAccountLoadingFragment = new MTPAccountLoadingFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mAccountLoadingFragment, "AccountLoadingFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
        fragments.add(mAccountLoadingFragment);
    }

    /**
     * 2.跳转
     */
    public void jumpAuthGuluFragment() {
        // Clearing first makes the auth screen the single entry, so back on it closes the box
        // through the one-entry branch of goBack.
        fragments.clear();
        mAuthGuluFragment = new MTPAuthFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mAuthGuluFragment, "AuthGuluFragment")
                .commitAllowingStateLoss();
        fragments.add(mAuthGuluFragment);
    }

    /**
     * 3.跳转
     */
    public void jumpNoAuthFragment() {
        fragments.clear();
        mNoAuthFragment = new MTPNoAuthFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mNoAuthFragment, "NoAuthFragment")
                .commitAllowingStateLoss();
        fragments.add(mNoAuthFragment);
    }

    //登录中间层
    public void jumpLoginFragment() {
        mLoginFragment = new MTPLoginFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mLoginFragment, "LoginFragment")
                .commitAllowingStateLoss();

        //初始化列表，添加的有进度条类型，暗坑
        fragments.clear();

        //添加到集合里（方便返回）
        fragments.add(mLoginFragment);
    }

    /**
     * Unlike jumpLoginFragment, this keeps the existing entries, so back returns to the previous
     * screen. showFragment uses it at start-up, when the list is empty.
     */
    public void jumpLoginFragmentNoRefer() {
        mLoginFragment = new MTPLoginFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mLoginFragment, "LoginFragment")
                .commitAllowingStateLoss();
        fragments.add(mLoginFragment);
    }


    /**
     * A null bundle leaves the register fragment without arguments.
     */
    public void jumpRegFragment() {
        jumpRegFragment(null);
    }

    /*
     * 1.跳转
     */
    public void jumpRegFragment(Bundle bundle) {
        log.i("jumpRegFragment");
        mRegFragment = new MTPRegisterFragment();
        if (bundle != null) {
            //有参数，才传递(默认是注册类型)
            mRegFragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mRegFragment, "RegisterFragment")
                .commitAllowingStateLoss();
        fragments.add(mRegFragment);
    }


    /**
     * 2.跳转
     * MTPUserNameRegFragment(三方用户名注册页)
     */
    public void jumpUserRegFragment() {
        mUserRegFragment = new MTPUserNameRegFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mUserRegFragment, "UserRegFragment")
                .commitAllowingStateLoss();
        fragments.add(mUserRegFragment);
    }



    /**
     * 3.跳转
     * MTPFindPasswordFragment(用户名找回密码界面)
     */
    public void jumpFindPasswordFragment() {
        mFindPasswordFragment = new MTPFindPasswordFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mFindPasswordFragment, "FindPasswordFragment")
                .commitAllowingStateLoss();
        fragments.add(mFindPasswordFragment);
    }

    /**
     * 4.跳转
     * MTPFindPasswordChooseWayFragment(选择找回方式界面)
     */
    public void jumpFindPasswordChooseWayFragment(String acc, String uid) {
        // The arguments are read by the fragment under the keys account and uid, and a null value
        // is stored as-is.
        mFindPasswordChooseWayFragment = new MTPFindPasswordChooseWayFragment();
        //传递参数
        Bundle bundle = new Bundle();
        bundle.putString("account", acc);
        bundle.putString("uid", uid);
        mFindPasswordChooseWayFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mFindPasswordChooseWayFragment, "FindPasswordChooseWayFragment")
                .commitAllowingStateLoss();
        fragments.add(mFindPasswordChooseWayFragment);
    }

    /**
     * 5.跳转
     * MTPFindPasswordByMailFragment(邮箱找回密码界面)
     */
    public void jumpFindPasswordByMailFragment(String acc, String mail) {
        mFindPasswordByMailFragment = new MTPFindPasswordByMailFragment();
        //传递参数
        Bundle bundle = new Bundle();
        bundle.putString("account", acc);
        bundle.putString("mail", mail);
        mFindPasswordByMailFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mFindPasswordByMailFragment, "FindPasswordByMailFragment")
                .commitAllowingStateLoss();
        fragments.add(mFindPasswordByMailFragment);
    }


    /**
     * 6.跳转
     * MTPFindPasswordByPhoneFragment(手机找回密码界面)
     */
    public void jumpFindPasswordByPhoneFragment(String acc, String phone, String realPhone) {
        mFindPasswordByPhoneFragment = new MTPFindPasswordByPhoneFragment();
        //传递参数
        Bundle bundle = new Bundle();
        bundle.putString("account", acc);
        bundle.putString("phone", phone);
        bundle.putString("realphone", realPhone);//真实的手机号
        mFindPasswordByPhoneFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mFindPasswordByPhoneFragment, "FindPasswordByPhoneFragment")
                .commitAllowingStateLoss();
        fragments.add(mFindPasswordByPhoneFragment);
    }

    /**
     * 7.跳转
     * MTPPhoneRegSetPasswordFragment(手机短信重置密码)
     */
    public void jumpPhoneResetPasswordFragment(String action, String phone, String code) {
        // The phone number is stored under account, not phone, together with the SMS code and the
        // action string.
        mPhoneSetPasswordFragment = new MTPPhoneRegSetPasswordFragment();
        //传递参数
        Bundle bundle = new Bundle();
        bundle.putString("account", phone);
        bundle.putString("code", code);
        bundle.putString("action", action);
        mPhoneSetPasswordFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mPhoneSetPasswordFragment, "ResetPasswordByPhoneFragment")
                .commitAllowingStateLoss();
        fragments.add(mPhoneSetPasswordFragment);
    }

    /**
     * 8.跳转
     * MTPBindAccountFragment(用户名绑定注册)
     */
    public void jumpBindAccountFragment() {
        mBindAccountFragment = new MTPBindAccountFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mBindAccountFragment, "BindAccountFragment")
                .commitAllowingStateLoss();
        fragments.add(mBindAccountFragment);
    }


    /**
     * 9.跳转
     * MTPAccountUpdateFragment(账号升级页)
     */
    public void jumpAccountUpdateFragment() {
        mMTPAccountUpdateFragment = new MTPAccountUpdateFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mMTPAccountUpdateFragment, "MTPAccountUpdateFragment")
                .commitAllowingStateLoss();
        fragments.add(mMTPAccountUpdateFragment);
    }


    /**
     * 10.跳转
     * MTPActiationFragment(激活页)
     */
    public void jumpActivationFragment() {
        mMTPActiationFragment = new MTPActiationFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mMTPActiationFragment, "MTPActiationFragment")
                .commitAllowingStateLoss();
        fragments.add(mMTPActiationFragment);
    }


    public void jumpRealNameFillFragment() {

        // Landscape resizes the box to 450 x 314 dp; portrait uses wrap-content width and 320 dp
        // height. The new size remains for all later screens.
        int orientation = getResources().getConfiguration().orientation; //获取屏幕方向
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//屏幕转至水平方向
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dip2px(this, 450), Utils.dip2px(this, 314));
            rootView.setLayoutParams(lp);
        }else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px(this, 320));
            rootView.setLayoutParams(lp);
        }

        // Once this is on top, both back and a tap outside are ignored, so the user stays on the
        // real-name screen.
        mRealNameViewDialogImpl = new RealNameViewDialogImpl();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mRealNameViewDialogImpl, "mRealNameViewDialogImpl")
                .commitAllowingStateLoss();
        fragments.add(mRealNameViewDialogImpl);
    }

    /**
     * 11.跳转
     * TransferFragment(过渡页)
     */
    public void jumpTransferFragment() {
        // On top of the list, back is ignored, but a tap outside can still close the window
        // because closeWindow only guards against the loading screen.
        mTransferFragment = new TransferFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mTransferFragment, "mTransferFragment")
                .commitAllowingStateLoss();
        fragments.add(mTransferFragment);
    }

    /**
     * 12.跳转
     * RealNameConfirmView(输入回填)
     */
    public void jumpRealNameConfirmView(String realName , String cardId) {
        // Prefills the confirm screen with the name and ID number entered earlier, under the keys
        // realName and cardId.
        mRealNameConfirmView = new RealNameConfirmView();
        Bundle bundle = new Bundle();
        bundle.putString("realName", realName);
        bundle.putString("cardId", cardId);
        mRealNameConfirmView.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(rootViewId, mRealNameConfirmView, "mRealNameConfirmView")
                .commitAllowingStateLoss();
        fragments.add(mRealNameConfirmView);
    }


    //玩家快速体验登陆
    public void guestLogin() {
        // The guest account is the GUID that Utils produces for this device and channel. The empty
        // password is still sent as its MD5 hash, and the login type goes out both as the string
        // lt and as an Integer argument to MtCore.login.
        String acc = Utils.getGuid(getContext(), MtConfig.mtAppChannel);//游客登录取游客的token为账号
        String pwd = "";
        String logintype = "5";

        String loginUrl = HttpContants.getUrl(HttpContants.USER_LOGIN);
        log.d("onClick::guest login->url: " + loginUrl);
        loadingDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("rid", userInfo.getRid());
            data.put("acc", acc);
            data.put("pwd", Utils.MD5(pwd));
            data.put("pid", MtConfig.mtAppId);
            data.put("info", Utils.getDeviceId(mContext));
            data.put("channel", MtConfig.mtAppChannel);
            data.put("lt", logintype);
        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(data, loginUrl, 1);
        MtCore.instance().login(this, url, Integer.valueOf(logintype), new Func1<String, Void>() {
            @Override
            public Void call(String s) {
                //登录成功
                loadingDialog.hide();
                return null;
            }
        }, new Func1<String, Void>() {
            @Override
            public Void call(String s) {
                //登录失败
                loadingDialog.hide();
                // On failure the server message s is shown, with the common title and the default
                // button.
                MTPPassportRootAty.this.showMTDialog("", s, "", null);
                return null;
            }
        });
    }


    /**
     * 限制用户不能只输入数字
     */
    public boolean validPasswordInput(LinearLayout container, TextView tvError, String password) {
        // Lengths 1 to 5 and above 20 fail the length rule, and an all-numeric password fails the
        // second rule. "abc12" fails on length, "123456" as all digits, and "abc123" passes and
        // hides the error line. An empty string skips the length branch and goes straight to
        // Utils.isNumeric.
        boolean flag = false;
        //长度验证,6~20位
        if ((password.length() > 0 && password.length() < 6) || password.length() > 20) {
            showError(container, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule9")));
        } else if (Utils.isNumeric(password)) {
            showError(container, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule17")));//不能全数字
        } else {
            container.setVisibility(View.INVISIBLE);
            flag = true;
        }
        return flag;
    }

}
