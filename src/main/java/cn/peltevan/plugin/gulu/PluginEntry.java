/*
 * Connects YeSDK's plug-in calls to MTSDK and turns MTSDK callbacks into YeSDKCallbackHelper
 * reports. init, login and pay each move to the UI thread before calling MTSDK, and init registers
 * this object as MTSDK's callback, so onInit, onLogin, onBuy and onLogout land here. A successful
 * onInit sets isinit, which login requires. A payment result is not reported at once: onBuy saves
 * the code and sets isPay, and the next onResume reads the code back and reports it after a short
 * delay.
 */
package cn.peltevan.plugin.gulu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.peltevan.yesdk.YeSDK;
import cn.peltevan.yesdk.YeSDKApplication;
import cn.peltevan.yesdk.controllers.base.YeSDKPluginInterface;
import cn.peltevan.yesdk.controllers.callback.YeSDKCallbackHelper;
import cn.peltevan.yesdk.controllers.entity.PayInfo;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.core.interfaces.MTSDKCallback;
import com.peltevan.mtsdk.model.MtPayInfo;
import com.peltevan.mtsdk.model.MtSetting;
import com.peltevan.mtsdk.model.MtWxParamInfo;

public class PluginEntry extends YeSDKPluginInterface implements MTSDKCallback {
	/**
	 * Names the preferences file that putString and getString both open, so onResume reads back
	 * only what onBuy stored under the same name.
	 */
	public static String IDENTIFY = null;
	/**
	 * Set by pay, created by onBuy if still absent, and read by the delayed reports in onResume at
	 * the moment they run.
	 */
	private PayInfo payInfo = null;
	/**
	 * True from onBuy until onResume meets one of the three known result codes; any other code
	 * leaves it set.
	 */
	private boolean isPay = false;

	@Override
	public void onBuy(int paycode) {
		// Creates an empty PayInfo to hold the code when onBuy comes before any pay call.
		if (payInfo == null) {
			payInfo = new PayInfo();
		}
		payInfo.setErrorCode(paycode);
		isPay = true;
		// Stored as text, so a code of 2 is saved as "2" and parsed back by Integer.valueOf in
		// onResume.
		putString("paycode", String.valueOf(paycode),
				YeSDK.getInstance().getActivity());
		Log.i("YeSDK", "YeSDK999"+paycode);
	}

