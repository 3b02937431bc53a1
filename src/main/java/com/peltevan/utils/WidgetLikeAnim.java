/*
 * Plays a short "like" effect in an overlay ImageView placed over an anchor view. show works out a
 * window 1.5 times the anchor's size, centred on it, then adds the window. It then chains three
 * animations, each started from the end callback of the one before: a scale pulse, a float upward
 * along a cubic Bézier curve, and a frame swap through four drawables. After the last one, the
 * window is removed. The window parameters, the start position and the frame counters are instance
 * fields shared by every run, so a second show on the same instance resets them.
 */
package com.peltevan.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltevan.mtsdk.common.ResUtil;

public class WidgetLikeAnim {

    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();   // 布局的参数
    private WindowManager mWindowManager;                                       // WindowManager
    private ImageView mToastView;                                                          //容器
    /**
     * Window start position set by init. flutterAnim adds its curve offset to these values on
     * every frame.
     */
    private int mX;                                                                          //x,y坐标
    private int mY;
    private int mGravity;                                                                    //重心

    /**
     * Latest Bézier offset in pixels, reset to 0 at the start of each flutter.
     */
    float x = 0;
    float y = 0;

    /**
     * Four frame drawables, resolved through ResUtil when the instance is created. playImgsAnim
     * reads indexes 0 to 3.
     */
    int[] images = new int[]{ResUtil.getDrawable("bao_1"),  ResUtil.getDrawable("bao_2"), ResUtil.getDrawable("bao_3"),ResUtil.getDrawable("bao_4")};
    /**
     * lastValue and currentValue hold the frame index, so the image is only set when the index
     * changes.
     */
    int lastValue = 0;
    int currentValue = 0;


