/*
 * An Android activity that runs the user center as one screen whose pages are fragments swapped
 * into a single container view. onActCreate reads the launching intent's action to choose the
 * first page: the charge channel for a game pay request, the protocol, nickname or real-name page,
 * or the main page when there is no action. Each jump method builds a new fragment, replaces the
 * container's content with it and appends it to a list that serves as a hand-kept back stack,
 * which goBack pops. Payment results arrive in onActResult, either directly or through the static
 * onWxPayBundle checked on resume. The gamePay flag, set at creation, decides whether the game's
 * MTSDK callback is told each payment outcome.
 */
package com.peltevan.mtsdk.member.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.ui.BaseAty;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.member.ui.fragment.MTPBindMailFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPBindPhoneFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPChargeChannelFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPChargeFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPConsumeRecordFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPMainFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPNotifyFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPPersonInfoFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPProtocolFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPResetPwdFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPSetNickNameFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPUnBindMailFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPUnBindPhoneFragment;
import com.peltevan.mtsdk.model.GuluUserInfo;
import com.peltevan.mtsdk.model.MTUserInfo;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.model.MtPayInfo;
import com.peltevan.mtsdk.realname.view.RealNameFillFragmentView;
import com.peltevan.mtsdk.realname.view.RealNameShowFragmentView;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户中心root Activity
 * 通过fragment进行单页跳转和切换
 *
 */
public class MTPUsercenterRootAty extends BaseAty {
	/**
	 * Static so another component can hand a WeChat pay result to this activity; onActResumeBefore
	 * passes it to onActivityResult and then sets it back to null, so a non-null value means a
	 * return is still pending.
	 */
	public static Intent onWxPayBundle = null;//全局变量用于接收微信支付返回的跳转请求 为空则不是接收微信的返回
	
	private Context mContext;
	private InputMethodManager imm; //键盘管家
	private int rootViewId; // root viewId
	/**
	 * Back stack of the pages shown: the last element is the page in the container,
	 * jumpMainFragment resets it to one element, goBack removes the last one, and cancelPay and
	 * getCurrentFragment inspect the last one.
	 */
	private ArrayList fragments = new ArrayList(); //用于用户中心跳转逻辑处理
	private RealNameFillFragmentView mRealNameFillFragmentView;
	private RealNameShowFragmentView mRealNameShowFragmentView;
	private MTPMainFragment mtpMainFragment;
	private MTPPersonInfoFragment mtpPersonInfoFragment;
	private MTPBindPhoneFragment mtpBindPhoneFragment;
	private MTPUnBindPhoneFragment mtpUnBindPhoneFragment;
	private MTPResetPwdFragment mtpResetPwdFragment;
	private MTPBindMailFragment mtpBindMailFragment;
	private MTPUnBindMailFragment mtpUnBindMailFragment;
	private MTPConsumeRecordFragment mtpConsumeRecordFragment;
	private MTPChargeChannelFragment mtpChargeChannelFragment;
	private MTPChargeFragment mtpChargeFragment;
	private MTPNotifyFragment mtpNotifyFragment;
	private MTPProtocolFragment mtpProtocolFragment;
	private MTPSetNickNameFragment mtpSetNickNameFragment;
	
	/**
	 * True only when the activity was started with the pay action; it makes setPaymentCallback
	 * call the game's onBuy and changes when cancelPay fires.
	 */
	private boolean gamePay; // true-> game call.
	private int enterAnimId;// 进入动画
	private int outAnimId;// 退出页面
	public static String boxTitleCenterAreaContainerResName = "rl_title_center";//标题栏容器-中间区域

	@Override
	protected void initView() {
		
	}

	@Override
	protected void initData() {
		// Every fragment transaction replaces the content of this view, so it must be resolved
		// before any jump method runs; onActCreate calls initData first for that reason.
		rootViewId = ResUtil.getId("mtp_usercenter_root_layout");
	}

	@Override
	protected void initEvent() {
		
	}

