/*
 * Shows a draggable floating button over an Activity inside a SuspensionWindow overlay, and
 * expands it into a row of sub buttons that open the user centre, the G ring and a screenshot
 * prompt. init builds every overlay view hidden, and setVisibility(VISIBLE) later places the
 * button near the right edge and starts a background polling thread. onTouch moves the window
 * while dragging, snaps it to the nearest screen edge on release, and removes the button when it
 * is dropped on the drag target. A tap expands or collapses the sub buttons through showSubButtons
 * and hideSubButtons. After WAIT_TIME seconds without interaction, the polling thread swaps in an
 * edge-side background. The fields left, top and delt are shared by the touch handlers, the layout
 * math and that thread.
 */
package com.peltevan.mtsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.peltevan.utils.SuspensionWindow;
import com.peltevan.utils.Utils;
import com.peltevan.utils.actlifelistener.ActLifeListener;
import com.peltevan.utils.actlifelistener.LifeAttchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The button is its own touch, click, long-click and snap-animation listener, so one instance
 * coordinates all of its gestures through the flags below.
 */
@SuppressLint("ClickableViewAccessibility")
public class FloatButton extends ImageButton implements View.OnTouchListener, View.OnClickListener, Animation.AnimationListener, View.OnLongClickListener {

    private static final String TAG = FloatButton.class.getSimpleName();

    Drawable middleBoxLeftDrawble;
    Drawable middleBoxRightDrawble;
    Drawable outsideBoxLeftDrawble;
    Drawable outsideBoxRightDrawble;
    ImageButton gringBImageButton;
    /**
     * Created in init with the shared window and shown by the screenshot sub button once the G
     * status check passes.
     */
    ScreenShotTips screenShotTips;
    ImageButton screenShotImageButton;
    /**
     * Overlay that holds this button and every helper view; SetLocation moves it, and it is
     * removed when the observed activity is destroyed.
     */
    private SuspensionWindow window;
    /**
     * Pixel edges of the button. left and top are its top-left corner, and right and bottom are
     * recomputed from them during drags and edge snapping.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    private Activity mContext;
    /**
     * True while the 70 ms edge-snap animation runs; onTouch ignores every event until
     * onAnimationEnd clears it.
     */
    private boolean isAnimation = false;
    /**
     * Set on ACTION_UP from the press length (under 0.3 s), and consumed by onClick so that only
     * short taps toggle the sub buttons.
     */
    private boolean clickable = true;
    private boolean isFirstClick=false;
    private long pressStart;
    private Drawable bg, bgLeft, bgRight, dragTagNormal, dragTagInto;
    private List<ImageButton> subButtons;
    private List<ImageView> subLines;
    private ImageView middleBox, outsideBox, dragTag;
    private View hideFloatButtonView;
    /**
     * Seconds left before the poll thread swaps in the edge-side background. It is reset to
     * WAIT_TIME by drags, clicks, showing and collapsing, and it is counted down only while it is
     * positive.
     */
    private float delt = 0;  //延时隐藏子按钮， 计时器
    private volatile Thread absorbThread; // the polling thread of CreateAbsorbAnimation
    private boolean isSubButtonShown = false; //悬浮窗子按钮是否已经展开

