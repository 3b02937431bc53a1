/*
 * Shows the signed-in account and a masked form of its security mail, and asks the server to
 * remove that mail when submit is pressed. onFragmentCreateView inflates the layout, then initView
 * looks up the widgets, initData fills them and initEvent hooks the button; initData runs again on
 * every resume. A click on the button reaches onFragmentClick, which calls submit. submit locks
 * the button, shows the loading dialog borrowed from the activity and sends a GET. Code 0 moves
 * the activity to its notify screen; any other outcome shows a dialog and unlocks the form.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPUnBindMailFragment extends BaseFragment {
    private MTPLog log = MTPLog.getInstance();
    private Button btnSubmit;
    /**
     * Borrowed from the hosting activity in onFragmentCreate. submit shows it, and each path of
     * the response callback hides it.
     */
    private Dialog loadingDialog;

    private TextView tvAccount, tvMail;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Back acts only while the fragment is attached and resumed, so a click that arrives
            // during a transition is dropped.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Finishes the whole user-center activity rather than popping this page, under the
            // same attached-and-resumed guard.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

    /**
     * 初始化视图
     */
    private void initView(View view) {
        // Makes the inflated root fill its RelativeLayout parent, replacing whatever params the
        // inflater gave it.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(lps);

        ((RelativeLayout) view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                .addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_unbind_security_mail", view.getContext()));

        tvAccount = view.findViewById(ResUtil.getId("tv_user_account"));
        tvMail = view.findViewById(ResUtil.getId("tv_user_mail"));
        btnSubmit = view.findViewById(ResUtil.getId("but_submit"));

        // The back and close controls are found by names inherited from the base fragment, and
        // both use the guarded listeners above.
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        // Any failure here, including root not being the user-center activity, is shown to the
        // user and the page is popped.
        try {
            log.d("onCreate");
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();
        } catch (Exception e) {
            e.printStackTrace();

            // With no activity there is nowhere to show the error or go back to, so the failure is
            // rethrown instead.
            if (null == root) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            log.d("onCreateView");
            view = inflater.inflate(
                    ResUtil.getLayout("mtp_usercenter_fragment_unbind_mail"), container, false);
            // Touches are forwarded to the activity, and returning false leaves the event
            // unconsumed by this view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    root.onTouchEvent(event);
                    return false;
                }
            });
            // The order matters: initData and initEvent use the widgets that initView looks up, so
            // they must run after it.
            initView(view);
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();

            if (null == root) {
                throw new RuntimeException();
            }

            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
            // On failure the fragment gets no view, after it has already asked the activity to go
            // back.
            view = null;
        }
        return view;

    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Refreshes the account and mail text each time the page comes back to the foreground.
        initData();
    }

    @Override
    protected void onFragmentClick(View v) {
        // Only the submit button is routed here, because initEvent registers this fragment as its
        // listener.
        if (v.getId() == ResUtil.getId("but_submit")) {
            submit();
        }
    }

    @Override
    protected void initData() {
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
        String mail = ((MTPUsercenterRootAty) root).getUserInfo().getMail();
        int idx = mail.indexOf("@");
        // If there is no @, or the @ is the first character, idx is at most 0 and the mail view
        // keeps its previous text.
        if (idx > 0) {
            String showMail = String.format("%s****%s", mail.substring(0, 1), mail.substring(idx - 1, mail.length()));
            tvMail.setText(showMail);
        }
    }

    @Override
    protected void initEvent() {
        btnSubmit.setOnClickListener(this);
    }

    private void submit() {
        String regUrl = HttpContants.getUrl(HttpContants.UNBIND_MAIL);
        log.d("onClick::unbind_mail->url: " + regUrl);

        // The button stays disabled until the response arrives, which blocks a second unbind
        // request while one is in flight.
        btnSubmit.setEnabled(false);//锁定提交按钮
        loadingDialog.show();//显示加载提示

        JSONObject data = new JSONObject();
        try {
            // A failed put is only logged, so the request still goes out without lk.
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
        } catch (JSONException e) {
            log.d(e);
        }
        // The URL built from the payload and the endpoint is the one requested with GET.
        String url = SignMaker.getSignUrl(data, regUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response," + "url: " + url + "," + "httpCode:" + httpCode + "," + "response:" + response);
                try {
                    if (httpCode == 200) {
                        log.d("unbind_mail->response: " + response);
                        JSONObject rvJSON = new JSONObject(response);
                        // getInt throws JSONException when code is missing or not numeric, and the
                        // catch below handles it.
                        int resultCode = rvJSON.getInt("code");
                        switch (resultCode) {
                            case -2:
                                ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("mtp_user_center_form_errTxt_rule14")), "", null);
                                break;
                            case -1:
                                ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("mtp_user_center_form_errTxt_rule12")), "", null);
                                break;
                            case 0:
                                loadingDialog.hide();//取消加载提示
                                ((MTPUsercenterRootAty) root).jumpNotifyFragment("n5", 0, getString(ResUtil.getString("mtp_user_center_notify_bind_mail_message")));
                                // Returning early skips the unlock at the end, since the activity
                                // has moved on to its notify screen.
                                return;
                            // Any code not listed above shows the server's own msg text.
                            default:
                                ((MTPUsercenterRootAty) root).showMTDialog("", rvJSON.optString("msg"), "", null);
                                break;
                        }
                    } else {
                        log.d("network::connect failure.");
                        ((MTPUsercenterRootAty) root).showMTDialog("",
                                getString(ResUtil.getString("tips_network_connection_failure")),
                                "",
                                null);
                    }
                } catch (JSONException e) {
                    // a 200 whose body is no JSON answer or has no code: the form is given back
                    log.e(e);
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("gulu_system_error")), "", null);
                }
                // Reached for every non-zero code, any non-200 status and an answer that can't be read.
                btnSubmit.setEnabled(true);//解锁提交按钮
                loadingDialog.hide();//取消加载提示
            }
        });
    }
}