	@Override
	protected void onActCreate(Bundle savedInstanceState) {
		log.i("usercenterRoot::onCreate");
		// The layout holding the container must be set before the first fragment transaction.
		setContentView(ResUtil.getLayout("mtp_usercenter_root"));
		mContext = this;
		// Slide animations used by most jump methods; the main, nickname and n6/n7 notify pages
		// and the unanimated charge-channel path skip them.
		enterAnimId = ResUtil.getAnim("mtp_enter_from_right");
		outAnimId = ResUtil.getAnim("mtp_exit_to_left");
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 键盘管家
		
		// Reset before the intent is read, so only the pay action turns it on.
		gamePay = false; // default not from game pay-request
		initView();
		initData();
		initEvent();
        // A null or empty action shows the main page; an action that matches none of the branches
        // adds no page and leaves the list empty.
        if(!TextUtils.isEmpty(getIntent().getAction())){

	        String action = getIntent().getAction();
            if(action.equals(Defines.INTENT_ACTION_PAY)){
				 gamePay = true;
				// The pay bundle may carry a serialized MtPayInfo under "info"; the charge channel
				// page opens without animation with source 1 and id, amount and coupon all set to
				// -1.
				log.i("prepareToJumpChargeChannelFragement:"+getIntent().getExtras().getBundle("payInfo"));
				jumpChargeChannelFragement(false, 1, -1, -1f, -1 ,getIntent().getExtras().getBundle("payInfo"));
			}  else if(action.equals(Defines.INTENT_ACTION_PROTOCOL)){
                // -1 is the default when the extra is absent, and jumpProtocolFragment then sets
                // no arguments.
                int showType = -1;
                Intent intent = getIntent();
                if(intent != null){
                    showType = intent.getIntExtra(
                            "showType",
                            -1);
                }
                jumpProtocolFragment(showType);
            } else if(action.equals(Defines.INTENT_ACTION_NICKNAME)){
                // jump2G is true for the plain nickname action and false for the nickname-return
                // action.
                jumpSetNickNameFragement(true);
            } else if(action.equals(Defines.INTENT_ACTION_NICKNAME_RET)){
                jumpSetNickNameFragement(false);
            } else if(action.equals(Defines.INTENT_ACTION_FILL_REALNAME)){
                jumpRealNameFillFragment();
            }

		} else {//首次用户中心页显示
				jumpMainFragment();
		}
	}

	@Override
	protected void onActResumeBefore() {
		super.onActResumeBefore();
		log.i("resume");
		
		// 判断屏幕方向
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// Forces portrait on every resume, whatever orientation was requested before.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
		}
		