    /**
     * Each constructor casts its context to Activity, so inflating or creating the button with any
     * other Context throws ClassCastException.
     */
    public FloatButton(Context context) {
        super(context);
        init((Activity) context);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity) context);
    }

    public FloatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((Activity) context);
    }

    /**
     * Records the new top-left corner and moves the overlay window to it. The refresh is skipped
     * while window is still null, before init has created it.
     */
    public void SetLocation(int l, int t) {

        this.left = l;
        this.top = t;
        if (window != null) {
            window.refreshWindowShow(null, l, t);
        }
    }

    /**
     * 普通使用的大小是42dp, 耍酷的时候从中心点向左下角延伸至61dp.
     */
    public final static int SIZE = 42;

    public final static int GACHA_SIZE = 61;

    protected final static int LINE_SIZE = 23;

    protected final static int SUBBTN_SIZE = 34;

    private final static int BOX_SIZE = 43;

    private final static int INNER_SIZE = 8;

    /**
     * Seconds of inactivity, counted down in delt by the polling thread in CreateAbsorbAnimation.
     */
    private final static float WAIT_TIME = 3;

    /**
     * Milliseconds used by every expand and collapse animation of the boxes, lines and sub
     * buttons.
     */
    private static final int SHOW_BUTTON_DURATION = 200;

    /**
     * Registers a sub button in subButtons and adds it to the window at SUBBTN_SIZE dp square,
     * hidden until showSubButtons lays it out. The list order here becomes the order of slots
     * outward from the float button.
     */
    private void addSubButton(ImageButton button) {
        subButtons.add(button);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        //mtp button
        int size = Utils.dip2px(mContext, SUBBTN_SIZE);
        layoutParams.width = size;
        layoutParams.height = size;
        window.addContentView(button, layoutParams);
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds every overlay view once and hides it: the outer and middle boxes, the sub buttons,
     * the separator lines, the drag-to-hide view and finally this button. The separators are
     * created after the sub buttons because their count depends on how many sub buttons were
     * added.
     */
    public void init(Activity activity) {
        Resources res = getResources();
        mContext = activity;
        window = new SuspensionWindow(mContext);
        // The overlay window outlives the activity unless it is removed when the activity goes.
        LifeAttchManager.getInstance().ObserveAct(mContext, new ActLifeListener() {
            @Override public void onCreate(Bundle savedInstanceState) {}
            @Override public void onStart() {}
            @Override public void onResume() {}
            @Override public void onPause() {}
            @Override public void onStop() {}
            @Override
            public void onDestroy() {
                window.removeWindow();
            }
        });
        ResUtil.init(mContext);
        // Needs the window created above, so it must come after the SuspensionWindow construction.
        screenShotTips = new ScreenShotTips(mContext,window);
        //Box
        outsideBox = new ImageView(mContext);
        outsideBoxLeftDrawble = res.getDrawable(ResUtil.getDrawable("box_left_outside"));
        outsideBoxRightDrawble = res.getDrawable(ResUtil.getDrawable("box_right_outside"));
        int outsideBoxHeight = Utils.dip2px(mContext, BOX_SIZE);
        // The outer box is a fixed cap slightly narrower than a separator slot; showSubButtons
        // only repositions it.
        int outsideBoxWidth = Utils.dip2px(mContext, LINE_SIZE - 2);
        LinearLayout.LayoutParams outsideBoxLayoutParams = new LinearLayout.LayoutParams(outsideBoxWidth, outsideBoxHeight);
        window.addContentView(outsideBox, outsideBoxLayoutParams);
        outsideBox.setVisibility(View.INVISIBLE);
        middleBox = new ImageView(mContext);
        middleBoxLeftDrawble = res.getDrawable(ResUtil.getDrawable("box_left_middle"));
        middleBoxRightDrawble = res.getDrawable(ResUtil.getDrawable("box_right_middle"));
        int middleBoxHeight = Utils.dip2px(mContext, BOX_SIZE);
        // Width starts at 0 because showSubButtons sets it from the number of sub buttons each
        // time it expands.
        LinearLayout.LayoutParams middleBoxLayoutParams = new LinearLayout.LayoutParams(0, middleBoxHeight);
        window.addContentView(middleBox, middleBoxLayoutParams);
        middleBox.setVisibility(View.INVISIBLE);
        //默认3个，【个人中心】【G】【截屏】，但是如果isShowG未开启，则不显示【G】和【截屏】
        subButtons = new ArrayList<ImageButton>();
        ImageButton button1 = new ImageButton(mContext);

        button1.setBackgroundResource(ResUtil.getDrawable("usercenter"));
        addSubButton(button1);
        button1.setOnClickListener(onClickUserCenterEvt);
        button1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("tag", "button1:onTouch");
                return false;
            }
        });
        gringBImageButton = new ImageButton(mContext);
        gringBImageButton.setBackgroundResource(ResUtil.getDrawable("gring"));
        if (MtConfig.isShowG) {
            addSubButton(gringBImageButton);
        }
        gringBImageButton.setOnClickListener(onClickEnterGEvt);
        screenShotImageButton = new ImageButton(mContext);
        screenShotImageButton.setBackgroundResource(ResUtil.getDrawable("screenshot"));
        if (MtConfig.isShowG) {
            addSubButton(screenShotImageButton);
        }
        screenShotImageButton.setOnClickListener(onClickScreenShotEvt);
        //子按钮之间的分隔线
        subLines = new ArrayList<ImageView>();
        Drawable line = res.getDrawable(ResUtil.getDrawable("line"));
        // One separator per gap between sub buttons, so with a single user centre button no lines
        // are created.
        for (int i = 0; i < subButtons.size() - 1; i++) {
            ImageView l = new ImageView(mContext);
            l.setBackgroundDrawable(line);
            subLines.add(l);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int size = Utils.dip2px(mContext, LINE_SIZE);
            layoutParams.width = size / 25;
            layoutParams.height = (int) (size / 1.5f);
            window.addContentView(l, layoutParams);
            l.setVisibility(View.INVISIBLE);
        }

        // Full-screen view shown during long presses and drags; its imageView1 is the drop target
        // checked by isInDragTarget.
        hideFloatButtonView = mContext.getLayoutInflater().inflate(ResUtil.getLayout("mtp_module_float_button_hide_view"), null);
        dragTag = hideFloatButtonView.findViewById(ResUtil.getId("imageView1"));
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        window.addContentView(hideFloatButtonView, mLayoutParams);
        hideFloatButtonView.setVisibility(View.INVISIBLE);

        dragTagNormal = res.getDrawable(ResUtil.getDrawable("close2"));
        dragTagInto = res.getDrawable(ResUtil.getDrawable("close4"));

        // The touch listener returns false, so the view's own handling still runs and can deliver
        // onClick and onLongClick after onTouch has set clickable.
        setOnTouchListener(this);
        setOnClickListener(this);
        setLongClickable(true);
        setOnLongClickListener(this);
        setScaleType(ScaleType.FIT_XY);

        bg = res.getDrawable(ResUtil.getDrawable("tip"));
        bgLeft = res.getDrawable(ResUtil.getDrawable("tip3"));
        bgRight = res.getDrawable(ResUtil.getDrawable("tip4"));
        setBackgroundDrawable(bg);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Added last and hidden. Hiding goes through the overridden setVisibility, where
        // hideSubButtons(false) does nothing because nothing is expanded yet.
        window.addContentView(this, layoutParams);
        setVisibility(INVISIBLE);
        Log.i(TAG, "float button init.1");
    }

    /**
     * For guest accounts, opens the passport activity with the update-account action and returns
     * true, so every sub button handler stops instead of doing its own action.
     */
    private boolean accountUpgrade() {
        MtCore.log.i("account upgrade tips.");
        boolean isUpgrade = false;
        if (MtCore.instance().isGuest()) {
            Intent upgradeIntent = new Intent(mContext, MTPPassportRootAty.class);
            upgradeIntent.setAction(Defines.INTENT_ACTION_UPDATE_ACCOUNT);
            mContext.startActivity(upgradeIntent);
            isUpgrade = true;
        }
        return isUpgrade;
    }

    /**
     * 用于获取设备的屏幕宽度
     */
    private int getScreenWidth() {

        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 用于获取设备的屏幕高度
     */
    private int getScreenHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 展开子按钮
     */
    public void showSubButtons() {
        // A no-op when already expanded, which keeps repeated calls from stacking animations or
        // recomputing widths.
        if (!isSubButtonShown) {
            // Shrinks the button first, so the small SIZE is what the box and slot positions below
            // are measured against.
            ToSmall();
            int deviceWidth = getScreenWidth();
            int deviceHeight = getScreenHeight();
            int size = Utils.dip2px(mContext, SIZE);
            int gachaSize = Utils.dip2px(mContext, GACHA_SIZE);
            int subBtnSize = Utils.dip2px(mContext, SUBBTN_SIZE);
            int boxSize = Utils.dip2px(mContext, BOX_SIZE);
            int innerSize = Utils.dip2px(mContext, INNER_SIZE);

            // Slot pitch between sub buttons. Taking size as 84 px gives offset (int)(92.4) = 92.
            int offset = (int) (size * 1.1f);  //size是小按钮大小，ToSmall()方法把当前按钮变小。

            //先显示框子.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) outsideBox.getLayoutParams();
            // The outer box sits one half button past the last slot, pulled back by innerSize. The
            // sign is negative on the left half, so the row extends to the right there and to the
            // left on the right half.
            int xShow = (subButtons.size() * offset + size / 2 - innerSize) * ((InLeft()) ? -1 : 1);
            int yShow = 0;
            int tempxshow = (InLeft()) ? left + gachaSize / 2 : left + gachaSize / 2;
            int tempyshow = (top + gachaSize / 2 + (gachaSize - size) / 2);
            // Subtracting xShow from the float button's centre gives the final centre. With left
            // 0, gachaSize 122 and one slot of 92, InLeft gives centerX = 61 + 92 = 153.
            int centerX = tempxshow - xShow;
            int centerY = tempyshow - yShow;

            int l = 0, t = 0, r = 0, b = 0;
            // On the left the cap starts at the centre and spans half a button outward; on the
            // right it ends at the centre and spans half a button inward, towards the row.
            if (InLeft()) {
                l = centerX;
                r = l + size / 2;
            } else {
                l = centerX - size / 2;
                r = l + size / 2;
            }
            t = centerY - size / 2;
            b = t + size;

            // The right and bottom margins are distances to the screen edges, so the view keeps
            // its computed rectangle inside the full-screen window.
            layoutParams.setMargins(l, t, deviceWidth - r, deviceHeight - b);
            outsideBox.setLayoutParams(layoutParams);

            // Starting at xShow cancels the displacement, so the box is first drawn at the float
            // button's centre and then slides out to its slot.
            TranslateAnimation expand = new TranslateAnimation(xShow, 0, yShow, 0);
            Drawable f = (InLeft()) ? outsideBoxLeftDrawble : outsideBoxRightDrawble;
            outsideBox.setBackgroundDrawable(f);
            AnimationSet ac = new AnimationSet(true);
            ac.addAnimation(expand);
            ac.setDuration(SHOW_BUTTON_DURATION);
            outsideBox.startAnimation(ac);
            outsideBox.setVisibility(VISIBLE);


            //中间框子
            layoutParams = (FrameLayout.LayoutParams) middleBox.getLayoutParams();

            // The middle box covers every slot, from the float button's centre to the last slot
            // minus innerSize.
            xShow = (subButtons.size() * offset - innerSize) * ((InLeft()) ? -1 : 1);
            yShow = 0;
            tempxshow = (InLeft()) ? left + gachaSize / 2 : left + gachaSize / 2;
            tempyshow = (top + gachaSize / 2 + (gachaSize - size) / 2);
            centerX = tempxshow - xShow;
            centerY = tempyshow - yShow;
            if (InLeft()) {
                l = left + gachaSize / 2;
                r = l - xShow + size / 2;
            } else {
                l = centerX - size / 2;
                r = l + xShow + size / 2;
            }
            t = centerY - size / 2;
            b = t + size;

            layoutParams.setMargins(l, t, deviceWidth - r, deviceHeight - b);
            // Width is the covered distance plus half a button, for example 1 slot of 92 minus an
            // innerSize of 16 plus 42 gives 118 px.
            layoutParams.width = Math.abs(xShow) + size / 2;
            layoutParams.height = boxSize;
            middleBox.setLayoutParams(layoutParams);

            // Scales width from 0 to full. On the right half the pivot is the view's right edge,
            // so it grows leftward out of the button; on the left half it grows from the left
            // edge.
            Animation reveal = (InLeft()) ? new ScaleAnimation(0, 1f, 1f, 1f) : new ScaleAnimation(0, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            f = (InLeft()) ? middleBoxLeftDrawble : middleBoxRightDrawble;
            middleBox.setBackgroundDrawable(f);
            ac = new AnimationSet(true);
            ac.addAnimation(reveal);
            ac.setDuration(SHOW_BUTTON_DURATION);
            middleBox.startAnimation(ac);
            middleBox.setVisibility(VISIBLE);


            for (int i = 0; i < subLines.size(); i++) {
                ImageView line = subLines.get(i);
                layoutParams = (FrameLayout.LayoutParams) line.getLayoutParams();
                // Line i is centred halfway between slot i+1 and slot i+2, offset/2 past slot i+1,
                // so it falls between neighbouring buttons.
                xShow = (offset / 2 + (i + 1) * offset) * ((InLeft()) ? -1 : 1);
                yShow = 0;
                tempxshow = (InLeft()) ? left + gachaSize / 2 : left + gachaSize / 2;
                tempyshow = (top + gachaSize / 2 + (gachaSize - size) / 2);
                centerX = tempxshow - xShow;
                centerY = tempyshow - yShow;
                l = centerX - line.getWidth() / 2;
                t = centerY - line.getHeight() / 2;
                r = l + line.getWidth();
                b = t + line.getHeight();
                layoutParams.setMargins(l, t, deviceWidth - r, deviceHeight - b);
                line.setLayoutParams(layoutParams);
                TranslateAnimation beginAnimation = new TranslateAnimation(xShow, 0, yShow, 0);
                Animation endAnimation = new AlphaAnimation(0, 1);
                ac = new AnimationSet(true);
                ac.addAnimation(beginAnimation);
                ac.addAnimation(endAnimation);
                ac.setDuration(SHOW_BUTTON_DURATION);
                line.startAnimation(ac);
                line.setEnabled(true);
                line.setVisibility(VISIBLE);
            }

            for (int i = 0; i < subButtons.size(); i++) {
                ImageButton button = subButtons.get(i);
                layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();

                // Sub button i sits (i+1) slot pitches from the float button's centre, in list
                // order.
                xShow = (i + 1) * offset * ((InLeft()) ? -1 : 1);
                yShow = 0;

                tempxshow = (InLeft()) ? left + gachaSize / 2 : left + gachaSize / 2;
                tempyshow = (top + gachaSize / 2 + (gachaSize - size) / 2);

                centerX = tempxshow - xShow;
                centerY = tempyshow - yShow;

                l = centerX - subBtnSize / 2;
                t = centerY - subBtnSize / 2;
                r = l + subBtnSize;
                b = t + subBtnSize;

                layoutParams.setMargins(l, t, deviceWidth - r, deviceHeight - b);
                button.setLayoutParams(layoutParams);


                // Like the boxes, each button starts at the float button's centre and slides out
                // while fading in.
                TranslateAnimation beginAnimation = new TranslateAnimation(xShow, 0f, yShow, 0f);
                Animation endAnimation = new AlphaAnimation(0.0f, 1.0f);
                ac = new AnimationSet(true);
                ac.addAnimation(beginAnimation);
                ac.addAnimation(endAnimation);
                ac.setDuration(SHOW_BUTTON_DURATION);
                button.startAnimation(ac);
                button.setEnabled(true);
                button.setVisibility(VISIBLE);

            }
            // Set only after every view has been laid out, so hideSubButtons sees a complete
            // expansion.
            isSubButtonShown = true;
        }
    }

    /**
     * 收起子按钮
     *
     * @param ani 是否要动画
     */
    public void hideSubButtons(boolean ani) {
        // A no-op when nothing is expanded, so setVisibility and drags can call it freely.
        if (isSubButtonShown) {
            ToBig();
            // The boxes and lines are hidden at once, even when ani is true; only the sub buttons
            // animate.
            outsideBox.setVisibility(INVISIBLE);
            middleBox.setVisibility(INVISIBLE);
            int i;
            for (i = 0; i < subLines.size(); i++) {
                ImageView l = subLines.get(i);
                l.setVisibility(INVISIBLE);
            }
            for (i = 0; i < subButtons.size(); i++) {
                final ImageButton button = subButtons.get(i);
                // Without animation the buttons simply disappear and keep their slot layout for
                // the next expansion.
                if (!ani) {
                    button.setVisibility(INVISIBLE);
                } else {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
                    int deviceWidth = getScreenWidth();
                    int deviceHeight = getScreenHeight();
                    int size = Utils.dip2px(mContext, SIZE);
                    int gaChaSize = Utils.dip2px(mContext, GACHA_SIZE);
                    int subBtnSize = Utils.dip2px(mContext, SUBBTN_SIZE);

                    int offset = (int) (size * 1.1f);
                    // The sign is reversed from showSubButtons, so the animation begins at the old
                    // slot and ends at the float button's centre.
                    int xShow = (i + 1) * offset * ((InLeft()) ? 1 : -1);
                    int yShow = 0;
                    // The layout is moved to the float button's centre first, so the translate
                    // from the slot offset back to 0 shows the button retracting.
                    int l = left + gaChaSize / 2;
                    int t = top + gaChaSize / 2 + (gaChaSize - size) / 2;
                    l = l - subBtnSize / 2;
                    t = t - subBtnSize / 2;
                    int r = l + subBtnSize;
                    int b = t + subBtnSize;
                    layoutParams.setMargins(l, t, deviceWidth - r, deviceHeight - b);
                    button.setLayoutParams(layoutParams);


                    TranslateAnimation beginAnimation = new TranslateAnimation(xShow, 0f, yShow, 0f);
                    Animation endAnimation = new AlphaAnimation(1f, 0f);
                    AnimationSet ac = new AnimationSet(true);
                    ac.addAnimation(beginAnimation);
                    ac.addAnimation(endAnimation);
                    ac.setDuration(SHOW_BUTTON_DURATION);
                    // Disabling at the start keeps a retracting button from taking clicks, and the
                    // button is hidden only once it reaches the centre.
                    ac.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            button.setEnabled(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            button.setVisibility(INVISIBLE);
                        }
                    });
                    button.startAnimation(ac);
                }
            }
            // Restarts the inactivity countdown so the edge background returns only WAIT_TIME
            // seconds after collapsing.
            delt = WAIT_TIME;
            isSubButtonShown = false;
        }
    }

    /**
     * Shows or hides the button without moving it or resetting delt. Showing still starts a new
     * polling thread.
     */
    public void SetVisibilityOnly(int visibility) {
        Log.i(TAG, "float button visibility2. " + visibility);
        super.setVisibility(visibility);
        Log.i(TAG, "float button visibility3. " + getVisibility());
        if (visibility == VISIBLE) {
            Log.i(TAG, "float button shown.");
            CreateAbsorbAnimation();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        Log.i(TAG, "float button visibility0. " + visibility);
        super.setVisibility(visibility);
        Log.i(TAG, "float button visibility1. " + getVisibility());
        if (visibility == VISIBLE) {
            Log.i(TAG, "float button shown.");
            int deviceWidth = getScreenWidth();
            int deviceHeight = getScreenHeight();
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
            int gachaSize = Utils.dip2px(mContext, GACHA_SIZE);
            // With a 1080 x 1920 screen and gachaSize 122, left = 958 and top = (int)(1798 * 0.8)
            // = 1438.
            SetLocation(deviceWidth - gachaSize, (int) ((deviceHeight - gachaSize) * 0.8f));
            right = deviceWidth;
            // Here bottom holds the gap between the button's lower edge and the screen bottom.
            bottom = deviceHeight - gachaSize - top;
            Log.i(TAG, "float button pos. l:" + left + ", t:" + top + ", r:" + right + ", b:" + bottom);
            p.width = gachaSize;
            p.height = gachaSize;
            p.leftMargin = left;
            p.topMargin = top;
            this.setLayoutParams(p);
            delt = WAIT_TIME;
            CreateAbsorbAnimation();
        } else {
            // Skips collapsing while subButtons is still null, that is before init has built it.
            if (subButtons != null) {
                hideSubButtons(false);
            }
        }
    }

    /**
     * 按钮可见期间计时，超时且子按钮未展开时切换为贴边背景
     */
    private void CreateAbsorbAnimation() {
        // Counts delt down on a background thread and, when it crosses below zero while collapsed,
        // switches to the edge-side background for the button's side.
        Runnable runable = new Runnable() {
            // Wall-clock reference for the first interval; each loop measures the time since the
            // previous pass.
            long timestamp = System.nanoTime();

            @Override
            public void run() {
                // Polls every 500 ms for as long as the button stays visible and its activity
                // lives. Each call that makes it visible starts a new polling thread and the one
                // before it ends, so only one thread counts delt down.
                while (getVisibility() == VISIBLE && absorbThread == Thread.currentThread()
                        && !HandleException.getActivityDestoryed(mContext)) {
                    // Real elapsed seconds, which may exceed 0.5 s when sleep overshoots, so the
                    // countdown tracks real time.
                    float dt = (System.nanoTime() - timestamp) / 1000000000.0f;
                    timestamp = System.nanoTime();
                    // Once delt goes negative it stays there until something resets it, so the
                    // background swap runs once per countdown.
                    if (delt > 0) {
                        delt -= dt;
                        if (delt < 0 && !isSubButtonShown) {
                            // The background change touches the view, so it is posted to the
                            // activity's UI thread rather than run on the poller.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (InLeft()) {
                                        setBackgroundDrawable(bgLeft);
                                    } else {
                                        setBackgroundDrawable(bgRight);
                                    }

                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Replacing absorbThread makes any earlier loop fail its identity check and exit on its
        // next pass.
        absorbThread = new Thread(runable);
        absorbThread.start();
    }

    /**
     * 拖动与边缘检测
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Touches are dropped during the snap animation, so a new drag cannot start from a stale
        // position.
        if (!isAnimation) {
            int size = Utils.dip2px(mContext, SIZE);
            int action = motionEvent.getAction();  //触摸动作
            int x = (int) motionEvent.getRawX();  //绝对位置
            int y = (int) motionEvent.getRawY();
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
            int deviceWidth = getScreenWidth();
            int deviceHeight = getScreenHeight();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The x offset is taken within the view; the y offset is the raw screen y
                    // minus the view's top. Both are subtracted from the raw coordinates later to
                    // keep the grab point under the finger.
                    touchOffset[0] = (int) motionEvent.getX();  //触控点距离视图左上角位置偏移
                    touchOffset[1] = y - v.getTop();
                    v.postInvalidate();
                    pressStart = System.nanoTime();
                    if (this.getBackground() != bg) {
                        isFirstClick=true;
                    }
                    // A press restores the normal background unless the row is expanded, undoing
                    // the edge-side look.
                    if (!isSubButtonShown) {
                        setBackgroundDrawable(bg);
                    }
                    dragTag.setImageDrawable(dragTagNormal);
                    break;
                case MotionEvent.ACTION_UP:
                    // While expanded, a release inside the small button's square collapses with
                    // animation, and any other release is ignored.
                    if (isSubButtonShown) {
                        if ((int) motionEvent.getX() > 0 && (int) motionEvent.getX() < size && (int) motionEvent.getY() > 0 && (int) motionEvent.getY() < size) {
//	    					显示功能按钮，则关闭； 完成动作，则隐藏，带动画。
                            hideSubButtons(true);
                        }
                        break;
                    } else {
                        hideFloatButtonView.setVisibility(INVISIBLE);
                        // Presses shorter than 0.3 s count as taps for onClick; longer ones are
                        // treated as drags.
                        float dt = (System.nanoTime() - pressStart) / 1000000000.0f;
                        if (dt < 0.3) {
                            clickable = true;
                        } else {
                            clickable = false;
                        }

                        // Dropping onto the drag target turns the float button off through MtCore
                        // and skips snapping.
                        if (isInDragTarget()) {
                            MtCore.instance().setFloatButton(false);
                            break;
                        }
                        SetLocation(x - touchOffset[0], y - touchOffset[1]);  //新的位置

                        int t;
                        int t2 = 0;
                        int t3 = 0;
                        right = left + v.getWidth();
                        bottom = top + v.getHeight();
                        // Picks the nearer horizontal edge. Example: width 1080, view 122, left
                        // 900 gives right 1022 and t = min(900, 58) = 58, so the button snaps
                        // right with t2 = -58 and left = 958.
                        t = getMin(left, deviceWidth - right);  //判断滑到左侧还是右侧

                        // A negative left always falls to the left branch, even if the right gap
                        // is smaller.
                        if (t != left && left >= 0) {  //右侧
                            if (t == deviceWidth - right || deviceWidth < right) {             //贴边动画的起始偏移
                                t2 = -(deviceWidth - right);
                                right = deviceWidth;
                                left = deviceWidth - v.getWidth();
                            }
                        } else {                      //左侧
                            t2 = left;
                            left = 0;
                            right = v.getWidth();
                        }
                        // Vertical clamping only fixes overflow; a button fully on screen keeps
                        // its height and t3 stays 0.
                        if (top < 0) {                    //顶部
                            t3 = top;
                            top = 0;
                            bottom = v.getHeight();
                        } else if (deviceHeight < bottom) {  //底部
                            t3 = -(deviceHeight - bottom);
                            bottom = deviceHeight;
                            top = bottom - v.getHeight();
                        }
                        SetLocation(left, top);  //这个只是最后固定位置，对边缘的处理

                        // Starts from the pre-snap offset and ends at 0, so the button visibly
                        // slides onto the edge. Its listener sets isAnimation for the 70 ms.
                        Animation translate = new TranslateAnimation(t2, 0, t3, 0);  //贴边动画
                        p.setMargins(left, top, deviceWidth - right, deviceHeight - bottom);
                        v.setLayoutParams(p);
                        v.postInvalidate();
                        translate.setDuration(70);
                        translate.setAnimationListener(this);  //AnimationListener
                        startAnimation(translate);
                        // Each release restarts the countdown before the edge background returns.
                        delt = WAIT_TIME;
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    // Moving while expanded stays put inside the small square; leaving it
                    // collapses the row instantly and the drag continues.
                    if (isSubButtonShown) {
                        if ((int) motionEvent.getX() > 0 && (int) motionEvent.getX() < size && (int) motionEvent.getY() > 0 && (int) motionEvent.getY() < size) {
                            break;
                        } else {
                            hideSubButtons(false);
                        }
                    }
                    SetLocation(x - touchOffset[0], y - touchOffset[1]);  //新的位置
                    right = left + v.getWidth();
                    bottom = top + v.getHeight();
                    delt = WAIT_TIME;
                    p.setMargins(left, top, deviceWidth - right, deviceHeight - bottom);  //新的位置
                    v.setLayoutParams(p);
                    v.postInvalidate();
                    // After 0.3 s the drag-to-hide view appears and any expansion is closed.
                    float dt = (System.nanoTime() - pressStart) / 1000000000.0f;
                    if (dt > 0.3f) {
                        hideFloatButtonView.setVisibility(VISIBLE);
                        if (isSubButtonShown) {
                            hideSubButtons(false);
                        }
                    }
                    // Swaps the target icon while the button overlaps it, matching the drop test
                    // on ACTION_UP.
                    if (isInDragTarget()) {
                        dragTag.setImageDrawable(dragTagInto);
                    } else {
                        dragTag.setImageDrawable(dragTagNormal);
                    }
                    break;
            }

        }
        // Never consumes the event, so the view's default click and long-click detection still
        // runs.
        return false;
    }

    /**
     * 判断是否在框内
     */
    private boolean isInDragTarget() {
        // Compares the centres of the drag target and this button, in their parent coordinates.
        float xx = dragTag.getX() + dragTag.getWidth() / 2 - getX() - getWidth() / 2;
        float yy = dragTag.getY() + dragTag.getHeight() / 2 - getY() - getHeight() / 2;
        // Inside when the centres are closer than one button width; squared values avoid a square
        // root.
        return (xx * xx + yy * yy < getWidth() * getWidth());
    }

    /**
     * Grab point saved on ACTION_DOWN and reused for every MOVE and UP of the same gesture.
     */
    private int touchOffset[] = {0, 0};

    /**
     * Returns Integer.MAX_VALUE when called with no arguments.
     */
    public int getMin(int... args) {
        int min = Integer.MAX_VALUE;
        for (int i : args) {
            if (i < min) {
                min = i;
            }
        }
        return min;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Only the edge-snap translate registers this listener, so the flag covers that animation
        // alone.
        isAnimation = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        isAnimation = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        Log.i("tag", "mainOnClick");
        try {
            // Toggles only when the last release was a short tap; clearing clickable afterwards
            // means each toggle needs a new tap.
            if (clickable) {
                MtCore.log.i("floatButton onClick");
                if (isSubButtonShown) {
                    hideSubButtons(true);
                } else {
                    showSubButtons();
                }
                delt = WAIT_TIME;
                clickable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while toggling is reported to the user through HandleException instead
            // of propagating.
            HandleException.showWrong(mContext, e.toString());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the release unhandled here. Under the platform's default
        // long-press timeout the hold exceeds 0.3 s, so ACTION_UP clears clickable anyway.
        hideFloatButtonView.setVisibility(VISIBLE);
        return false;
    }

    /**
     * 收起子按钮时，恢复为大按钮
     */
    private void ToBig() {
        // Restores the GACHA_SIZE square at left and top and the normal tip background; called
        // when collapsing.
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) getLayoutParams();
        int deviceWidth = getScreenWidth();
        int deviceHeight = getScreenHeight();
        int size = Utils.dip2px(mContext, SIZE);
        int gachaSize = Utils.dip2px(mContext, GACHA_SIZE);
        int el = left;
        int et = top;
        int er = el + size;
        int eb = et + size;
        l.setMargins(el, et, deviceWidth - er, deviceHeight - eb);
        l.width = gachaSize;
        l.height = gachaSize;
        setLayoutParams(l);
        Resources res = getResources();
        Drawable d = res.getDrawable(ResUtil.getDrawable("tip"));
        setBackgroundDrawable(d);
    }

    /**
     * 收缩
     */
    private void ToSmall() {
        // Shrinks to SIZE, centred horizontally in the large square and flush with its bottom.
        // With gachaSize 122 and size 84, it moves by 19 px right and 38 px down.
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) getLayoutParams();
        int deviceWidth = getScreenWidth();
        int deviceHeight = getScreenHeight();
        int size = Utils.dip2px(mContext, SIZE);
        int gachaSize = Utils.dip2px(mContext, GACHA_SIZE);
        int el = left + (gachaSize - size) / 2;
        int et = top + (gachaSize - size);
        int er = el + size;
        int eb = et + size;
        l.setMargins(el, et, deviceWidth - er, deviceHeight - eb);
        l.width = size;
        l.height = size;
        setLayoutParams(l);
        Resources res = getResources();
        Drawable d;
        if (InLeft()) {
            d = res.getDrawable(ResUtil.getDrawable("mode_back_left"));
        } else {
            d = res.getDrawable(ResUtil.getDrawable("mode_back_right"));
        }
        setBackgroundDrawable(d);
    }

    /**
     * 判断按钮是否位于屏幕左半边
     */
    private Boolean InLeft() {
        // Uses the stored left edge; a left exactly at half the width counts as the left side.
        int deviceWidth = getScreenWidth();
        if (this.left > deviceWidth / 2) {
            return false;
        }
        return true;
    }

    /**
     * Opens the user centre without a transition, unless a guest upgrade was started first.
     */
    private MTClickListener onClickUserCenterEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            Log.i("tag", "userCenterOnClick");
            if (accountUpgrade()) {
                return;
            }
            Intent intent = new Intent(mContext, MTPUsercenterRootAty.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mContext.startActivity(intent);
        }
    };


    /**
     * Checks the guest upgrade and then the G maintenance status before jumping to the G ring with
     * an empty callback.
     */
    private MTClickListener onClickEnterGEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            MtCore.log.i("FloatButton::btnG Click.");
            if (accountUpgrade()) {
                return;
            }
            checkGringIsMaintenance(new Callable() {
                @Override
                public Object call() throws Exception {
                    MtCore.log.i("jump2GRing.");
                    MtCore.instance().jump2GRing(mContext, null, new Func0() {
                        @Override
                        public Object call() {
                            return null;
                        }
                    }, null, false);
                    return null;
                }
            });

        }
    };
    /**
     * 截屏
     */
    private MTClickListener onClickScreenShotEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (accountUpgrade()) {
                return;
            }
            // Shows the screenshot prompt and enables the camera button only after the status
            // check passes.
            checkGringIsMaintenance(new Callable() {
                @Override
                public Object call() throws Exception {
                    screenShotTips.show();
                    MtCore.instance().setCameraButton(true);
                    return null;
                }

            });
        }
    };

    /**
     * 检验G是否开放
     */
    private void checkGringIsMaintenance(final Callable func) {
        // GETs the G status URL. A 503 shows the server's message in a dialog, and any other HTTP
        // code runs func.
        MtCore.log.i("check G status.");
        HttpUtil.get(HttpContants.getGUrl(HttpContants.G_CHECK_STATUS), new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                MtCore.log.i("response, url: " + url + ", httpCode:" + httpCode + ", response:" + response);
                try {
                    if (httpCode == 503) {
                        // A 503 body without a message field throws JSONException, which the outer
                        // catch prints, so no dialog appears.
                        JSONObject jsonObject = new JSONObject(response);
                        String message = jsonObject.getString("message");
                        MtCore.instance().showDialog(mContext, message, mContext.getString(ResUtil.getString("mtp_user_center_button_sure")), true, null);
                    } else {
                        MtCore.log.i("process...");
                        try {
                            // Exceptions from func are logged through MtCore and do not reach the
                            // outer handler.
                            func.call();
                        } catch (Exception e) {
                            MtCore.log.e(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
