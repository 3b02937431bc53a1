/*
 * Username registration screen shown inside a parent register fragment. The click handler checks
 * the protocol checkbox and the account and password rules, then reg() sends a signed GET request
 * carrying the MD5 of the password with product, channel and device data. onResponse reads the
 * reply: on success it either binds through the parent fragment or logs in and saves the account.
 * The static account and password fields carry the accepted input from the click handler to
 * onResponse.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.Defines;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.core.interfaces.functions.Func1;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.Utils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户名注册UI
 */

public class MTPUserNameRegFragment extends BaseFragment implements HttpResponseHandler {
	
	private MTPLog log = MTPLog.getInstance();
	private MTPRegisterFragment tabRoot;
	
	private Pattern pattern;
	private LinearLayout errorHolder;
	private TextView tvError,tvProtocol;
	
	private EditText etAcc;
	private EditText etPwd;
	private EditText etPwdReType;
	private ImageView ivShow;
	private Button butReg;
	private Dialog loadingDialog;
	private RelativeLayout rlShow;
	private CheckBox cbProtocol;
	
	/**
	 * Static, so every instance shares them. They are reset to empty in onFragmentCreate and set
	 * only after all validation passes.
	 */
	private static String account;
	private static String password;
	private boolean needRetype;
	
	@Override
	protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
		log.d("onCreate");
		// The parent must be an MTPRegisterFragment or this cast throws. Its bind status later
		// picks between binding and logging in.
		tabRoot = (MTPRegisterFragment)this.getParentFragment();
		// The dialog belongs to the host activity. reg() shows it, and each failure path in
		// onResponse hides it.
		loadingDialog = ((MTPPassportRootAty)root).getHugDialogObj();
		account = "";
		password = "";
		needRetype = false;
	}

	@Override
	protected View onFragmentCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log.d("onCreateView");
		View view = inflater.inflate(ResUtil.getLayout("mtp_passport_reg_username"), container, false);
		// initView must run first, because initData and initEvent use the views it looks up.
		initView(view);
		initData();
		initEvent();
		return view;
	}

	/**
	 * 页面暂停
	 */
	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}

	@Override
	protected void onFragmentResume() {
	}
	
	@Override
	protected void onFragmentClick(View view) {
		if (view == tvProtocol) {
			// 切换到用户协议界面
			Intent userCenterIntent = new Intent(((MTPPassportRootAty)root).getContext(), MTPUsercenterRootAty.class);
			userCenterIntent.setAction(Defines.INTENT_ACTION_PROTOCOL);
			((MTPPassportRootAty)root).getContext().startActivity(userCenterIntent);
		}
		// The eye container flips showPassword and swaps the transformation of etPwd only; the
		// retype field keeps its own.
		if (view.getId() == ResUtil.getId("rl_eye_container")) {
			if (showPassword) {
				showPassword = false;
			} else {
				showPassword = true;
			}
			log.i("eye_click::showPassword->"+showPassword);
			if (showPassword) {
				ivShow.setImageResource(ResUtil.getDrawable("greeneye"));
				etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				ivShow.setImageResource(ResUtil.getDrawable("eye"));
				etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		} else if (view.getId() == ResUtil.getId("but_reg")) {
			// 判断用户协议是否同意
			if (!cbProtocol.isChecked()) {
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("tips_check_protocol")));
				return;
			}
			String acc = etAcc.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			String repwd =  etPwdReType.getText().toString().trim();
			if (TextUtils.isEmpty(acc)) {
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_uninput_err_sign")));
			} else if (TextUtils.isEmpty(pwd)) {
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
			} else if (acc.length() < 6){
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_role_err_sign")));
			} else {
				//账号必须以字母开头
				pattern = Pattern.compile("^[a-zA-Z][\\S\\s]*$");
				if (!pattern.matcher(acc).matches()) {
					((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_name_reg_acc_err_start_eng")));
				} else {
					// Requires one letter followed by 5 to 17 letters or digits, so 6 to 18
					// characters in all. "abc123" passes; "abc_12" and a 19-character account fail
					// with the account rule message.
					pattern = Pattern.compile("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$");
					if (!pattern.matcher(acc).matches()) {
						((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_role_err_sign")));
					} else {
						// 密码规则判断：长度6-20位，不能全为数字
						if (validPasswordInput(errorHolder, tvError, pwd)) {
							// Stored before the request so onResponse can log in or bind with the
							// same values.
							account = acc;
							password = pwd;
							reg(acc, pwd);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(View v) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lp);
		
		rlShow = v.findViewById(ResUtil.getId("rl_eye_container"));
		ivShow = v.findViewById(ResUtil.getId("iv_show_password"));
		
		etAcc = v.findViewById(ResUtil.getId("et_account"));
		etPwd = v.findViewById(ResUtil.getId("et_pwd"));
		etPwdReType = v.findViewById(ResUtil.getId("et_pwd_retype"));
		butReg = v.findViewById(ResUtil.getId("but_reg"));
		tvError = v.findViewById(ResUtil.getId("tv_error_tips"));
		errorHolder = v.findViewById(ResUtil.getId("ll_error_holder"));
		tvProtocol = v.findViewById(ResUtil.getId("tv_user_protocol")); // 用户协议
		cbProtocol = v.findViewById(ResUtil.getId("cb_protocol")); // 用户协议复选框
		
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void initData() {
		// The same bind flag that relabels the button here decides, in onResponse, whether a
		// successful registration binds or logs in.
		if (tabRoot.getBindStatus()) {
			butReg.setText(getString(ResUtil.getString("mtp_register_user_reg_bind_but_reg_text")));
		}
	}
	
	/**
	 * 初始化事件
	 */
	@Override
	protected void initEvent() {
		butReg.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		// The activity's shared watcher is attached to both password fields.
		etPwd.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
		etPwdReType.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
		etAcc.addTextChangedListener(textWatcherNoBlankRule);
		rlShow.setOnClickListener(this);
	}	
		
	private void reg(String acc, String pwd) {
		String regUrl = HttpContants.getUrl(HttpContants.USERNAME_REG);
		log.d("onClick::username_reg->url: "+regUrl);
		// 1.准备请求的参数param
		// 显示加载框
		loadingDialog.show();
		// If a put throws, the exception is only logged and the request is still sent with the
		// fields added so far.
		JSONObject data = new JSONObject();
		try {
			data.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
			data.put("acc", acc);
			//密码需要加密
			data.put("pwd", Utils.MD5(pwd));
			data.put("pid", ((MTPPassportRootAty)root).getPid());//产品ID
			data.put("info", Utils.getDeviceId(root));//设备信息
			data.put("channel", ((MTPPassportRootAty)root).getChannel());//渠道
			data.put("from_site", MtConfig.fromSite);
		} catch (JSONException e) {
			log.d(e);
		}
		String url = SignMaker.getSignUrl(data, regUrl, 1);
		// 请求地址带有密码摘要，日志只记录接口地址
		log.i("network::send "+regUrl);
		// Passing this as the handler routes the reply to onResponse.
		HttpUtil.get(url,this);
	}
	
	@Override
	public void onResponse(String url, int httpCode, String response) throws JSONException {
		log.i("network::response,httpCode:"+httpCode+",response:"+response);
		try {
			// There are three outcomes: HTTP 200 with code 0, HTTP 200 with another code (the
			// server's msg is shown), or any other HTTP code (a network failure dialog is shown).
			if (httpCode == 200) {
				JSONObject rvJSON = new JSONObject(response);
				int code = rvJSON.getInt("code");
				if (code == 0) {
					log.d("username_reg->response: "+response);

					if (tabRoot.getBindStatus()) {
						tabRoot.bind(account, password, errorHolder, tvError);
					} else {
						// The raw password is hashed again here, giving the same MD5 digest that
						// was sent for registration.
						final String encodePwd = Utils.MD5(password);
						// Both callbacks hide the dialog. Only the success callback saves the
						// account, and it saves it with the hashed password.
						MtCore.instance().innerLogin(account, encodePwd, ((MTPPassportRootAty) root).getContext(), new Func1<String, Void>() {
							@Override
							public Void call(String userInfo) {
								loadingDialog.hide();
								//注册（创建新用户）成功保存登录账号密码
								MtCore.instance().saveLoginAccount(((MTPPassportRootAty) root).getContext(), encodePwd, account);
								return null;
							}
						}, new Func1<String, Void>() {
							@Override
							public Void call(String errorInfo) {
								loadingDialog.hide();
								return null;
							}
						});
					}


				} else {
					loadingDialog.hide();
					((MTPPassportRootAty)root).showError(errorHolder, tvError, rvJSON.getString("msg"));
				}
			} else {
				loadingDialog.hide();
				log.d("network::connect failure.");
				((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadingDialog.hide();
			HandleException.showWrong(root, e.toString());
		}
	}

	/**
	 * Returns true only when the length is 6 to 20 and Utils.isNumeric rejects the password; for
	 * example "123456" fails the numeric check and "abc12" fails the length check. On success the
	 * error container is made INVISIBLE, so it keeps its layout space.
	 */
	public boolean validPasswordInput(LinearLayout container, TextView tvError, String password) {        
        boolean flag = false;
        // 密码规则判断：长度6-20位，不能全为数字
		if (password.length()<6 || password.length()>20) {
			((MTPPassportRootAty)root).showError(container, tvError, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
		} else if (Utils.isNumeric(password)) {
			((MTPPassportRootAty)root).showError(container, tvError, getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
		} else {
			container.setVisibility(View.INVISIBLE);
			flag = true;
		}
		
		return flag;
	}
	//账号不能有空格
	public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable edt) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Removes every space by splitting on " " and joining the pieces, so "ab c d" becomes
			// "abcd". setText calls this watcher again, but the new text holds no space, so it
			// stops there. The cursor is put back at the position where the change began.
			if (s.toString().contains(" ")) {
				String[] parts = s.toString().split(" ");
				String noBlank = "";
				for (int i = 0; i < parts.length; i++) {
					noBlank += parts[i];
				}
				etAcc.setText(noBlank);
				etAcc.setSelection(start);
			}
		}
	};
	//密码显示与隐藏
	private boolean showPassword = false;
}
