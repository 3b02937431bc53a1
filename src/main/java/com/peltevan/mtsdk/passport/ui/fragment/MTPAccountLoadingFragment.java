/*
 * Shows the account about to be signed in, runs a four-step countdown and then completes the
 * login, unless the user switches account first. Account details come from the static MtConfig
 * state read at creation. A java.util.Timer decrements the static count on its own thread and
 * posts a message to a Handler, which updates the label on the thread that created it. When the
 * count reaches zero the timer is stopped and the login finishes by routing to activation, to the
 * real-name transfer screen, or to the SDK login callback. Switching account and destroying the
 * screen both go through stopCount, which resets the count and the root's loading flag.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.GuluUserInfo;
import com.peltevan.mtsdk.model.MTUserInfo;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.mtsdk.realname.view.util.RealNameDialog;
import com.peltevan.utils.HandleException;

import java.util.Timer;
import java.util.TimerTask;

public class MTPAccountLoadingFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();
    /**
     * Message code posted by the timer task and matched in the handler's switch; any other code is
     * ignored.
     */
    private static final int UPDATE_TEXTVIEW=0;

    private MTUserInfo userInfo;
    private GuluUserInfo guluUserInfo;

    private Button butChangeAccount;
    private TextView  tvCurrentAccount,tvLogining,tvGuestTips;

    private TimerTask mTask;
    private Timer mTimer;
    /**
     * Static, so the value is shared by every instance of this fragment; stopCount puts it back to
     * 4 so the next countdown starts full. With delay 100 ms and period 1000 ms, the ticks at 0.1,
     * 1.1, 2.1 and 3.1 s take it to 3, 2, 1 and 0, so the login completes about 3.1 s after the
     * screen is built.
     */
    private static int count = 4;
    private static int delay = 100;
    private static int period = 1000;
    private Handler mHandler = null;
    private RealNameDialog mRealNameDialog;

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
        userInfo = MtConfig.mtUserInfo;
        guluUserInfo = MtConfig.guluUserInfo;
    }

    @Nullable
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = null;
        try {
            // If inflating or any init step throws, the error is shown, the host activity is
            // finished and null is returned as the view.
            view = inflater.inflate(ResUtil.getLayout("mtp_passport_account_loading"), container, false);
            initView(view);
            initData();
            initEvent();
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(root);
            root.finish();
        }
        return view;
    }

    @Override
    protected void onFragmentResume() {
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentDestory() {
        // the countdown must not outlive the screen, or it completes the login without one
        stopCount();
    }

    private void initView(View view) {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        root.setFinishOnTouchOutside(false);

        butChangeAccount = view.findViewById(ResUtil.getId("but_change_acc"));
        tvCurrentAccount = view.findViewById(ResUtil.getId("tv_current_acc_val"));
        tvLogining = view.findViewById(ResUtil.getId("tv_login_ing"));
        tvGuestTips = view.findViewById(ResUtil.getId("tv_guest_tips"));
    }

    @Override
    protected void initData() {
        tvGuestTips.setVisibility(View.INVISIBLE);
        // An lt of "0" shows the account name, replaced by guluUserInfo's username for third-party
        // users; any other value is treated as a guest and reveals the guest tip. userInfo must be
        // non-null here, and guluUserInfo too for third-party users.
        if (userInfo.getLt().equals("0")) { // 个人用户
            String nickName = userInfo.getAcc();
            tvCurrentAccount.setText(nickName);
            if (userInfo.isThirdPartyUser()) { // 古路用户
                String guluNickName = guluUserInfo.getUsername();
                tvCurrentAccount.setText(guluNickName);
            }
        } else { // 游客
            tvCurrentAccount.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_guest_text")));
            tvGuestTips.setVisibility(View.VISIBLE);
        }
        startTimer();
        // The no-argument Handler binds to the looper of the thread running initData, so
        // handleMessage and updateTextView run there, not on the timer thread.
        mHandler =  new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_TEXTVIEW:
                        updateTextView();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void initEvent() {
        butChangeAccount.setOnClickListener(this);
    }

    @Override
    protected void onFragmentClick(View view) {

        // Stopping the countdown before logging out keeps the timer from reaching zero and
        // finishing the login for the account being abandoned. The next screen depends on whether
        // the Gulu app is installed.
        if (view.getId() == ResUtil.getId("but_change_acc")) {
            // 停止计时器
            stopCount();
            // 切换用户时先登出
            MtCore.instance().logout(1);
            if (MtConfig.installedGuluApp) {
                ((MTPPassportRootAty)root).jumpAuthGuluFragment();
            } else {
                ((MTPPassportRootAty)root).jumpNoAuthFragment();
            }
        }
    }

    /**
     * Creates only the Timer or TimerTask that is missing. A TimerTask can be scheduled once and a
     * cancelled Timer rejects new tasks, so a second start needs stopCount in between, which nulls
     * both.
     */
    private void startTimer(){
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, so it touches no views and hands the
                    // label update to the handler.
                    count--;
                    log.i("timer::count->"+String.valueOf(count));
                    sendMessage(UPDATE_TEXTVIEW);
                }
            };
        }
        if(mTimer != null && mTask != null){
            mTimer.schedule(mTask,delay,period);
        }
    }

    /**
     * Message.obtain takes a pooled message aimed at mHandler; while mHandler is null nothing is
     * posted.
     */
    private void sendMessage(int what) {
        if (mHandler != null) {
            Message message = Message.obtain(mHandler,what);
            mHandler.sendMessage(message);
        }
    }

    private void updateTextView(){
        tvLogining.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_tv_login_ing_text"))+String.valueOf(count));
        // At zero the timer is stopped before completing the login, so no later tick can call
        // accountLoaded again.
        if(count == 0){
            count = 4;
            stopCount();
            accountLoaded();
        }
    }

    /**
     * Resets count, clears the root's loading flag, then cancels and drops both timer objects so
     * startTimer can build fresh ones. The null checks let it run when no timer exists, as on
     * destroy after a switch.
     */
    private void stopCount(){
        count = 4;
        ((MTPPassportRootAty)root).loading = false;
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        if(mTask != null){
            mTask.cancel();
            mTask = null;
        }
    }

    private void accountLoaded(){
    	log.i("login::callback->accountLoaded, isShowFloat: "+ MtConfig.isShowFloat);
    	// runOnUiThread runs the block immediately if the caller is already on the UI thread,
    	// otherwise posts it there.
    	root.runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {
    			log.i("登录成功");
    			// Login is marked done before the routing below, so the flag holds even when
    			// activation or real-name screens follow.
    			MtConfig.isLogin = true;
    			MtConfig.isLogining = false;
    			// When needActivation returns true it has already opened the activation screen and
    			// nothing else happens here. Otherwise real-name comes next; only when neither
    			// applies is the float button set, the callback given the login key and the
    			// activity closed.
    			if (!needActivation()) {
    				if (needRealName()) {
						((MTPPassportRootAty)root).jumpTransferFragment();
					} else {
						MtCore.instance().setFloatButton(MtConfig.isShowFloat);
						MTSDK._callback.onLogin(0, userInfo.getLk());
						getActivity().finish();
					}
    			}
    		}
    	});
    }
    
    /**
     * Has a side effect: an activate value of 1 on the static guluUserInfo both opens the
     * activation fragment and returns true.
     */
    private boolean needActivation() {
    	if (MtConfig.guluUserInfo.getActivate() == 1) {
    		((MTPPassportRootAty)root).jumpActivationFragment();
    		return true;
    	}
    	return false;
    }
    
    private boolean needRealName() {
    	// All four must hold: a realName record exists, the user isn't a guest, real names are
    	// required and this user hasn't completed one.
    	if (MtConfig.realName != null 
    			&& !MtCore.instance().isGuest() 
    			&& MtConfig.needRealName 
    			&& !MtConfig.realName.realNamed ) {
    		return true;
    	}
		return false;
	}
}