	/**
	 * Runs MTSDK init on the UI thread. An exception here is printed and sent as InitFailure.
	 */
	@Override
	public void init() {

		// 调用SDK初始化并注册回调方法
		YeSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			private MtSetting setting;

			@Override
			public void run() {
				try {
			YeSDK.getInstance().setDebug(true);
					
			// optString does not throw on a missing key, so absent settings never reach the catch
			// below.
			MtWxParamInfo wxpi = MtWxParamInfo.Builder()
					.setWxAppId(YeSDK.getInstance().getInitInfo().getInitJsonObject().optString("wxpay_appid"))
					.setWxPayAppKey(YeSDK.getInstance().getInitInfo().getInitJsonObject().optString("wxpay_appkey"))
					.setWxPayPartnerId(YeSDK.getInstance().getInitInfo().getInitJsonObject().optString("wxpay_partenrid"));
			
			// App id and key come from the init JSON, the channel from the app's YeSDK extra, and
			// the game version from the app's version name.
			this.setting= MtSetting.Builder()
					.setAppId(YeSDK.getInstance().getInitInfo().getInitJsonObject().optString("mt_appid"))
					.setAppKey(YeSDK.getInstance().getInitInfo().getInitJsonObject().optString("mt_appkey"))
					.setAppChannel(YeSDK.getInstance().getAppInfo().getYesdkExtra())
					.setGameVersion(YeSDK.getInstance().getAppInfo().getVersionName())
					.setShowPay(true)
					.setWxParamInfo(wxpi);
			
			Log.i("YeSDK", YeSDK.getInstance().getInitInfo().getInitJsonObject().toString());

			// With PluginEntry.this as the callback, the result arrives through onInit.
			MTSDK.getInstance().init(YeSDK.getInstance().getActivity(),
					this.setting, PluginEntry.this);
			
				} catch (Exception e) {
					// Any exception while building settings or calling init is reported as
					// InitFailure instead of leaving the UI thread.
					e.printStackTrace();
					YeSDKCallbackHelper.InitFailure();
				}
			}
		});
		
		
	}

	@Override
	public void login() {
		YeSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// 调用SDK登录
				if(isinit){
					// If onInit has not succeeded, login does nothing and sends no callback. The
					// 999 ms wait runs on a new thread so the UI thread stays free, and the login
					// call is then posted back to it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(999);
							} catch (Exception e) {
								e.printStackTrace();
							}
							YeSDK.getInstance().getActivity()
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {

											Log.i("YeSDK", "调用MTSDK登录");
											MTSDK.getInstance().login(
													YeSDK.getInstance()
															.getActivity());
											Log.i("YeSDK", "调用MTSDK登录了");

										}
									});
						}
					}).start();
				}
				
			}
		});
	}

	@Override
	public void pay(final PayInfo payInfo) {
		this.payInfo = payInfo;
		YeSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {
					// Price is productPrice times 10, cast to int, which drops any fraction: 6.5
					// gives 65 and 1.99 gives 19. The notify URL is getYesdkServerUrl with
					// callback/20010 appended.
					MtPayInfo mtPayInfo = MtPayInfo.Builder()
							.setServerName(YeSDK.getInstance().getRoleInfo().getServerName())
							.setProductId(payInfo.getProductId())
							.setProductName(payInfo.getProductName())
							.setExtra("")
							.setNotifyUrl(YeSDKApplication.getInstance().getYesdkServerUrl()+ "callback/20010")
							.setPrice((int)(payInfo.getProductPrice()*10))
							.setTradeNo(payInfo.getYesdkOrderId());					
					MTSDK.getInstance().pay(YeSDK.getInstance().getActivity(), mtPayInfo);

				} catch (Exception e) {
					e.printStackTrace();
					// payInfo here is the parameter, so the failure names the order that was
					// passed to pay.
					YeSDKCallbackHelper.PayFailure(payInfo);
				}
			}
		});
	}

	/**
	 * Each lifecycle hook runs the base handling first, then forwards to MTSDK with the current
	 * activity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		MTSDK.getInstance().onStart(YeSDK.getInstance().getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MTSDK.getInstance().onResume(YeSDK.getInstance().getActivity());
		// Only onBuy sets isPay, and it stores the code first, so code holds the last value onBuy
		// saved.
		if (isPay) {
			String code = getString("paycode", YeSDK.getInstance()
					.getActivity());
			if (Integer.valueOf(code) == MTSDKCallback.PAY_SUCCESS) {
				// Success is reported after about 999 ms, cancel and failure after about 99 ms,
				// each on the UI thread. isPay is cleared at once, so a second resume before the
				// report does not report the result again.
				isPay = false;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(999);
						} catch (Exception e) {
							e.printStackTrace();
						}
						YeSDK.getInstance().getActivity()
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Reads the payInfo field when this runs, not when the
										// thread was started.
										YeSDKCallbackHelper.PaySuccess(payInfo);
									}
								});
					}
				}).start();
			}
			if (Integer.valueOf(code) == MTSDKCallback.PAY_CANCEL) {
				isPay = false;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(99);
						} catch (Exception e) {
							e.printStackTrace();
						}
						YeSDK.getInstance().getActivity()
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										YeSDKCallbackHelper.PayCancel(payInfo);
									}
								});
					}
				}).start();
			}
			if (Integer.valueOf(code) == MTSDKCallback.PAY_FAILURE) {
				isPay = false;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(99);
						} catch (Exception e) {
							e.printStackTrace();
						}
						YeSDK.getInstance().getActivity()
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										YeSDKCallbackHelper
												.PayFailure(payInfo);
									}
								});
					}
				}).start();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MTSDK.getInstance().onPause(YeSDK.getInstance().getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		MTSDK.getInstance().onStop(YeSDK.getInstance().getActivity());
	}

	@Override
	public void onRestart() {
		super.onRestart();
		MTSDK.getInstance().onRestart(YeSDK.getInstance().getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MTSDK.getInstance().onDestroy(YeSDK.getInstance().getActivity());
	}

	@Override
	public void onInit(int errorCode) {
		// Any code other than INIT_SUCCESS reports InitFailure and leaves isinit false.
		if (errorCode == MTSDKCallback.INIT_SUCCESS) {
			YeSDKCallbackHelper.InitSuccess();
			isinit = true;
		} else {
			YeSDKCallbackHelper.InitFailure();
		}
	}

	// 登录回调资料
	@Override
	public void onLogin(int errorCode, String errorMsg) {
		// On success, errorMsg carries the platform token, which is saved on the user info.
		// Failure and cancel both report LoginFailure; other codes are ignored.
		switch (errorCode) {
		case MTSDKCallback.LOGIN_SUCCESS:
			// 登录成功
			YeSDK.getInstance().getUserInfo().setPlatformToken(errorMsg);
			YeSDKCallbackHelper.LoginSuccess();
			break;
		case MTSDKCallback.LOGIN_FAILURE:
		case MTSDKCallback.LOGIN_CANCEL:
			// 取消或登录失败
			YeSDKCallbackHelper.LoginFailure();
			break;
		}
	}

	// 注销回调资料
	@Override
	public void onLogout() {
		YeSDKCallbackHelper.LogoutSuccess();

	}
	
	private boolean isinit=false;
	/**
	 * LogoutSuccess comes back through onLogout, which MTSDK logout calls.
	 */
	@Override
	public void logout() {
		Log.i("YeSDK", "logout+++++");
		MTSDK.getInstance().logout(YeSDK.getInstance().getActivity());
	}

	/**
	 * commit writes synchronously, so the value is stored before the method returns.
	 */
	public static void putString(String key, String value, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(IDENTIFY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 *
	 * 返回String
	 */
	public static String getString(String key, Context context) {
		// Returns an empty string when the key was never stored.
		SharedPreferences sharedPref = context.getSharedPreferences(IDENTIFY,
				Context.MODE_PRIVATE);
		return sharedPref.getString(key, "");
	}
}
