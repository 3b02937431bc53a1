/*
 * First step of password recovery: for the account passed in, asks the server in parallel whether
 * a mail address and a phone number are bound, then lets the user continue by either channel.
 * initData shows the loading dialog and fires both requests. The mail reply goes to the fragment's
 * own onResponse and the phone reply to an inline handler. Each reply bumps a shared counter and
 * calls checkEnd, which hides the dialog once both have arrived and shows a network-failure dialog
 * if either failed. Tapping a channel opens its recovery screen only if its check succeeded.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is find password option to select email or phone
 */
public class MTPFindPasswordChooseWayFragment extends BaseFragment implements HttpResponseHandler {
    private MTPLog log = MTPLog.getInstance();

    private LinearLayout butByMail, butByPhone;
    private TextView tvByMail, tvByPhone;

    private Dialog loadingDialog;

    /**
     * Static, so shared across instances; onFragmentCreate resets all five to empty strings.
     */
    private static String uid, account, mail, phoneNum, realPhone;
    /**
     * Both start false and become true only when the matching check returns code 0, so a tap
     * before the reply arrives shows the "not bound" dialog.
     */
    private boolean canUseMailFind, canUsePhoneFind;
    /**
     * Reset to 0 in onFragmentCreate; checkEnd acts only when it equals 2, since exactly two check
     * requests are sent.
     */
    private static int checkedItem;// number of finished checks
    /**
     * Set when either check gets a non-200 response; read only once both replies are in.
     */
    private boolean hasError;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null)
                ((MTPPassportRootAty) root).goBack();
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null) {
                ((MTPPassportRootAty) root).setUserClose(true);
                root.finish();
            }
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");

        loadingDialog = ((MTPPassportRootAty) root).getHugDialogObj();
        uid = "";
        account = "";
        phoneNum = "";
        realPhone = "";
        mail = "";

        checkedItem = 0;

        hasError = false;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");

        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd2"), container, false);

        initView(view);
        initData();
        initEvent();

        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentClick(View view) {
        // Each option navigates only when its check succeeded; otherwise a dialog suggests the
        // other way. The mail screen receives the masked mail, and the phone screen receives both
        // the masked and the full number.
        if (view.getId() == ResUtil.getId("ll_find_by_mail")) {
            log.i("canUseMailFind: " + canUseMailFind);
            if (canUseMailFind) {
                ((MTPPassportRootAty) root).jumpFindPasswordByMailFragment(account, mail);
            } else {
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_content_no_bind_mail_try_other_way")), "", null);
            }

        } else if (view.getId() == ResUtil.getId("ll_find_by_phone")) {
            log.i("canUsePhoneFind: " + canUsePhoneFind);
            if (canUsePhoneFind) {
                ((MTPPassportRootAty) root).jumpFindPasswordByPhoneFragment(account, phoneNum, realPhone);
            } else {
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_content_no_bind_phone_try_other_way")), "", null);
            }
        }
    }

    private void initView(View view) {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(lp);
        RelativeLayout layout = view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        layout.addView(((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd", view.getContext()));
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        butByMail = view.findViewById(ResUtil.getId("ll_find_by_mail"));
        butByPhone = view.findViewById(ResUtil.getId("ll_find_by_phone"));

        tvByMail = view.findViewById(ResUtil.getId("tv_find_by_mail"));
        tvByPhone = view.findViewById(ResUtil.getId("tv_find_by_phone"));

    }

    @Override
    protected void initData() {
        // The dialog is shown before both requests and stays up until checkEnd sees both replies.
        loadingDialog.show();

        Bundle b = getArguments();
        if (b != null) {
            // uid and account from the arguments go into both check requests; without arguments
            // they remain the empty strings set in onFragmentCreate.
            uid = b.getString("uid");
            account = b.getString("account");

            log.i("find_password_choose_way::uid->" + uid + ", account->" + account);
        }

        //check the mail by choose one.
        checkMailWay();
        //check the phone by choose one.
        checkPhoneWay();
    }

    @Override
    protected void initEvent() {
        butByMail.setOnClickListener(this);
        butByPhone.setOnClickListener(this);
    }

    @Override
    public void onResponse(String url, int responseCode, String responseStr) throws JSONException {
        log.i("network::response,url: " + url + ",httpCode:" + responseCode + ",response:" + responseStr);

        // Counted before parsing, so a reply whose JSON fails to parse still counts, but the
        // exception skips checkEnd for it.
        checkedItem++;

        if (responseCode == 200) {
            log.d("checkMailWay->response: " + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            int code = jsonObject.getInt("code");
            // On code 0 the "data" object must hold "email" and "realemail", or getString throws.
            // The masked address is then appended on a new line under the label, so a label "By
            // mail" becomes "By mail" plus a second line such as "a***".
            if (code == 0) {
                JSONObject data = jsonObject.getJSONObject("data");
                String starMail = data.getString("email");
                String realMail = data.getString("realemail");

                mail = starMail;
                if (!TextUtils.isEmpty(starMail)) {
                    String orgTxt = tvByMail.getText().toString().trim();
                    tvByMail.setText(orgTxt + "\n" + starMail);
                }

                canUseMailFind = true;
            } else {
                // A non-zero code only marks mail unavailable without showing an error; only HTTP
                // failures set hasError.
                canUseMailFind = false;
            }
        } else {
            log.d("network::connect failure.");
            hasError = true;
        }

        checkEnd();
    }

    private void checkMailWay() {
        String regUrl = HttpContants.getUrl(HttpContants.CHECK_MAIL);
        log.d("onClick::check_mail->url: " + regUrl);

        // Both checks send the same parameters: the request id from the activity's user info, the
        // account and the uid. A put failure is only logged and the request still goes out.
        JSONObject obj = new JSONObject();
        try {
            obj.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            obj.put("acc", account);
            obj.put("uid", uid);

        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(obj, regUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, this);
    }

    private void checkPhoneWay() {
        String regUrl = HttpContants.getUrl(HttpContants.CHECK_PHONE);
        log.d("onClick::check_phone->url: " + regUrl);

        JSONObject obj = new JSONObject();
        try {
            obj.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            obj.put("acc", account);
            obj.put("uid", uid);

        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(obj, regUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int responseCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + responseCode + ",response:" + response);

                checkedItem++;

                if (responseCode == 200) {
                    log.d("checkPhoneWay->response: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        // The full number is kept for the next screen; the masked number is shown
                        // under the label and also passed on.
                        realPhone = data.getString("fullphone");
                        String starPhoneNum = data.getString("phone");
                        phoneNum = starPhoneNum;
                        if (!TextUtils.isEmpty(starPhoneNum)) {
                            String orgTxt = tvByPhone.getText().toString().trim();
                            tvByPhone.setText(orgTxt + "\n" + starPhoneNum);
                        }

                        canUsePhoneFind = true;

                    } else {
                        canUsePhoneFind = false;
                    }
                } else {
                    log.d("network::connect failure.");
                    hasError = true;
                }

                checkEnd();
            }
        });
    }

    /**
     * Example: mail replies 200 with code 0, so the count is 1 and nothing happens. Phone then
     * fails with HTTP 500, so the count is 2 and hasError is true. The failure dialog appears and
     * the loading dialog hides, and the order of the two replies does not matter.
     */
    private void checkEnd() {
        log.i("checksum: " + checkedItem);
        if (checkedItem == 2) {
            if (hasError)
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            loadingDialog.hide();
        }
    }
}