    private void init(Context context,View anchor) {

        int[] location = new int[2];
        // A padding of a quarter of the anchor size on each side, with a window 1.5 times the
        // anchor, leaves a drawing area the anchor's own size in the middle. For example, an
        // anchor of 100x80 gives padding 25/20 and a window of 150x120.
        final int halfhPadding = (int) (anchor.getHeight()*0.25);
        final int halfwPadding = (int) (anchor.getWidth()*0.25);
        anchor.getLocationOnScreen(location);
        // Moves the window up and left by the padding so it is centred on the anchor. For example,
        // an anchor top of 600, a status bar of 72 and a padding of 20 give mY = 508.
        mY = location[1]-getStatusBarHeight(context)-halfhPadding;
        mX = location[0]-halfwPadding;

        // With TOP|LEFT gravity, x and y are offsets from the top-left corner.
        mGravity = Gravity.TOP | Gravity.LEFT;

        LayoutInflater inflate = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root must be an ImageView. A failed cast is caught in show.
        mToastView = (ImageView) inflate.inflate(ResUtil.getLayout("widget_like"), null);
        mToastView.setPadding(halfwPadding,halfhPadding,halfwPadding,halfhPadding);

        mParams.height = (int) (anchor.getHeight()*1.5);
        mParams.width =  (int) (anchor.getWidth()*1.5);
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        //不要拦截事件处，
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                ;
        mParams.packageName = context.getApplicationContext().getPackageName();

        //此为设定起始位置的地方
        mParams.gravity = mGravity;
        mParams.x = mX;
        mParams.y = mY;
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void show(final View anchor,Context context) {
        // Any Throwable from init, addView or the first animation start is printed and swallowed,
        // so show never throws. If addView fails, no animation runs.
        try {
            init(context,anchor);
            mWindowManager.addView(mToastView, mParams);
            playAnim(context, anchor);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void playAnim(final Context context, final View view) {
        // A later show replaces mToastView, so this sequence keeps the window it added.
        final ImageView toastView = mToastView;
        blowupAnim(toastView, new OnAnimOverListener() {
            @Override
            public void onOver() {
                flutterAnim(toastView, new OnAnimOverListener() {
                    @Override
                    public void onOver() {
                        toastView.setAlpha(1f);
                        playImgsAnim(toastView, new OnAnimOverListener() {
                            @Override
                            public void onOver() {
                                resetView(toastView, context);
                            }
                        });
                    }
                },context);
            }
        });
    }

    /**
     * The control points are scaled by the view's size, so the path scales with the anchor. For a
     * 150x120 view, the end point is (75, -456): the window finishes 75 px right of and 456 px
     * above its start.
     */
    private void flutterAnim(final View view, final OnAnimOverListener listener, Context context) {
        x = 0;
        y = 0;
        final RPoint start = new RPoint();
        start.mX =0;
        start.mY =0;
        final RPoint control1 = new RPoint();
        control1.mX =1.5f*view.getWidth();
        control1.mY =-1.5f*view.getHeight();

        final RPoint control2 = new RPoint();
        control2.mX =-2.5f*view.getWidth();
        control2.mY =-2.3f*view.getHeight();
        final RPoint end = new RPoint();
        end.mX =0.5f* view.getWidth();
        end.mY=-3.8f*view.getHeight();

        final ObjectAnimator anim = new ObjectAnimator();
        anim.setTarget(11);
        anim.setFloatValues(0,1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 0 to 1 over 1000 ms and is used as the curve
                // parameter t.
                float t = (float) animation.getAnimatedValue();
                float oneMinusT = 1-t;
                // 三次贝塞尔曲线
                x = oneMinusT * oneMinusT * oneMinusT * start.mX
                        + 3 * oneMinusT * oneMinusT * t * control1.mX
                        + 3 * oneMinusT * t * t * control2.mX+
                        t * t * t * end.mX;
                y = oneMinusT * oneMinusT * oneMinusT * start.mY
                        + 3 * oneMinusT * oneMinusT * t * control1.mY
                        + 3 * oneMinusT * t * t * control2.mY+
                        t * t * t * end.mY;
                Log.i("tag", "onAnimationUpdate:X:"+x+",,,y:"+y);
                // The int cast truncates toward zero. The window is moved on every frame with the
                // updated shared parameters.
                mParams.x = (int) (mX+x);
                mParams.y = (int) (mY+y);
                mWindowManager.updateViewLayout(view, mParams);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null!=listener)
                    listener.onOver();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setDuration(1000);
        anim.start();
    }

    private void blowupAnim(final View view, final OnAnimOverListener listener) {
        final ObjectAnimator goInAnim = new ObjectAnimator();
        // Scales the view, not the window: 1 to 1.5 and back to 1 over 500 ms, peaking at the
        // halfway point.
        goInAnim.setFloatValues(1,1.5f,1);
        goInAnim.setDuration(500);
        goInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        goInAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null!=listener)
                    listener.onOver();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        goInAnim.setTarget(44);
        goInAnim.start();
    }


    private void playImgsAnim(final ImageView view, final OnAnimOverListener listener) {
        final ObjectAnimator goInAnim = new ObjectAnimator();
        // Casting values from 0 to 3.5 to int gives indexes 0, 1, 2 and 3, so every frame is shown
        // and the index never reaches 4. Starting lastValue at -1 forces the first frame to be
        // set.
        goInAnim.setFloatValues(0,3.5f);
        goInAnim.setDuration(500);
        lastValue= -1;
        currentValue= 0;
        goInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                currentValue = (int) value;
                if (currentValue!=lastValue) {
                    view.setImageResource(images[currentValue]);
                    lastValue = currentValue;
                }
            }
        });
        goInAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null!=listener)
                    listener.onOver();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        goInAnim.setTarget(55);
        goInAnim.start();
    }

    private void resetView(View view,Context context) {
        // Removes the sequence's window synchronously, ending the sequence; show must have added
        // it.
        mWindowManager.removeViewImmediate(view);
    }

    /**
     * Mutable x/y pair used for the Bézier points.
     */
    private class RPoint{
        float mX =0;
        float mY =0;
    }
    /**
     * Callback that lets each animation start the next one when it ends.
     */
    public interface OnAnimOverListener{
        void  onOver();
    }

    /**
     * Looks up the platform's status_bar_height dimension. If the identifier is not found, the
     * lookup gives 0 and the method returns 0.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