		//检查是否为微信支付跳回页面
		if(onWxPayBundle != null){
			// Handled once and then cleared, so a later resume does not replay the same WeChat
			// result.
			this.onActivityResult(0, 0, onWxPayBundle);
			onWxPayBundle = null;
		}
	}

	@Override
	protected void onActResume() {

	}
	@Override
	protected void onActPause() {
		
	}
	@Override
	public void onActResult(int requestCode, int resultCode, Intent data) {

		 // 支付结果处理
		if(null!=data) {
			// Expects a "pay_result" string in the extras; it is compared case-insensitively and
			// any value other than success, fail or cancel is ignored.
			String payResult = data.getExtras().getString("pay_result");
			if(payResult.equalsIgnoreCase("success")) {//成功支付
				Toast.makeText(this,
						getString(ResUtil.getString("tips_alipay_pay_success")),
						Toast.LENGTH_SHORT).show();
				// Success reports PAY_SUCCESS, then opens notify page "n6" with flag 0; failure
				// opens "n7" with flag 1, and cancel shows only a toast and reports PAY_CANCEL
				// without a new page.
				setPaymentCallback(gamePay, MTSDKCallback.PAY_SUCCESS);

				jumpNotifyFragment("n6", 0, getString(ResUtil.getString("mtp_user_center_notify_pay_success")));

			}else if(payResult.equalsIgnoreCase("fail")){//失败
				Toast.makeText(this,
						getString(ResUtil.getString("mtp_content_title_user_center_pay_failure")),
						Toast.LENGTH_SHORT).show();
				setPaymentCallback(gamePay, MTSDKCallback.PAY_FAILURE);

				jumpNotifyFragment("n7", 1, getString(ResUtil.getString("mtp_user_center_notify_pay_failure")));

			}else if(payResult.equalsIgnoreCase("cancel")){//取消
				Toast.makeText(this,
						getString(ResUtil.getString("tips_alipay_pay_cancel")),
						Toast.LENGTH_SHORT).show();
				setPaymentCallback(gamePay, MTSDKCallback.PAY_CANCEL);
			}
		}
	}
	@Override
	protected void onActFinish() {
		super.onActFinish();
		
		log.i("finish");
		/* 1.当前为充值频道页时调用用户取消支付回调
		   2.清空fragments引用 	*/
		cancelPay(true);
		fragments.clear();
		this.overridePendingTransition(-1, -1);
		loadingDialog.dismiss();
	}
	@Override
	public void onActBackPressed() {
		log.i("onBackPressed");
		goBack();
	}

	@Override
	public void onActTouchEventBefore(MotionEvent event) {
		super.onActTouchEventBefore(event);

		// Every touch-down hides the soft keyboard before the base class handles the event.
		onHideSoftInput(event);
	}

	/**
	 * 处理隐藏软键盘显示逻辑
	 * */
	public void onHideSoftInput(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// With no focused view or no window token there is no keyboard to hide.
			if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null) {
				return;
			}
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 用户中心根View后退
	 * */
	public void goBack() {
		try {
			if (fragments.size() > 0) {
				// When a notify page is on top, back goes to the base handling and the list is not
				// popped.
				if ((fragments.get(fragments.size() - 1) instanceof MTPNotifyFragment)){
					super.onActBackPressed();
				} else if ((1 == fragments.size())) {// 处理"直接退出"
					cancelPay(false);
					this.finish();
				} else {// 显示上一个fragment
					cancelPay(false);
					// Re-shows the page under the top one and then pops the top; for example
					// [main, personInfo, bindPhone] shows personInfo and leaves [main,
					// personInfo].
					Fragment previousFragment = (Fragment) fragments.get(fragments.size() - 2);
					if (getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					getSupportFragmentManager().beginTransaction().replace(rootViewId, previousFragment).commitAllowingStateLoss();
					fragments.remove(fragments.size() - 1);
				}
			}
		} catch (Exception e) {
			// Any failure while navigating back finishes the activity instead, and a failure of
			// finish itself is swallowed.
			e.printStackTrace();
			try {
				this.finish();
			} catch (Exception e1) {

			}
		}
	}

	/**
	 * Fires only when the charge channel page is on top. With gamePay false and finish false it
	 * calls setPaymentCallback(false, ...), which just clears MtConfig.isPaying; with gamePay true
	 * it fires only on finish, so a game pay request whose only page is the charge channel reports
	 * PAY_CANCEL once the back press finishes the activity.
	 */
	private void cancelPay(boolean finish){
		if((!gamePay || finish)
				&& fragments.size() > 0
			&&  (fragments.get(fragments.size() - 1) instanceof MTPChargeChannelFragment)) {//需要回调
			setPaymentCallback(gamePay, MTSDKCallback.PAY_CANCEL);
		}
	}

	public void setPaymentCallback(boolean notice,int type){
		// Cleared on every outcome, even when the game is not notified.
		MtConfig.isPaying = false;
		if(notice ) {

			// The game's callback is called only when notice is true and a callback is registered;
			// an exception it throws is caught so the user center keeps running.
			if(MTSDK._callback!=null) {
				try {
					MTSDK._callback.onBuy(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/*获取上下文*/
	public Context getContext() {
		return mContext;
	}

    /*获取全局loading框*/
	public Dialog getHugDialogObj()	{
		return loadingDialog;
	}
	
	/*获取位于应用模块层的User-Information*/
	public MTUserInfo getUserInfo()	{
		return userInfo;
	}

	/*获取位于云模块层的User-Information*/
	public GuluUserInfo getGuluUserInfo()	{
		return guluUserInfo;
	}
	
	/*获取输入法管家*/
	public InputMethodManager getImm() {
		// Lazily fetches the input method service if it was not set in onActCreate.
		if (null == imm) {
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return imm;
	}

    /*获取当前依赖的AppId*/
    public String getAppId(){
	    return MtConfig.mtAppId;
    }

    /*获取当前依赖的AppChannel*/
    public String getChannelId(){
        return MtConfig.mtAppChannel;
    }

    /*获取当前依赖的微信AppkKey*/
    public String getWxAppkey(){
        return MtConfig.wxPayAppKey;
    }

    /*获取当前依赖的微信PartnerId*/
    public String getWxPartnerID(){
        return MtConfig.wxPayPartnerId;
    }
	/*
	 * 焦点定向输入法并显示
	 * */
	public void focusAndShowInput(final EditText etTarget) {
		// The target takes focus first; the keyboard is then shown 300 ms later from the timer's
		// thread.
		etTarget.requestFocus(); // 定向焦点
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = getImm();
				inputManager.showSoftInput(etTarget, 0);
				timer.cancel(); // its one task is done: the timer's thread ends
			}
		}, 300);
	}

	/*设置标题*/
	public TextView setBoxTitle(String titleResName,Context context) {
		TextView tvTitle = new TextView(context);
		ViewGroup.LayoutParams lpTitle = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		tvTitle.setLayoutParams(lpTitle);
		tvTitle.setTextColor(getResources().getColor(ResUtil.getColor("container_title")));
		// The dimension is read in pixels, converted with Utils.px2dip, and that value is applied
		// in SP units.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(getContext(), getResources().getDimension(ResUtil.getDimen("mtp_text_container_title_normal"))));
		tvTitle.setText(getString(ResUtil.getString(titleResName)));
		return tvTitle;
	}
	

	/**
	 * 显示错误框信息
	 * */
	public void showError(LinearLayout container, TextView tvError, String errContent) {
		container.setVisibility(View.VISIBLE);
		tvError.setText(errContent);
	}

	public void showMTDialog(String title, String content, String butText, Runnable funcYes) {
		String titlestr = "";
		String butcontent = "";
		if (TextUtils.isEmpty(title)) {
			titlestr = getString(ResUtil.getString("tips_common_title"));
		}
		// Blank button text falls back to the shared confirm string; the dialog itself is shown by
		// MtCore with the content, the button text, false and funcYes.
		if (TextUtils.isEmpty(butText)) {
			butcontent = getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
		} else
			butcontent = butText;
		MtCore.instance().showDialog(this,  content, butcontent,false, funcYes);
	}

	/**
	 * 格式化敏感电话号码
	 * 
	 * @param phone
	 *            规定格式（11位手机号码）
	 */
	public String formatPhoneNum(String phone) {
		// Needs at least 11 characters or substring throws; it keeps the first three and the
		// characters at indexes 8 to 10, so "12345678901" becomes "123*****901".
		return String.format("%s*****%s", phone.substring(0, 3), phone.substring(8, 11));
	}
	
	/**
	 * 跳转主业务页面
	 * */
	public void jumpMainFragment() {
		try {
			// The main page is the root: it replaces the container without animation and the list
			// is reset to hold only it.
			mtpMainFragment = new MTPMainFragment();
			getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpMainFragment, "mainFragment").commitAllowingStateLoss();
			fragments.clear();
			fragments.add(mtpMainFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转个人信息页面
	 * */
	public void jumpPersonInfoFragment() {
		try {
			mtpPersonInfoFragment = new MTPPersonInfoFragment();
			// Each jump makes a new instance, commits with commitAllowingStateLoss so it also
			// works after state is saved, and pushes the page only if the transaction did not
			// throw; errors are shown through HandleException.
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
											.replace(rootViewId, mtpPersonInfoFragment, "personInfoFragment").commitAllowingStateLoss();
			fragments.add(mtpPersonInfoFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转消费记录fragment-消费记录、充值记录
	 * */
	public void jumpConsumeRecordFragment() {
		try {
			mtpConsumeRecordFragment = new MTPConsumeRecordFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
											.replace(rootViewId, mtpConsumeRecordFragment,"consumeRecordFragment").commitAllowingStateLoss();
			fragments.add(mtpConsumeRecordFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转绑定手机页面
	 * */
	public void jumpBindPhoneFragment() {
		try {
			mtpBindPhoneFragment = new MTPBindPhoneFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
											.replace(rootViewId, mtpBindPhoneFragment,"bindPhoneFragment").commitAllowingStateLoss();
			fragments.add(mtpBindPhoneFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转解绑手机页面
	 * */
	public void jumpUnBindPhoneFragment() {
		try {
			mtpUnBindPhoneFragment = new MTPUnBindPhoneFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
											.replace(rootViewId, mtpUnBindPhoneFragment,"unbindPhoneFragment").commitAllowingStateLoss();
			fragments.add(mtpUnBindPhoneFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转修改密码页面
	 * */
	public void jumpModifyPasswordFragment() {
		try {
			mtpResetPwdFragment = new MTPResetPwdFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
					.replace(rootViewId, mtpResetPwdFragment,"modifyPwdPhoneFragment").commitAllowingStateLoss();
			fragments.add(mtpResetPwdFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转绑定邮箱页面
	 * */
	public void jumpBindMailFragment() {
		try {
			mtpBindMailFragment = new MTPBindMailFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
											.replace(rootViewId, mtpBindMailFragment, "bindMailFragment").commitAllowingStateLoss();
			fragments.add(mtpBindMailFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转解绑邮箱页面
	 * */
	public void jumpUnBindMailFragment() {
		try {
			mtpUnBindMailFragment = new MTPUnBindMailFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
									.replace(rootViewId, mtpUnBindMailFragment,"unbindMailFragment").commitAllowingStateLoss();
			fragments.add(mtpUnBindMailFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转充值频道
	 * */
	public void jumpChargeChannelFragement(boolean animSwitch , int source, int id, double amount, int coupon,Bundle extra) {
		try {
			mtpChargeChannelFragment = new MTPChargeChannelFragment();
			// Arguments passed to the charge channel page; when extra holds an MtPayInfo under
			// "info", its fields are copied in as well, its extra value under the key "para".
			Bundle bundle = new Bundle();
			bundle.putInt("source", source);
			bundle.putInt("id", id);
			bundle.putDouble("amount", amount);
			bundle.putInt("coupon", coupon);

			if(extra!=null && extra.containsKey("info")){
				MtPayInfo info = (MtPayInfo)extra.getSerializable("info");
				bundle.putString("serverName",info.getServerName());
				bundle.putString("productId",info.getProductId());
				bundle.putString("productName",info.getProductName());
				bundle.putString("tradeNo",info.getTradeNo());
				bundle.putString("para",info.getExtra());
				bundle.putString("notifyUrl",info.getNotifyUrl());
				bundle.putInt("price",info.getPrice());
			}

			mtpChargeChannelFragment.setArguments(bundle);
			// animSwitch chooses between the slide animation and a plain replace.
			if (animSwitch)
				getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
						.replace(rootViewId, mtpChargeChannelFragment, "chargeChannelFragment").commitAllowingStateLoss();
			else
				getSupportFragmentManager().beginTransaction().
						replace(rootViewId, mtpChargeChannelFragment, "chargeChannelFragment").commitAllowingStateLoss();
            log.i("prepareAddFragment:"+bundle.toString());
			fragments.add(mtpChargeChannelFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转充值页面
	 * */
	public void jumpChargeFragment() {
		try {
			mtpChargeFragment = new MTPChargeFragment();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
											.replace(rootViewId, mtpChargeFragment, "chargeFragment").commitAllowingStateLoss();
			fragments.add(mtpChargeFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

	/**
	 * 跳转通知fragment--充值相关信息
	 * */
	public void jumpNotifyFragment(String source, int flag, String result) {
		try {
			mtpNotifyFragment = new MTPNotifyFragment();
			Bundle bundle = new Bundle();
			bundle.putString("source", source);
			bundle.putInt("flag", flag);
			bundle.putString("result", result);
			// The notify page receives gamePay so it can tell whether the payment came from the
			// game.
			bundle.putBoolean("gamePay",gamePay);
			mtpNotifyFragment.setArguments(bundle);
			// N6-N7不重叠添加动画
			if (source.equals("n6") || source.equals("n7"))
				getSupportFragmentManager().beginTransaction()
						.replace(rootViewId, mtpNotifyFragment,"notifyFragment").commitAllowingStateLoss();
			else
				getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId, outAnimId)
												.replace(rootViewId, mtpNotifyFragment, "notifyFragment").commitAllowingStateLoss();
			fragments.add(mtpNotifyFragment);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}
	}

    /**
     * 跳转协议fragment
     *
     * @param showType 协议展示类型，-1时不传参数
     */
    public void jumpProtocolFragment(int showType) {
        try {
            mtpProtocolFragment = new MTPProtocolFragment();
            // With -1 the fragment is given no arguments at all.
            if(showType != -1){
                Bundle data = new Bundle();
                data.putInt("showType", showType);
                mtpProtocolFragment.setArguments(data);

            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(enterAnimId, outAnimId)
                    .replace(rootViewId, mtpProtocolFragment,
                            "protocolFragment")
                    .commitAllowingStateLoss();
            fragments.add(mtpProtocolFragment);
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this, e.toString());
        }
    }

    /**
     * 跳转实名认证填充页面
     */
    public void jumpRealNameFillFragment() {
        // Unlike the other jump methods, the two real-name jumps have no try block, so a failure
        // propagates to the caller and the page is not pushed.
        mRealNameFillFragmentView = new RealNameFillFragmentView();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(enterAnimId, outAnimId)
                .replace(rootViewId, mRealNameFillFragmentView, "mRealNameFillFragmentView")
                .commitAllowingStateLoss();
        fragments.add(mRealNameFillFragmentView);
    }

	/**
	 * 跳转实名认证信息展示页面
	 */
	public void jumpRealNameShowFragment() {
		mRealNameShowFragmentView = new RealNameShowFragmentView();
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(enterAnimId, outAnimId)
				.replace(rootViewId, mRealNameShowFragmentView, "mRealNameFillFragmentView")
				.commitAllowingStateLoss();
		fragments.add(mRealNameShowFragmentView);
	}

    /**
     * 跳转设置昵称页面
     * */
    public void jumpSetNickNameFragement(boolean jump2G) {
        try {
            mtpSetNickNameFragment = new MTPSetNickNameFragment();
            Bundle bundle = new Bundle();
            // The flag is passed as a fragment argument, and this page replaces the container
            // without animation.
            bundle.putBoolean("jump2G" , jump2G);
            mtpSetNickNameFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpSetNickNameFragment, "setNickNameFragment").commitAllowingStateLoss();
            fragments.add(mtpSetNickNameFragment);
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(this, e.toString());
        }
    }

	public BaseFragment getCurrentFragment() {
		// Returns the top of the back stack cast to BaseFragment, or null when no page has been
		// pushed.
		return fragments !=null && fragments.size() > 0 ?
			(BaseFragment)fragments.get(fragments.size() - 1) : null;
	}
}
