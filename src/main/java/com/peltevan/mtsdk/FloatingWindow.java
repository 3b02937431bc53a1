/*
 * Shows a draggable floating button over an activity and opens it into a bar of sub-buttons for
 * the user center, real-name entry, forum and screenshot sharing. The views go into a root
 * FrameLayout or RelativeLayout when either static group field is set, and into the activity's
 * WindowManager otherwise. The constructor binds the activity and builds the Handler, init()
 * inflates and adds the views and wires listeners, and showFloating() places the button the first
 * time. Dragging rewrites wmParams together with the two static group params. Releasing snaps the
 * button to the nearer edge through PROCESS_MOVE_SIDE and move2Side, and starts a countdown that
 * tucks it against that edge.
 */
package com.peltevan.mtsdk;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func0;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.NavigationBarTool;
import com.peltevan.utils.Utils;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindow extends FrameLayout implements View.OnTouchListener {

    /**
     * Both sizes are in dp and are converted to pixels in init(). _d2pSize (43dp) sizes ivFloat
     * while the bar is open in refreshFloatSubButtons, and _d2pFloatSize (61dp) sizes the resting
     * button and the window height.
     */
    public static final int SIZE = 43;
    public static final int FLOAT_BUTTON_SIZE = 61;
    /**
     * Start value of the countdown run by time2hide, which ticks once per second. timerForHide
     * posts the first tick with no delay, so with 3 the value goes 2, 1, 0, -1 and the hide
     * message goes out on the fourth tick, about three seconds after release.
     */
    private static final int HIDE_WAIT_TIME = 3;

    /**
     * Message what codes read by the Handler built in the constructor.
     */
    private static final int PROCESS_MOVE_SIDE = 0;
    private static final int PROCESS_TO_HIDE = 1;
    private static final int PROCESS_TO_RESET_ALPHA = 2;
    private static final int PROCESS_FADE_SHOW = 3;
    private static final int PROCESS_TO_RESET_FLOAT = 4;
    private static final int PROCESS_TO_SET_FLOAT_SIZE = 5;

    /**
     * Sent by timerForHide and removed by time2hide. timerForHide starts a new countdown only when
     * no such message is queued.
     */
    private static final int PROCESS_TAKE_UP = 99;


    /**
     * Activity the views are bound to. It supplies the fragment manager, dialogs and startActivity
     * calls, and refreshActivity or initRootView replace it.
     */
    private Activity mContext;


    /**
     * Static, so every FloatingWindow shares it and each constructor call replaces it. The
     * runnables below post to whichever handler is current.
     */
    private static Handler handler;
    private static final String TAG = FloatingWindow.class.getSimpleName();
    /**
     * Holds the position that is the reference value. Its x and y are copied into the margins of
     * mFrameGroupParams and mRelativeGroupParams so that both container paths stay in step.
     * getParams() rebuilds it during init().
     */
    WindowManager.LayoutParams wmParams;
    private static WindowManager mWindowManager;  //WindowManager类对象，用于动态创建悬浮窗体和悬浮睡眠
    private static FrameLayout.LayoutParams mFrameGroupParams; //FrameLayout布局对象
    private static RelativeLayout.LayoutParams mRelativeGroupParams; //RelativeLayout布局对象
    private static FrameLayout.LayoutParams mFrameHideGroupParams; //FrameLayout布局对象
    private static RelativeLayout.LayoutParams mRelativeHideGroupParams; //RelativeLayout布局对象
    private static ActivityRootViewGetter mRootViewGetter;
    /**
     * getIsRootViewShow is true when either of these is non-null. The views are then added to that
     * group instead of to the WindowManager.
     */
    private static FrameLayout mShowFloatFrameGroup; //根布局：FrameLayout
    private static RelativeLayout mShowFloatRelativeGroup; //根部局：RelativeLaout

    FrameLayout viewFloating;
    FrameLayout relButtonBox;
    FrameLayout relButtonWrapper;
    LinearLayout linButtons;
    LinearLayout linPlaceHolder0;
    LinearLayout linPlaceHolder1;
    ImageView ivButUser;
    ImageView ivButForum;
    ImageView ivButShot;
    /**
     * realName is the real-name entry. It is moved between the left and right real-name
     * placeholders each time the bar is rebuilt.
     */
    ImageView ivButCamera, realName;
    LinearLayout lin_placeholder_left_realname;
    LinearLayout lin_placeholder_right_realname;
    ImageView iv_split_left_realname;
    ImageView iv_split_right_realname;
    ImageView ivFloat;
    ImageView ivSplit0;
    ImageView ivSplit1;
    ImageView ivOutFrame;

    //右上角关闭按钮
    ImageView ivCloseFloating;
    /**
     * Close area inflated in init(). It is shown during a long press or a drag longer than 0.3 s,
     * and it holds ivCloseFloating, the drop target that closes the button.
     */
    View viewHiddenArea;
    View viewShadow;

    int left;
    int top;
    /**
     * In init() this also includes the navigation bar height, while screenChange() later resets it
     * to the plain display width.
     */
    int _screenWidth;
    int _screenHeight;
    int _d2pFloatSize;
    int _d2pSize;

    /**
     * Stays false until initShowing runs. showFloating checks it, and refreshActivity clears it
     * after rebuilding the views.
     */
    boolean _initShow;
    /**
     * Set by the screenshot button. While it is true, refreshFloatSubButtons puts only ivButCamera
     * into the bar, and the next tap on the floating button leaves the mode.
     */
    boolean _camMode = false;
    boolean _subBack = false;
    /**
     * Ends the move2Side loop once the button has been pinned to its edge. PROCESS_MOVE_SIDE
     * clears it to start a new snap.
     */
    boolean reachPoint;    //是否抵达边界

    boolean _subButtonsShown;

    /**
     * ACTION_UP sets this to whether the press lasted under 0.3 s, and clickFloat clears it after
     * acting. So only a short press that comes just before the click toggles anything.
     */
    boolean _floatCanClick = true;

    /**
     * Edge the button belongs to. ACTION_UP picks it by comparing the finger's raw X with half of
     * _screenWidth, and it decides gravity, margins, images and the bar layout.
     */
    boolean isLeft = false;
    private boolean isMove;  //是否移动中
    boolean isAnimation = false;
    /**
     * Cleared by any horizontal move of more than 1 px and set again when move2Side pins the
     * button. ACTION_UP starts a snap only while it is false.
     */
    boolean floatingKeepBySide = true;

    /**
     * Lets initFloatingShow reset the position only once, until clearFloatLocation clears it.
     */
    private boolean isFloatingShowDataInit = false;
    private boolean showRootView = true;
    private boolean rootViewInit = false;

    /**
     * targetPos is the X the snap starts from, set from the PROCESS_MOVE_SIDE message. endPos,
     * further down, is the edge X it must pass, set by autoBySide.
     */
    private int targetPos;  //目标位置
    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    private int mTouchStartX;
    private int mTouchStartY;
    private int endPos;
    private AnimationDrawable hideAnim;
    private AnimationDrawable normalAnim;


    /**
     * System.nanoTime() at ACTION_DOWN. onTouch measures 0.3 s against it to tell a click from a
     * long press.
     */
    long pressStart;

    /**
     * Moves the button to its edge 70 px per step every 10 ms until it reaches or passes endPos,
     * then pins it. Example: screen 1080, button width 150, release at raw X 900 on the right
     * half, so endPos is 930. The first step moves x from 900 to 970. The next run sees 970 > 930
     * and pins x at getScreenWidth() - 150.
     */
    private Runnable move2Side = new Runnable() {
        @Override
        public void run() {
            // After the pin step the runnable still posts itself once more. That last run finds
            // reachPoint set and stops the loop.
            if (!reachPoint) {
                Log.i(TAG, "move2Side." + targetPos);
                // The pass check lets a 70 px step overshoot endPos. The branch below then snaps
                // to the exact edge instead of stepping back.
                if ((isLeft && wmParams.x < endPos) || (!isLeft && wmParams.x > endPos)) {
                    if (isLeft) {
                        wmParams.x = endPos;
                        if (mFrameGroupParams != null) {
                            //改变FrameLayout的左右间距
                            mFrameGroupParams.leftMargin = 0;
                            mFrameGroupParams.rightMargin = 0;

                            mFrameGroupParams.gravity = Gravity.LEFT;  //gravity 属性用于设置控件的位置,Gravity.LEFT(控件居左显示)
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.leftMargin = 0;
                            mRelativeGroupParams.rightMargin = 0;

                            //RelativeLayout.ALIGN_PARENT_LEFT:表明此控件的左边与父布局的左边对齐；
                            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }

                    } else {
                        // The right pin uses getScreenWidth(), the resource display width without
                        // the navigation-bar addition from init(), minus the button width, and not
                        // endPos.
                        wmParams.x = getScreenWidth() - ivFloat.getWidth();

                        if (mFrameGroupParams != null) {
                            mFrameGroupParams.leftMargin = 0;
                            mFrameGroupParams.rightMargin = 0;

                            mFrameGroupParams.gravity = Gravity.RIGHT;
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.leftMargin = 0;
                            mRelativeGroupParams.rightMargin = 0;

                            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        }

                    }
                    reachPoint = true;
                    isMove = false;
                    floatingKeepBySide = true;
                } else {
                    if (isLeft) {
                        // Fixed 70 px step per 10 ms tick, about 7000 px per second, so snapping
                        // across a 1080 px screen takes roughly 16 ticks.
                        wmParams.x -= 70;

                        if (mFrameGroupParams != null) {
                            if (mFrameGroupParams.gravity != Gravity.LEFT)
                                mFrameGroupParams.gravity = Gravity.LEFT;

                            mFrameGroupParams.leftMargin = wmParams.x;
                            mFrameGroupParams.rightMargin = 0;
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            mRelativeGroupParams.leftMargin = wmParams.x;
                            mRelativeGroupParams.rightMargin = 0;
                        }
                    } else {
                        wmParams.x += 70;

                        if (mFrameGroupParams != null) {
                            if (mFrameGroupParams.gravity != Gravity.RIGHT)
                                mFrameGroupParams.gravity = Gravity.RIGHT;

                            // With right gravity the margin counts from the parent's right edge,
                            // so it is taken from the gap between x and _screenWidth.
                            mFrameGroupParams.rightMargin = _screenWidth - wmParams.x;
                            mFrameGroupParams.leftMargin = 0;
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            mRelativeGroupParams.rightMargin = _screenWidth - wmParams.x;
                            mRelativeGroupParams.leftMargin = 0;
                        }
                    }
                }
                // Each step goes through updateFloatViewLayout, which pushes wmParams or the group
                // params to whichever container holds viewFloating.
                updateFloatViewLayout();

                handler.postDelayed(move2Side, 10l);
            } else {
                handler.removeCallbacksAndMessages(0);
                handler.removeCallbacksAndMessages(move2Side);
            }
        }
    };

    private int hideTime = HIDE_WAIT_TIME;
    /**
     * One-second countdown started by timerForHide. When it runs out it tucks the button against
     * its edge through PROCESS_TO_HIDE.
     */
    private Runnable time2hide = new Runnable() {
        @Override
        public void run() {
            hideTime--;
            if (hideTime < 0) {  //总时间的到了，隐藏到边界
                hideTime = HIDE_WAIT_TIME;
                // The button is tucked only when the bar is closed and no drag is in progress.
                // Otherwise the countdown ends without hiding, and the next release starts another
                // one.
                if (!_subButtonsShown && !isMove) {
                    Message msg = handler.obtainMessage();
                    msg.what = PROCESS_TO_HIDE;
                    msg.sendToTarget();
                }
                //移除指定message
                handler.removeMessages(PROCESS_TAKE_UP);
                handler.removeCallbacksAndMessages(time2hide);
            } else {
                handler.postDelayed(time2hide, 1000l);
            }
        }
    };
    /**
     * Current alpha of relButtonBox during fadeIn. hideSubButtons resets it to 0 so the next fade
     * starts from transparent.
     */
    float fadeVal = 0.0f;
    /**
     * Adds 0.1 to the alpha every 10 ms, which takes about ten steps or roughly 100 ms from 0 to
     * opaque. The loop ends once the value passes 1.0.
     */
    private Runnable fadeIn = new Runnable() {
        @Override
        public void run() {
            fadeVal += 0.1;
            Log.i(TAG, "fade: " + fadeVal);
            if (fadeVal > 1.0f)
                handler.removeCallbacks(fadeIn);
            else {
                relButtonBox.setAlpha(fadeVal);
                handler.postDelayed(fadeIn, 10l);
            }
        }
    };

    /**
     * Tap handler of the floating button. In cam mode a tap leaves the mode and rebuilds the bar;
     * otherwise it opens or closes the bar.
     */
    private MTClickListener clickFloat = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (_floatCanClick) {
                if (_camMode) {
                    //退出截图模式
                    _camMode = false;
                    // switchCamMode closes and reopens the bar, so refreshFloatSubButtons runs
                    // again with _camMode false and restores the normal buttons.
                    _subBack = true;
                    switchCamMode();
                } else if (!_subButtonsShown) {
                    showSubButtons();
                } else {
                    hideSubButtons();
                }
                // A handled tap uses up the permission, so every toggle needs a fresh short press
                // through onTouch.
                _floatCanClick = false;
            }
        }
    };

    /**
     * Screen position and size of ivCloseFloating. They are measured on the first release while
     * the close area shows, and a width of 0 means not yet measured.
     */
    int hiddenArealocation[] = new int[2];
    private boolean hideAreaShow = false;
    private int hiddenArealocationWidth = 0;
    private int hiddenArealocationHeight = 0;
    /**
     * Shows the close area on a long press. Returning false leaves the long press unconsumed, so
     * the click listener still runs on release and _floatCanClick decides there.
     */
    private View.OnLongClickListener clickFloatLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Log.i(TAG, "long click.");
            viewHiddenArea.setVisibility(VISIBLE);
            hideAreaShow = true;
            return false;
        }
    };

    /**
     * Opens the user center. A guest gets the account-upgrade dialog from accountUpgrade instead,
     * and any exception is shown through HandleException.
     */
    private MTClickListener clickUser = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            try {
                if (!accountUpgrade()) {
                    Intent intent = new Intent(getContext(), MTPUsercenterRootAty.class);
                    getContext().startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                HandleException.showWrong(mContext, e.toString());
            }
        }
    };
    /**
     * Same as clickUser, but the intent carries INTENT_ACTION_FILL_REALNAME so the user center
     * opens on the real-name form.
     */
    private MTClickListener clickRealName = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            try {
                if (!accountUpgrade()) {
                    Intent intent = new Intent(getContext(), MTPUsercenterRootAty.class);
                    intent.setAction(Defines.INTENT_ACTION_FILL_REALNAME);
                    getContext().startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                HandleException.showWrong(mContext, e.toString());
            }
        }
    };

    /**
     * Camera button, shown in cam mode. It adds SharePictureActivity as a fragment with no
     * container view under the tag "createPost".
     */
    private MTClickListener clickCam = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(Build.VERSION.SDK_INT>=21){
            }
            // The fragment is not committed into an activity that HandleException reports as
            // destroyed.
            if (HandleException.getActivityDestoryed(mContext)) {
                MtCore.log.i("activity destoryed");
                HandleException.showWrong(mContext, "activity destoryed");
            } else {
                try {
                    SharePictureActivity createPostActivity = new SharePictureActivity();
                    FragmentManager fm = mContext.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(createPostActivity, "createPost");
                    // commitAllowingStateLoss also commits after the activity has saved its state,
                    // where commit() would throw.
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                    MtCore.log.i("change Fragment failed:" + e.toString());
                    HandleException.showWrong(mContext, "change Fragment failed:" + e.toString());
                }
            }
        }
    };

    /**
     * Forum button. For non-guests it checks the forum status first and, if the check passes,
     * calls jump2GRing. The first Func0 passed there makes one more jump2GRing call that has no
     * such callback, so the call is repeated at most once.
     */
    private MTClickListener clickForum = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (!accountUpgrade()) {
                try {
                    //防止用户多次点击
                    ivButForum.setClickable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkForumIsMaintenance(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        MtCore.log.i("jump2Forum.");
                        MtCore.instance().jump2GRing(getContext(), null, new Func0() {
                            @Override
                            public Object call() {
                                //重新加载一次
                                try {
                                    MtCore.instance().jump2GRing(getContext(), null, null, new Func0() {
                                        @Override
                                        public Object call() {
                                            HandleException.showWrong(mContext);
                                            return null;
                                        }
                                    }, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    HandleException.showWrong(mContext);
                                }
                                return null;
                            }
                        }, new Func0() {
                            @Override
                            public Object call() {
                                HandleException.showWrong(mContext);
                                return null;
                            }
                        }, false);
                        return null;
                    }
                });
            }
        }
    };
    /**
     * Screenshot button. For non-guests, once the forum status check passes, it sets _camMode,
     * adds the share fragment and closes the bar. Because _camMode is set, the next tap on the
     * floating button leaves that mode instead of toggling the bar.
     */
    private MTClickListener clickShot = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (!accountUpgrade()) {
                checkForumIsMaintenance(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        _camMode = true;
                        screenShot();
                        hideSubButtons();//隐藏二级悬浮按钮
                        return null;
                    }
                });
            }
        }
    };
    /**
     * Touch slop in pixels from ViewConfiguration. ACTION_UP uses it to decide whether the button
     * is already close enough to the right edge to skip snapping.
     */
    private int mMoveJudgeValue = 0;   //用于判定是否滑过某个最小值
    private boolean sizeChangeInit = false;
    /**
     * Listener shared by the show and hide animations of relButtonBox. It keeps isAnimation true
     * while one runs, and at the end of a hide animation it removes the box and shows the button.
     */
    private Animation.AnimationListener floatAnim = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            Log.i(TAG, "normalAnim start.");
            isAnimation = true;
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            Log.i(TAG, "normalAnim end.");
            isAnimation = false;
            // _subButtonsShown is already true when the show animation ends, so the box stays.
            // After hideSubButtons it is false, so the box goes.
            if (!_subButtonsShown) {
                relButtonBox.setVisibility(View.GONE);
                ivFloat.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 初始化悬浮按钮
     *
     * @param activity activity
     * @param pWM      pWM
     */
    public FloatingWindow(Context activity, WindowManager pWM) {
        super(activity);
        // The Context must be an Activity; any other Context fails this cast.
        mContext = (Activity) activity;
        mRootViewGetter = new ActivityRootViewGetter();
        initRootView(mContext);

        // Handler bound to the looper of the thread running the constructor. It applies position,
        // alpha and fade changes posted by touch handling, the countdown and the animations.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PROCESS_MOVE_SIDE:
                        // obj must be an Integer, e.g. the boxed raw X passed by autoBySide;
                        // unboxing fails on null.
                        //以字段保存最终位置
                        targetPos = (int) msg.obj;
                        // Puts the button at the release X first. move2Side then walks it from
                        // there toward endPos.
                        wmParams.x = targetPos;

                        if (mFrameGroupParams != null) {
                            //调节控件的位置
                            mFrameGroupParams.leftMargin = wmParams.x;
                            if (isLeft) {
                                mFrameGroupParams.gravity = Gravity.LEFT;
                            } else {
                                mFrameGroupParams.gravity = Gravity.RIGHT;
                                // Distance from the button's right side to the parent's right
                                // edge. Example: _screenWidth 1080, x 800, button width 150 gives
                                // 130.
                                mFrameGroupParams.rightMargin = _screenWidth - wmParams.x - ivFloat.getWidth();
                            }
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.leftMargin = wmParams.x;
                            if (isLeft) {
                                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            } else {
                                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            }
                        }

                        // Clearing reachPoint re-arms move2Side. Without it a second snap would
                        // stop at once.
                        reachPoint = false;
                        //延时10ms开始贴边移动
                        handler.postDelayed(move2Side, 10l);
                        break;
                    // Tucks the button: anchors ivFloat to the bottom corner on its edge and swaps
                    // in the edge image tip3 or tip4. A user who still needs real-name gets the
                    // side-specific hide animation over it instead. The whole view is then drawn
                    // at 70% alpha.
                    case PROCESS_TO_HIDE:
                        FrameLayout.LayoutParams lpFloating = (FrameLayout.LayoutParams) ivFloat.getLayoutParams();
                        if (isLeft) {
                            //gravity属性是用来设置此控件相对于自己的位置
                            lpFloating.gravity = Gravity.LEFT | Gravity.BOTTOM;
                            ivFloat.setImageResource(ResUtil.getDrawable("tip3"));
                            stopRealNameNormalAnim();
                            startRealNameHideAnim();
                        } else {
                            lpFloating.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                            ivFloat.setImageResource(ResUtil.getDrawable("tip4"));
                            stopRealNameNormalAnim();
                            startRealNameHideAnim();
                        }
                        ivFloat.setLayoutParams(lpFloating);
                        viewFloating.setAlpha(0.7f);
                        updateFloatViewLayout();
                        break;
                    case PROCESS_TO_RESET_ALPHA:
                        viewFloating.setAlpha(1.0f);
                        updateFloatViewLayout();
                        break;
                    // Starts the fadeIn loop of relButtonBox after 100 ms.
                    case PROCESS_FADE_SHOW:
                        handler.postDelayed(fadeIn, 100l);
                        break;
                    case PROCESS_TO_RESET_FLOAT:
                        updateFloatViewLayout();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 初始化需要动态显示悬浮条的根视图控件
     *
     * @param activity activity对象
     */
    private void initRootView(Activity activity) {
        // The WindowManager is taken from the given activity, so views added afterwards belong to
        // that activity's window.
        this.mContext = activity;
        this.mWindowManager = activity.getWindowManager();

        if (mShowFloatFrameGroup == null && mShowFloatRelativeGroup == null) {  //一旦有一个获取到非null值就认为成功获取
            showRootView = false;
        }

        // Marks the root view as set up, so refreshActivity may rebuild for a different activity.
        this.rootViewInit = true;
    }

    /**
     * Called when the host activity may have changed. For a new activity after the first setup it
     * rebinds the WindowManager and runs init() again, which inflates and adds fresh views to that
     * activity.
     */
    public void refreshActivity(Activity activity) {

        if (this.mContext != activity && rootViewInit) { //当前Activity已改变且初始化过根视图
            initRootView(activity);
            init();
            // The new views are placed and sized again on the next show.
            _initShow = false;
        }

        // With no group root set, the activity is stored even when it did not change.
        if (!getIsRootViewShow())
            this.mContext = activity;
    }

    /**
     * Restarts the hide countdown from HIDE_WAIT_TIME and runs the first tick at once. It also
     * restarts the real-name normal animation.
     */
    private void timerForHide() {
        if (!handler.hasMessages(PROCESS_TAKE_UP)) {
            //开始一次倒数控制
            hideTime = HIDE_WAIT_TIME;
            //移除指定消息
            handler.removeCallbacks(time2hide);
            handler.sendEmptyMessage(PROCESS_TAKE_UP);
            handler.postDelayed(time2hide, 0l);

            startRealNameNormalAnim();
        }

    }

    /**
     * Stops the snap, countdown and fade loops. The views stay attached to their container.
     */
    public void destroyFloating() {
        handler.removeCallbacks(move2Side);
        handler.removeCallbacks(time2hide);
        handler.removeCallbacks(fadeIn);
    }

    /**
     * Builds full-screen, translucent window params anchored top-left, so x and y are offsets from
     * the top-left corner. FLAG_NOT_FOCUSABLE keeps key input with the activity, and
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window reach what lies behind it. The type is
     * left at its default, an application window of the activity whose WindowManager adds it.
     */
    public WindowManager.LayoutParams getParams() {
        wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.TRANSLUCENT;    //位图格式TRANSLUCENT(半透明)
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;   //Gravity 是一个常量类,主要作用是把组件不定位的对齐

        wmParams.windowAnimations = android.R.style.Animation_Translucent;  //设定窗口动画

        //窗口标志位组合
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        wmParams.alpha = 1.0f;

        return wmParams;
    }

    /**
     * Creates the group-level params. The button's params wrap their content and are positioned by
     * margins later, while the close area's params span the full width at the bottom.
     */
    private void getViewGroupParams() {


        //子部件布局，返回子部件可以使用的布局参数FrameLayout：
        mFrameGroupParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mRelativeGroupParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mFrameHideGroupParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mFrameHideGroupParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mRelativeHideGroupParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mRelativeHideGroupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }


    /**
     * Builds the whole view tree, and its order matters. Screen metrics and wmParams come first
     * because the add calls use them. The close area is added before viewFloating, so in a group
     * root the button is the later child and draws over it. Pixel sizes are computed before
     * initView because resetFloatButton sizes ivFloat from _d2pFloatSize. initEvent runs last,
     * once every sub-button exists.
     */
    public void init() {

        //获取一个ViewConfiguration相关的配置，包括滚动，滑动和触屏相关的一些配置，比如触发滑屏的最小距离，触发视图fling的大小等
        mMoveJudgeValue = ViewConfiguration.get(mContext).getScaledTouchSlop();

        //动态获取手机屏幕的分辩率
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        //获取屏幕的宽度
        _screenWidth = dm.widthPixels;
        _screenHeight = dm.heightPixels;

        try {
            //4.0以上需要加上底部导航栏宽度
            if (NavigationBarTool.isHighThanOrEqual4point0()) {
                // On 4.0 and above the navigation bar height is added to the width. A failure
                // there only logs and keeps the plain display width.
                _screenWidth = dm.widthPixels + NavigationBarTool.getNavigationBarHeight(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        wmParams = getParams();
        //FrameLayout.LayoutParams
        getViewGroupParams();

        //LayoutInflater:将xml定义的布局转换为View(对指定控件绘制)
        viewHiddenArea = LayoutInflater.from(getContext()).inflate(ResUtil.getLayout("mtp_module_float_button_hide_view"), null);
        viewShadow = viewHiddenArea.findViewById(ResUtil.getId("view_shadow"));
        ivCloseFloating = viewHiddenArea.findViewById(ResUtil.getId("iv_float_close"));

        //悬浮窗的宽度与屏幕一样；
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (mFrameGroupParams != null) {
            mFrameGroupParams.width = LayoutParams.MATCH_PARENT;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.width = LayoutParams.MATCH_PARENT;
        }
        addFloatHidenView();    //初始化一个关闭悬浮窗的关闭button

        viewHiddenArea.setVisibility(GONE);
        hideAreaShow = false;

        viewFloating = (FrameLayout) LayoutInflater.from(getContext()).inflate(ResUtil.getLayout("mtp_float_window"), null);
        relButtonBox = viewFloating.findViewById(ResUtil.getId("rel_button_box"));
        relButtonWrapper = viewFloating.findViewById(ResUtil.getId("rel_float_but_wrapper"));
        linButtons = viewFloating.findViewById(ResUtil.getId("lin_buttons"));
        linPlaceHolder0 = viewFloating.findViewById(ResUtil.getId("lin_placeholder_0"));
        linPlaceHolder1 = viewFloating.findViewById(ResUtil.getId("lin_placeholder_1"));
        lin_placeholder_left_realname = viewFloating.findViewById(ResUtil.getId("lin_placeholder_left_realname"));
        lin_placeholder_right_realname = viewFloating.findViewById(ResUtil.getId("lin_placeholder_right_realname"));
        iv_split_left_realname = viewFloating.findViewById(ResUtil.getId("iv_split_left_realname"));
        iv_split_right_realname = viewFloating.findViewById(ResUtil.getId("iv_split_right_realname"));

        // The user, screenshot, camera and real-name buttons are built in code. The forum button
        // comes from the layout. refreshFloatSubButtons empties and refills the placeholders each
        // time the bar opens.
        ivButUser = createSubButton(ResUtil.getDrawable("usercenter"));
        ivButShot = createSubButton(ResUtil.getDrawable("screenshot"));
        ivButCamera = createSubButton(ResUtil.getDrawable("camera"));
        realName = createSubButton(ResUtil.getDrawable("icon_realname"));
        // The real-name button is fixed at 34dp square, unlike the other sub-buttons, which fill
        // their placeholder.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Utils.dip2px(mContext, 34), Utils.dip2px(mContext, 34));
        realName.setLayoutParams(params);
        linPlaceHolder1.addView(ivButShot);

        ivFloat = viewFloating.findViewById(ResUtil.getId("iv_float"));
        ivButForum = viewFloating.findViewById(ResUtil.getId("iv_item_forum"));
        ivSplit0 = viewFloating.findViewById(ResUtil.getId("iv_split_line0"));
        ivSplit1 = viewFloating.findViewById(ResUtil.getId("iv_split_line1"));
        ivOutFrame = viewFloating.findViewById(ResUtil.getId("iv_out_frame"));

        wmParams.width = LayoutParams.WRAP_CONTENT;
        if (mFrameGroupParams != null) {
            mFrameGroupParams.width = LayoutParams.WRAP_CONTENT;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.width = LayoutParams.WRAP_CONTENT;
        }
        //初始化布局的位置
        addFloatView();
        viewFloating.setVisibility(GONE);

        //获取转换dp值
        _d2pFloatSize = Utils.dip2px(getContext(), FLOAT_BUTTON_SIZE);
        _d2pSize = Utils.dip2px(getContext(), SIZE);

        initView();
        initEvent();
    }

    /**
     * Makes an ImageView that fills its placeholder and shows the given drawable.
     */
    private ImageView createSubButton(int imageRes) {
        ImageView ivBut = new ImageView(getContext());
        ivBut.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ivBut.setImageResource(imageRes);
        return ivBut;
    }

    /**
     * Sets the default images of the button, sub-buttons, dividers, outer frame and close area,
     * and starts with the bar hidden.
     */
    private void initView() {
        resetFloatButton();
        ivButUser.setImageResource(ResUtil.getDrawable("usercenter"));
        ivButForum.setImageResource(ResUtil.getDrawable("gring"));
        ivButShot.setImageResource(ResUtil.getDrawable("screenshot"));
        ivSplit0.setImageResource(ResUtil.getDrawable("line"));
        ivSplit1.setImageResource(ResUtil.getDrawable("line"));
        iv_split_left_realname.setImageResource(ResUtil.getDrawable("line"));
        iv_split_right_realname.setImageResource(ResUtil.getDrawable("line"));

        ivOutFrame.setImageResource(ResUtil.getDrawable("box_left_outside"));

        relButtonBox.setVisibility(View.GONE);

        viewShadow.setBackgroundResource(ResUtil.getDrawable("close_float_button_view_bg"));
        ivCloseFloating.setImageResource(ResUtil.getDrawable("close2"));
        realName.setImageResource(ResUtil.getDrawable("icon_realname"));
    }

    /**
     * Restores the resting look: full size at the bottom center, image tip1, and full alpha
     * through PROCESS_TO_RESET_ALPHA. A user who still needs real-name gets the normal animation
     * instead of tip1. Every ACTION_DOWN calls it, so touching a tucked button brings it back
     * before the drag.
     */
    private void resetFloatButton() {
        FrameLayout.LayoutParams lpFloat = new FrameLayout.LayoutParams(_d2pFloatSize, _d2pFloatSize);
        lpFloat.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;   // 控件相对于自己的位置 Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL(在底部水平居中)
        ivFloat.setImageResource(ResUtil.getDrawable("tip1"));

        stopRealNameHideAnim();
        startRealNameNormalAnim();
        ivFloat.setLayoutParams(lpFloat);

        //恢复透明度
        handler.sendEmptyMessage(PROCESS_TO_RESET_ALPHA);
    }

    /**
     * Rebuilds the bar for the current edge and mode. The real-name entry is placed in the
     * placeholder on the side opposite the button's edge, and only for a non-guest who still needs
     * real-name. The visibility passes for cam mode, isShowG and isShowCamera run in that order,
     * and each later pass overrides the earlier ones.
     */
    private void refreshFloatSubButtons() {
        //游客模式下影藏悬浮按钮下方的实名认证图标
        if (!MtCore.instance().isGuest()) {
            if (MtConfig.needRealName && !MtConfig.realName.realNamed) {
                if (isLeft) {
                    lin_placeholder_left_realname.removeView(realName);
                    lin_placeholder_left_realname.setVisibility(View.GONE);
                    iv_split_left_realname.setVisibility(View.GONE);
                    lin_placeholder_right_realname.setVisibility(View.VISIBLE);
                    iv_split_right_realname.setVisibility(View.VISIBLE);
                    // realName is added only to an empty placeholder, so rebuilding the bar does
                    // not add it twice.
                    if (lin_placeholder_right_realname.getChildCount() <= 0) {
                        lin_placeholder_right_realname.addView(realName);
                    }
                } else {
                    lin_placeholder_right_realname.removeView(realName);
                    lin_placeholder_right_realname.setVisibility(View.GONE);
                    iv_split_right_realname.setVisibility(View.GONE);
                    lin_placeholder_left_realname.setVisibility(View.VISIBLE);
                    iv_split_left_realname.setVisibility(View.VISIBLE);
                    if (lin_placeholder_left_realname.getChildCount() <= 0) {
                        lin_placeholder_left_realname.addView(realName);
                    }
                }
            } else {
                //不需要实名时隐藏实名入口
                lin_placeholder_right_realname.setVisibility(View.GONE);
                lin_placeholder_left_realname.setVisibility(View.GONE);
                iv_split_right_realname.setVisibility(View.GONE);
                iv_split_left_realname.setVisibility(View.GONE);
            }
        } else {
            //游客信息不需要显示真是信息
            lin_placeholder_right_realname.setVisibility(View.GONE);
            lin_placeholder_left_realname.setVisibility(View.GONE);
            iv_split_right_realname.setVisibility(View.GONE);
            iv_split_left_realname.setVisibility(View.GONE);
        }

        //将ivSplit0、ivSplit1显示状态设定为gone如果修改了，还原
        FrameLayout.LayoutParams lpFloat = new FrameLayout.LayoutParams(_d2pSize, _d2pSize);
        lpFloat.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // Both placeholders are emptied first because a view can have only one parent, and adding
        // ivButUser or ivButShot again would otherwise throw.
        linPlaceHolder0.removeAllViews();
        linPlaceHolder1.removeAllViews();
        if (_camMode) {
            linPlaceHolder0.addView(ivButCamera);
            linPlaceHolder1.setVisibility(View.GONE);
            ivButForum.setVisibility(View.GONE);
            ivSplit0.setVisibility(View.GONE);
            ivSplit1.setVisibility(View.GONE);
        } else {
            linPlaceHolder1.setVisibility(View.VISIBLE);
            ivButForum.setVisibility(View.VISIBLE);
            ivSplit0.setVisibility(View.VISIBLE);
            ivSplit1.setVisibility(View.VISIBLE);
        }
        // With isShowG false the forum and screenshot buttons are hidden, and so is the
        // placeholder that will receive ivButShot. That is linPlaceHolder0 on the right edge and
        // linPlaceHolder1 on the left, so only the user button remains.
        if (!MtConfig.isShowG) {
            ivButForum.setVisibility(View.GONE);
            ivButShot.setVisibility(View.GONE);
            ivSplit0.setVisibility(View.GONE);
            ivSplit1.setVisibility(View.GONE);
            if (!isLeft) {
                linPlaceHolder0.setVisibility(View.GONE);
                if (!_camMode) {
                    linPlaceHolder1.setVisibility(View.VISIBLE);
                }
            } else {
                linPlaceHolder1.setVisibility(View.GONE);
                linPlaceHolder0.setVisibility(View.VISIBLE);
            }
        } else {
            if (!_camMode) {
                ivButForum.setVisibility(View.VISIBLE);
                ivSplit0.setVisibility(View.VISIBLE);
                ivSplit1.setVisibility(View.VISIBLE);
            }
            ivButShot.setVisibility(View.VISIBLE);
            if (!isLeft) {
                linPlaceHolder0.setVisibility(View.VISIBLE);
            } else {
                if (!_camMode) {
                    linPlaceHolder1.setVisibility(View.VISIBLE);
                }
            }
        }

        //屏蔽截图入口
        if (!MtConfig.isShowCamera) {
            ivButShot.setVisibility(View.GONE);
            if (!isLeft) {
                linPlaceHolder0.setVisibility(View.GONE);
                if (!_camMode) {
                    linPlaceHolder1.setVisibility(View.VISIBLE);
                }
                ivSplit0.setVisibility(View.GONE);
                if (MtConfig.isShowG) {
                    ivSplit1.setVisibility(View.VISIBLE);
                }
            } else {
                linPlaceHolder0.setVisibility(View.VISIBLE);
                linPlaceHolder1.setVisibility(View.GONE);
                if (MtConfig.isShowG) {
                    ivSplit0.setVisibility(View.VISIBLE);
                }
                ivSplit1.setVisibility(View.GONE);
            }
        }

        // Left edge: the user button sits in linPlaceHolder0 and the screenshot button in
        // linPlaceHolder1. The margins are 34dp left and 21dp right, with 26dp padding on the
        // left. The right edge mirrors all of these.
        if (isLeft) {
            ivFloat.setImageResource(ResUtil.getDrawable("mode_back_left"));
            stopRealNameNormalAnim();
            stopRealNameHideAnim();
            if (!_camMode) {
                linPlaceHolder0.addView(ivButUser);
                linPlaceHolder1.addView(ivButShot);
            }

            FrameLayout.LayoutParams lpButtons = (FrameLayout.LayoutParams) linButtons.getLayoutParams();
            lpButtons.setMargins(Utils.dip2px(getContext(), 34), 0, Utils.dip2px(getContext(), 21), 0);
            linButtons.setLayoutParams(lpButtons);
            linButtons.setBackgroundResource(ResUtil.getDrawable("box_left_middle"));
            linButtons.setPadding(Utils.dip2px(getContext(), 26), 0, 0, 0);

            FrameLayout.LayoutParams lpWrapperFloat = (FrameLayout.LayoutParams) relButtonWrapper.getLayoutParams();
            lpWrapperFloat.gravity = Gravity.LEFT;
            relButtonWrapper.setLayoutParams(lpWrapperFloat);

            FrameLayout.LayoutParams lpOutFloat = (FrameLayout.LayoutParams) ivOutFrame.getLayoutParams();
            lpOutFloat.gravity = Gravity.RIGHT;
            ivOutFrame.setImageResource(ResUtil.getDrawable("box_left_outside"));
            ivOutFrame.setLayoutParams(lpOutFloat);
        } else {
            ivFloat.setImageResource(ResUtil.getDrawable("mode_back_right"));
            stopRealNameNormalAnim();
            stopRealNameHideAnim();
            Log.i("tag", "rightShow:" + _camMode);
            if (!_camMode) {
                linPlaceHolder0.addView(ivButShot);
                linPlaceHolder1.addView(ivButUser);
            }

            FrameLayout.LayoutParams lpButtons = (FrameLayout.LayoutParams) linButtons.getLayoutParams();
            lpButtons.setMargins(Utils.dip2px(getContext(), 21), 0, Utils.dip2px(getContext(), 34), 0);
            linButtons.setLayoutParams(lpButtons);
            linButtons.setBackgroundResource(ResUtil.getDrawable("box_right_middle"));
            linButtons.setPadding(0, 0, Utils.dip2px(getContext(), 26), 0);

            FrameLayout.LayoutParams lpWrapperFloat = (FrameLayout.LayoutParams) relButtonWrapper.getLayoutParams();
            lpWrapperFloat.gravity = Gravity.RIGHT;
            relButtonWrapper.setLayoutParams(lpWrapperFloat);

            FrameLayout.LayoutParams lpOutFloat = (FrameLayout.LayoutParams) ivOutFrame.getLayoutParams();
            lpOutFloat.gravity = Gravity.LEFT;
            ivOutFrame.setImageResource(ResUtil.getDrawable("box_right_outside"));
            ivOutFrame.setLayoutParams(lpOutFloat);

        }

        ivFloat.setLayoutParams(lpFloat);
    }

    /**
     * Opens the bar only when no drag is in progress. The bar is rebuilt for the current edge and
     * mode before it becomes visible.
     */
    private void showSubButtons() {
        if (!isMove) {
            Message message = handler.obtainMessage();
            message.what = PROCESS_TO_SET_FLOAT_SIZE;
            message.obj = Utils.dip2px(getContext(), 212);
            handler.sendMessage(message);

            refreshFloatSubButtons();
            showSubButtonsAnim();   //显示动画
            relButtonBox.setVisibility(View.VISIBLE);
            _subButtonsShown = true;
        }
    }

    //显示子按钮动画
    private void showSubButtonsAnim() {
        relButtonBox.clearAnimation();
        ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1.0f, 1.0f, 1.0f);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1.0f);
        AnimationSet set = new AnimationSet(true);
        if (isLeft)
            //ScaleAnimation可以伸缩动画组件大小、AlphaAnimation可以用于设置View 的透明度；
            set.addAnimation(scaleAnim);

        set.addAnimation(alphaAnim);
        set.setDuration(200);
        //监听动画
        set.setAnimationListener(floatAnim);
        relButtonBox.startAnimation(set);
    }

    /**
     * Closes the bar. On the left edge it runs the hide animation and floatAnim removes the box
     * when that ends. On the right edge the box is removed at once.
     */
    private void hideSubButtons() {
        fadeVal = 0.0f;
        _subButtonsShown = false;
        if (isLeft) {
            hideSubButtonsAnim();
            Message message = handler.obtainMessage();
            message.what = PROCESS_TO_SET_FLOAT_SIZE;
            message.obj = ivFloat.getWidth();
            handler.sendMessage(message);
        } else {
            relButtonBox.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the view's width from its current value to the button width over 5 s, then hides
     * the view and restores its original width. The ObjectAnimator has no target, so its update
     * listener applies each value.
     */
    private void blowupAnim(final View view) {
        final int width = view.getWidth();
        ObjectAnimator goInAnim = new ObjectAnimator();
        goInAnim.setFloatValues(view.getWidth(), ivFloat.getWidth());
        goInAnim.setDuration(5000);
        goInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = value.intValue();
                view.setLayoutParams(params);

                Log.i("tag", "onAnimationUpdate:" + value);

                Message message = handler.obtainMessage();
                message.what = PROCESS_TO_SET_FLOAT_SIZE;
                message.obj = params.width;
                handler.sendMessage(message);
            }
        });

        goInAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                view.setLayoutParams(params);

                Message message = handler.obtainMessage();
                message.what = PROCESS_TO_SET_FLOAT_SIZE;
                message.obj = LayoutParams.WRAP_CONTENT;
                handler.sendMessage(message);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        goInAnim.start();
    }

    /**
     * 200 ms hide animation: X scales from full to zero with Y held at 0, together with a fade to
     * transparent.
     */
    private void hideSubButtonsAnim() {
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0, 0, 0);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scaleAnim);
        set.addAnimation(alphaAnim);
        set.setDuration(200);
        set.setAnimationListener(floatAnim);
        relButtonBox.startAnimation(set);
    }

    /**
     * Wires the button and sub-button listeners. The touch listener returns false, so the click
     * and long-click listeners still get their events.
     */
    private void initEvent() {
        ivFloat.setOnTouchListener(this);
        ivFloat.setOnClickListener(clickFloat);//onTouch返回false，让系统继续下发点击事件
        ivFloat.setLongClickable(true);
        ivFloat.setOnLongClickListener(clickFloatLong);

        ivButUser.setOnClickListener(clickUser);
        ivButForum.setOnClickListener(clickForum);
        ivButShot.setOnClickListener(clickShot);
        ivButCamera.setOnClickListener(clickCam);
        realName.setOnClickListener(clickRealName);
    }

    /**
     * Returns true for a guest after showing an upgrade dialog whose action opens the passport
     * screen with INTENT_ACTION_REGISTER_BIND. Callers then skip their own action; for other users
     * it returns false and shows nothing.
     */
    private boolean accountUpgrade() {
        MtCore.log.i("account upgrade tips.");
        boolean accountIsUpgrade = false;
        if (MtCore.instance().isGuest()) {
            MtCore.log.i("account upgrade tips. show");
            accountIsUpgrade = true;
            MtCore.instance().showDialog(mContext, mContext.getString(ResUtil.getString("tips_dialog_account_upgrade")),
                    mContext.getString(ResUtil.getString("mtp_bind_upgrade_text")), true, new Runnable() {
                        @Override
                        public void run() {
                            Intent bindIntent = new Intent(mContext, MTPPassportRootAty.class);
                            bindIntent.setAction(Defines.INTENT_ACTION_REGISTER_BIND);
                            mContext.startActivity(bindIntent);
                        }
                    });
        }
        return accountIsUpgrade;
    }


    //社区是否维护中
    private void checkForumIsMaintenance(final Callable func) {
        MtCore.log.i("check forum status.");
        //检查社区接口
        HttpUtil.get(HttpContants.getGUrl(HttpContants.G_CHECK_STATUS), new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                MtCore.log.i("response, url: " + url + ", httpCode:" + httpCode + ", response:" + response);
                try {
                    if (httpCode != 200) {
                        try {
                            ivButForum.setClickable(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        JSONObject json = new JSONObject(response);
                        String tips = json.getString("message");
                        MtCore.instance().showDialog(getContext(), tips,
                                getContext().getString(ResUtil.getString("mtp_user_center_button_sure")), true, null);
                    } else {
                        MtCore.log.i("process...");
                        func.call();
                    }
                } catch (Exception e) {
                    try {
                        ivButForum.setClickable(true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    HandleException.showWrong(mContext, e.toString());
                }
            }
        });
    }

    /**
     * Adds the share fragment under the tag "createPost", the same steps as clickCam. It is
     * skipped when the activity is reported destroyed.
     */
    private void screenShot() {
        if (HandleException.getActivityDestoryed(mContext)) {
            MtCore.log.i("activity destoryed");
            HandleException.showWrong(mContext, "activity destoryed");
        } else {
            try {
                SharePictureActivity createPostActivity = new SharePictureActivity();
                FragmentManager fm = mContext.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(createPostActivity, "createPost");
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                MtCore.log.i("change Fragment failed:" + e.toString());
                HandleException.showWrong(mContext, "change Fragment failed:" + e.toString());
            }
        }
    }

    /**
     * Closes and reopens the bar so that refreshFloatSubButtons rebuilds it for the new _camMode.
     */
    private void switchCamMode() {
        hideSubButtons();
        showSubButtons();
    }

    //悬停按钮的点击事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int to = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN.Floating");

                isMove = false;

                // Raw coordinates are screen-based, so each move is measured independently of
                // where the button itself sits.
                mTouchStartX = (int) event.getRawX();  //返回点击的X坐标
                mTouchStartY = (int) event.getRawY();  //返回点击的Y坐标

                mStartX = (int) event.getX();  //获取VIEW的X
                mStartY = (int) event.getY();  //获取VIEW的Y

                // Restores a tucked button to full size and alpha before the drag begins.
                resetFloatButton();

                pressStart = System.nanoTime();

                break;
            case MotionEvent.ACTION_MOVE:
                //获取相对屏幕的坐标，即以屏幕左上角为原点 X\Y
                mTouchCurrentX = (int) event.getRawX();
                mTouchCurrentY = (int) event.getRawY();

                // The button moves only when both raw X and raw Y changed by more than 1 px since
                // the last applied position. Until then the start point is not updated, so the
                // drift builds up. A sideways drag with Y steady still clears floatingKeepBySide
                // but leaves the button in place until Y moves by 2 px.
                if (Math.abs(mTouchStartX - mTouchCurrentX) > 1) {
                    floatingKeepBySide = false;

                    if (Math.abs(mTouchStartY - mTouchCurrentY) > 1) {
                        isMove = true;
                        // Moves by the change since the last applied point, then makes the current
                        // point the new start. The button therefore follows the finger without
                        // storing an absolute offset.
                        wmParams.x += mTouchCurrentX - mTouchStartX;
                        wmParams.y += mTouchCurrentY - mTouchStartY;
                        if (mFrameGroupParams != null) {
                            if (isLeft) {
                                mFrameGroupParams.leftMargin = wmParams.x;
                                mFrameGroupParams.rightMargin = 0;
                            } else {
                                mFrameGroupParams.leftMargin = 0;
                                mFrameGroupParams.rightMargin = _screenWidth - wmParams.x - ivFloat.getWidth();
                            }
                            mFrameGroupParams.topMargin = wmParams.y;

                        }
                        if (mRelativeGroupParams != null) {
                            if (isLeft) {
                                mRelativeGroupParams.leftMargin = wmParams.x;
                                mRelativeGroupParams.rightMargin = 0;
                            } else {
                                mRelativeGroupParams.rightMargin = _screenWidth - wmParams.x - ivFloat.getWidth();
                                mRelativeGroupParams.leftMargin = 0;
                            }
                            mRelativeGroupParams.topMargin = wmParams.y;
                        }
                        updateFloatViewLayout();
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                    }
                }

                // Once 0.3 s have passed since the press, every move event shows the close area
                // and closes an open bar, so a long drag always offers the close target.
                if ((System.nanoTime() - pressStart) / 1000000000.0f > 0.3f) {
                    viewHiddenArea.setVisibility(VISIBLE);
                    hideAreaShow = true;
                    //若是长按，隐藏子按钮
                    if (_subButtonsShown) {
                        hideSubButtons();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                //松手位置在关闭按钮上时，关闭悬浮窗
                if (hideAreaShow) {
                    if (hiddenArealocationWidth == 0) {
                        hiddenArealocationWidth = ivCloseFloating.getWidth();
                        hiddenArealocationHeight = ivCloseFloating.getHeight();
                        ivCloseFloating.getLocationOnScreen(hiddenArealocation);
                    }
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    if (mTouchCurrentX > hiddenArealocation[0]
                            && mTouchCurrentX < hiddenArealocation[0] + hiddenArealocationWidth
                            && mTouchCurrentY > hiddenArealocation[1]
                            && mTouchCurrentY < hiddenArealocation[1] + hiddenArealocationHeight) {
                        MtConfig.isShowFloat = false;
                        hideFloating();
                    }
                }
                //继续执行抬起后的贴边处理
            case MotionEvent.ACTION_CANCEL:

                // A cancelled gesture skips the close check but still picks an edge, may snap,
                // restarts the countdown and hides the close area.
                Log.i(TAG, "ACTION_UP.Floating");

                // Integer division happens before the float conversion. Example: a width of 1081
                // gives 540.
                float halfScreen = this._screenWidth / 2;

                Log.i(TAG, "halfScreen: " + halfScreen);
                // The edge depends on the finger's raw X, not on the button's x. The target is 0
                // on the left, or _screenWidth minus ivFloat's width on the right.
                if (event.getRawX() < halfScreen) {
                    //靠左显示
                    Log.i(TAG, "floatWindow final position is left screen.");
                    isLeft = true;
                    to = 0;
                } else {
                    Log.i(TAG, "floatWindow final position is right screen." + v.getWidth());
                    isLeft = false;
                    to = _screenWidth - v.getWidth();

                }

                //当前View[FLOAT]未贴靠到某侧，需要自动贴靠
                if (!floatingKeepBySide && (_screenWidth - (wmParams.x + viewFloating.getWidth()) > mMoveJudgeValue)) {
                    Log.i("tag", "autoBySide");
                    // The finger's raw X is passed as the start. PROCESS_MOVE_SIDE first sets the
                    // button's x to it, then move2Side walks toward the edge.
                    autoBySide((int) (event.getRawX()), to);
                }

                //更新floating
                float pressSeconds = (System.nanoTime() - pressStart) / 1000000000.0f;

                // A press shorter than 0.3 s lets the click that follows toggle the bar. A longer
                // one blocks it.
                _floatCanClick = pressSeconds < 0.3 ? true : false;

                timerForHide();

                //隐藏关闭区域
                viewHiddenArea.setVisibility(GONE);
                hideAreaShow = false;
                // Zeroing the start point makes the next gesture take its start from ACTION_DOWN.
                mTouchStartY = 0;
                mTouchStartX = 0;
                break;
        }
        //返回true后图标点击不会触发

        return false;
    }

    //滑动到移动到目标位置
    private void autoBySide(Object target, int endPos) {
        Message msg = handler.obtainMessage();
        msg.what = PROCESS_MOVE_SIDE;
        msg.obj = target;
        this.endPos = endPos;
        Log.i("tag", "moveToSideTarget:" + this.endPos);
        msg.sendToTarget();
    }

    /**
     * Places the button at the right edge, 80% of the way down the free height, with the bar
     * closed, then starts the hide countdown. Example: screen 1080 by 1920 with _d2pFloatSize at
     * 183 px gives left 897 and top 1389. Since 897 is not below the half width of 540, the button
     * takes the right side.
     */
    public void initShowing() {

        left = _screenWidth - _d2pFloatSize;
        //初始位置在屏幕高度的80%处
        top = (int) ((_screenHeight - _d2pFloatSize) * 0.8f);
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = _d2pFloatSize;

        wmParams.x = left;
        wmParams.y = top;

        float halfScreen = this._screenWidth / 2;

        if (mFrameGroupParams != null) {
            mFrameGroupParams.width = LayoutParams.WRAP_CONTENT;
            mFrameGroupParams.height = _d2pFloatSize;
            mFrameGroupParams.topMargin = top;
            //控件的 left位置大于 中值为 right 否则是left
            if (left < halfScreen) {
                mFrameGroupParams.gravity = Gravity.LEFT;
            } else {
                mFrameGroupParams.gravity = Gravity.RIGHT;
            }
            mFrameGroupParams.leftMargin = 0;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.width = LayoutParams.WRAP_CONTENT;
            mRelativeGroupParams.height = _d2pFloatSize;
            mRelativeGroupParams.topMargin = top;
            //控件的 left位置大于 中值为 right 否则是left
            if (left < halfScreen) {
                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            mRelativeGroupParams.leftMargin = 0;
        }

        if (left < halfScreen) {
            isLeft = true;
        } else {
            isLeft = false;
        }

        resetFloatButton();
        hideSubButtons();

        updateFloatViewLayout();

        timerForHide();

        // showFloating runs initShowing only once per activity.
        _initShow = true;
    }


    //显示悬浮按钮
    public void showFloating() {

        // initShowing runs only on the first show after init(). Later calls keep the position the
        // user left.
        if (!_initShow) {
            initShowing();
        }

        MtCore.log.i("showFloating:" + _d2pFloatSize);
        // Sets ivFloat back to the full resting size each time the button is shown.
        FrameLayout.LayoutParams lpFloating = new FrameLayout.LayoutParams(_d2pFloatSize, _d2pFloatSize);
        ivFloat.setLayoutParams(lpFloating);
        viewFloating.setVisibility(VISIBLE);

        //悬浮窗出来时，重新记录左右位置
        initFloatingShow();

        sizeChangeInit = true;

        // When the user became real-named while the hide animation was still running, both
        // animations stop and the plain edge image for the side is shown.
        if (MtConfig.realName.realNamed&&hideAnim!=null&& hideAnim.isRunning()){
            stopRealNameNormalAnim();
            stopRealNameHideAnim();
            if (isLeft) {
                ivFloat.setImageResource(ResUtil.getDrawable("tip3"));
            } else {
                ivFloat.setImageResource(ResUtil.getDrawable("tip4"));
            }
        }

    }

    //重新记录悬浮窗出来下的左右位置
    private void initFloatingShow() {
        if (!isFloatingShowDataInit) {
            isFloatingShowDataInit = true;
            wmParams.x = getScreenWidth() - ivFloat.getWidth(); //默认悬浮窗的位置在右边
            isLeft = false;
            if (mFrameGroupParams != null) {
                mFrameGroupParams.leftMargin = 0; //重新设置左距离
                mFrameGroupParams.rightMargin = 0;

                mFrameGroupParams.gravity = Gravity.RIGHT;
            }
            if (mRelativeGroupParams != null) {
                mRelativeGroupParams.leftMargin = 0;
                mRelativeGroupParams.rightMargin = 0;

                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            try {
                ivFloat.setImageResource(ResUtil.getDrawable("tip1"));
                stopRealNameHideAnim();
                startRealNameNormalAnim();
                viewFloating.setAlpha(1.0f);
                timerForHide();
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateFloatViewLayout();
        }
    }

    //隐藏吧
    public void hideFloating() {
        viewFloating.setVisibility(GONE);
        hideSubButtons();
        //自动贴到边界
        Message message = handler.obtainMessage();
        message.what = PROCESS_TO_HIDE;
        handler.sendMessage(message);

        try {
            ivButForum.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //清除记录，悬浮窗出来下的左右布局
    public void clearFloatLocation() {
        this.isFloatingShowDataInit = false;
    }


    //初始化悬浮窗后后，将方法放在onConfigurationChanged()中实现
    public void screenChange(Configuration newConfig) {
        /**获取当前屏幕的宽高 mScreenWidth mScreenHeight */
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        _screenWidth = dm.widthPixels;
        _screenHeight = dm.heightPixels;

        Log.i(TAG, "onConfigurationChanged, sw:" + _screenWidth + ", sh:" + _screenHeight);

        int oldX = wmParams.x;
        int oldY = wmParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                if (!isLeft) {
                    wmParams.x = _screenWidth;
                    wmParams.y = oldY;

                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = _screenWidth;
                        mFrameGroupParams.topMargin = oldY;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = _screenWidth;
                        mRelativeGroupParams.topMargin = oldY;
                    }
                } else {
                    wmParams.x = oldX;
                    wmParams.y = oldY;

                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = oldX;
                        mFrameGroupParams.topMargin = oldY;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = oldX;
                        mRelativeGroupParams.topMargin = oldY;
                    }
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                if (!isLeft) {
                    wmParams.x = _screenWidth;
                    wmParams.y = oldY;

                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = _screenWidth;
                        mFrameGroupParams.topMargin = oldY;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = _screenWidth;
                        mRelativeGroupParams.topMargin = oldY;
                    }
                } else {
                    wmParams.x = oldX;
                    wmParams.y = oldY;

                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = oldX;
                        mFrameGroupParams.topMargin = oldY;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = oldX;
                        mRelativeGroupParams.topMargin = oldY;
                    }
                }
                break;
            default:
                break;
        }

        // Clearing the start point keeps a stale gesture from being measured against the old
        // screen.
        mTouchStartY = 0;
        mTouchStartX = 0;
        handler.sendEmptyMessage(PROCESS_TO_RESET_FLOAT);
    }

    //获取屏幕的宽度
    private int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Adds the close area to the WindowManager when no group root is set, and otherwise to the
     * group root with the bottom-aligned params.
     */
    private void addFloatHidenView() {

        if (!getIsRootViewShow()) {
            mWindowManager.addView(viewHiddenArea, wmParams);
        }
        if (mShowFloatFrameGroup != null) {
            mShowFloatFrameGroup.addView(viewHiddenArea, mFrameHideGroupParams);
        }
        if (mShowFloatRelativeGroup != null) {
            mShowFloatRelativeGroup.addView(viewHiddenArea, mRelativeHideGroupParams);
        }
    }


    //添加悬浮按钮视图
    private void addFloatView() {

        if (!getIsRootViewShow()) {
            mWindowManager.addView(viewFloating, wmParams);
        }
        if (mShowFloatFrameGroup != null) {
            mShowFloatFrameGroup.addView(viewFloating, mFrameGroupParams);
        }
        if (mShowFloatRelativeGroup != null) {
            mShowFloatRelativeGroup.addView(viewFloating, mRelativeGroupParams);
        }
    }


    //刷新视图
    private void updateFloatViewLayout() {
        try {
            if (!getIsRootViewShow()) {
                mWindowManager.updateViewLayout(viewFloating, wmParams);
            }
            if (mShowFloatFrameGroup != null) {
                mShowFloatFrameGroup.updateViewLayout(viewFloating, mFrameGroupParams);
            }
            if (mShowFloatRelativeGroup != null) {
                mShowFloatRelativeGroup.updateViewLayout(viewFloating, mRelativeGroupParams);
            }

        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(mContext, e.toString());
            //可能rootview刷新了
            initRootView(mContext);
            try {
                if (!getIsRootViewShow()) {
                    mWindowManager.updateViewLayout(viewFloating, wmParams);
                }
                if (mShowFloatFrameGroup != null) {
                    mShowFloatFrameGroup.updateViewLayout(viewFloating, mFrameGroupParams);
                }
                if (mShowFloatRelativeGroup != null) {
                    mShowFloatRelativeGroup.updateViewLayout(viewFloating, mRelativeGroupParams);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    //返回悬浮按钮跟布局是否存在
    private boolean getIsRootViewShow() {
        return this.mShowFloatFrameGroup != null || this.mShowFloatRelativeGroup != null;
    }

    //返回悬浮按钮是否是显示状态
    public boolean getIsFloatingShowing() {
        boolean b = false;
        if (viewFloating != null) {
            try {
                if (viewFloating.getVisibility() == View.VISIBLE) {
                    b = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;

    }

    /**
     * For a non-guest who needs real-name and has not done it, this loads a new animation drawable
     * and shows it on the button in place of the static image. Everyone else keeps the current
     * image.
     */
    private void startRealNameNormalAnim() {
        //未实名时，悬浮按钮显示gif
        if (MtConfig.realName != null && !MtCore.instance().isGuest() && MtConfig.needRealName && !MtConfig.realName.realNamed) {
            normalAnim = (AnimationDrawable) getResources().getDrawable(ResUtil.getDrawable("real_name_float_window_normal_anim"));
            ivFloat.setImageDrawable(normalAnim);
            normalAnim.start();
        }
    }

    /**
     * The reference is cleared only when the animation was running. A drawable that has already
     * stopped stays referenced until the next start replaces it.
     */
    private void stopRealNameNormalAnim() {
        if (normalAnim != null && normalAnim.isRunning()) {
            normalAnim.stop();
            normalAnim = null;
        }
    }

    /**
     * Same conditions as the normal animation, but picks the left or right hide animation to match
     * the edge the button is tucked against.
     */
    private void startRealNameHideAnim() {
        if (MtConfig.realName != null && !MtCore.instance().isGuest() && MtConfig.needRealName && !MtConfig.realName.realNamed) {
            if (isLeft) {
                hideAnim = (AnimationDrawable) getResources().getDrawable(ResUtil.getDrawable("real_name_float_window_hide_left_anim"));
            } else {
                hideAnim = (AnimationDrawable) getResources().getDrawable(ResUtil.getDrawable("real_name_float_window_hide_right_anim"));
            }
            ivFloat.setImageDrawable(hideAnim);
            hideAnim.start();
        }
    }

    private void stopRealNameHideAnim() {
        if (hideAnim != null && hideAnim.isRunning()) {
            hideAnim.stop();
            hideAnim = null;
        }
    }
}
