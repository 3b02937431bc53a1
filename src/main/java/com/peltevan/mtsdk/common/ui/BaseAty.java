/*
 * Base activity for the SDK screens that wraps each lifecycle callback in try/catch and forwards
 * it to an abstract or overridable onAct* hook; when a hook throws, the error is shown through
 * HandleException.showWrong and, for create, resume, pause and result, the activity is finished.
 * onCreate fills shared fields (screen metrics, user objects from MtConfig, a loading dialog,
 * ResUtil) before onActCreate, so subclasses can use them from their first hook. Closing goes
 * through finish, then onActFinish, then the framework finish, so a subclass that overrides
 * onActFinish controls whether the activity really closes.
 */
package com.peltevan.mtsdk.common.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import com.peltevan.mtsdk.Hug;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.model.GuluUserInfo;
import com.peltevan.mtsdk.model.MTUserInfo;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.utils.HandleException;

/**
 * 通用.Aty基类，公共方法
 */
public abstract class BaseAty extends FragmentActivity {

    protected int mScreenWidth; // 屏幕宽
    protected int mScreenHeight;// 屏幕高
    protected float mDensity;

    protected MTUserInfo userInfo;
    protected GuluUserInfo guluUserInfo;
    protected Dialog loadingDialog;

    protected MTPLog log ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate and outside the try, so the later lifecycle overrides can
        // log through it.
        log = MTPLog.getInstance();
        log.i("MTonCreate");

        try {
            // One catch covers every step from the framework call to the subclass hook, so a
            // failure at any step shows the error and finishes; fields after the failing step keep
            // their defaults.
            super.onCreate(savedInstanceState);
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            mScreenWidth = metric.widthPixels; // 屏幕宽（像素，如：480px）
            mScreenHeight = metric.heightPixels; // 屏幕高（像素，如：800p）
            mDensity = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）

            // Copies the references held at creation; if MtConfig's fields are reassigned later,
            // these still point to the earlier objects.
            userInfo = MtConfig.mtUserInfo;
            guluUserInfo = MtConfig.guluUserInfo;

            // init加载对话框
            loadingDialog = Hug.createLoadingDialog(this);
            // 初始化资源类
            ResUtil.init(this);

            // Runs last, so metrics, user info, dialog and resources are already set when the
            // subclass hook starts.
            onActCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
            finish();
        }
    }

    @Override
    protected void onResume() {
        log.i("MTonResume");
        try {
            // super.onResume() runs even when the pre-resume hook throws, so the framework resume
            // always completes before the catch finishes the activity.
            try {
                onActResumeBefore();
            } finally {
                super.onResume();
            }
            onActResume();
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
            finish();
        }
    }

    /**
     * Optional hook with an empty default, run before the framework resume.
     */
    protected void onActResumeBefore(){
    }

    @Override
    protected void onPause() {
        log.i("MTonPause");
        // The framework pause runs before the hook and outside the try, so it completes even if
        // onActPause throws.
        super.onPause();
        try {
            onActPause();
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.i("MTonActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onActResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        log.i("MTonTouchEvent");
        try{
            // A failure here only shows the error; the event is still dispatched to
            // onActTouchEvent, whose exceptions are not caught.
            onActTouchEventBefore(event);
        }catch(Exception e){
            HandleException.showWrong(this,e.toString());
        }
        return onActTouchEvent(event);
    }

    public void onActTouchEventBefore(MotionEvent event) {
    }

    public boolean onActTouchEvent(MotionEvent event){
        return super.onTouchEvent(event);
    }


    // ##### 返回键、返回按钮控制 Begin #####
    @Override
    public void onBackPressed() {
        log.i("MTonBackPressed");
        try {
            // This catch does not finish, unlike the lifecycle wrappers, so a failing back handler
            // leaves the screen open.
            onActBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    /**
     * onActBackPressed(需要覆写这个方法)
     */
    public void onActBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to finish when the framework back handling throws, and a second failure
            // is swallowed.
            try {
                finish();
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public void finish() {
        log.i("MTfinish");
        try {
            // The framework finish happens only inside onActFinish, so onCreate's error path also
            // closes through this hook.
            onActFinish();
        } catch (Exception e) { 
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    @Override
    protected void onStop() {
        log.i("MTonStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        log.i("MTonDestroy");
        super.onDestroy();
    }


    // ##### 返回键、返回按钮控制 End #####
    /**
     * onActResume(子类应该修覆写方法)
     */
    protected abstract void onActResume();

    /**
     * onActPause(子类应该修覆写方法)
     */
    protected abstract void onActPause();

    /**
     * onActCreate(子类应该修覆写方法)
     */
    protected abstract void onActCreate(Bundle savedInstanceState);

    /**
     * onActResult(子类应该修覆写方法)
     */
    protected abstract void onActResult(int requestCode, int resultCode, Intent data);

    /**
     * onActFinish(子类应该修覆写方法)
     */
    protected void onActFinish() {
        // Calls FragmentActivity.finish directly, bypassing this class's finish override, so it
        // does not recurse.
        super.finish();
    }

    /**
     * Neither initView, initData nor initEvent is called by this class; subclasses must invoke
     * them themselves, for example from onActCreate.
     */
    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    protected void showShortToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
