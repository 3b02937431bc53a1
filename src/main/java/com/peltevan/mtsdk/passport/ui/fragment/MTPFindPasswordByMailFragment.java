/*
 * Requests that the server send a mail for the account passed in by the previous screen. initData
 * copies the account and mail from the fragment arguments into static fields, and when a mail is
 * known it fills the mail field and locks it. Tapping the send button calls sendMail, which shows
 * the shared loading dialog and sends a signed GET request carrying the account. onResponse shows
 * the server message on failure, or on code 0 a confirmation dialog whose action logs out and
 * opens the login screen. It then hides the loading dialog on every path.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPFindPasswordByMailFragment extends BaseFragment implements HttpResponseHandler{

    //views
    private EditText etBindMail;

    //buttons
    private Button butSendMail;



    //tips
    private TextView tvError;
    private LinearLayout errorHolder;

    //loading ui component
    private Dialog loadingDialog;

    private Pattern pattern;
    private MTPLog log=MTPLog.getInstance();

    /**
     * These fields are static, so the values outlive this fragment and are shared by all its
     * instances. When a later instance gets no arguments, initData keeps the earlier values and
     * sendMail uses that account.
     */
    private static String account,email;
    //-----------------listeners-----------------------
    //back
    private MTClickListener onBackEvt=new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if(root!=null){
                ((MTPPassportRootAty) root).goBack();
            }
        }
    };
    //close
    private MTClickListener onCloseEvt=new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if(root!=null){
                //用户点击了关闭按钮
                ((MTPPassportRootAty) root).setUserClose(true);
                root.finish();
            }
        }
    };
    /**
     * Removes spaces from the mail field the same way the account watcher on the bind screen does.
     * Example: typing a space after "a@b" gives s="a@b " and start=3, so the field is reset to
     * "a@b" with the cursor at 3. The re-entrant call finds no space and stops.
     */
    public TextWatcher textWatcherNoBlankRule = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.toString().contains(" ")) {
                String[] parts = s.toString().split(" ");
                String noBlank = "";
                for (int k = 0; k < parts.length; k++) {
                    noBlank += parts[k];
                }
                etBindMail.setText(noBlank);
                etBindMail.setSelection(start);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable edt) {

        }
    };
    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        log.d("onCreate");
        // The loading dialog is borrowed from the host activity. This fragment only calls show()
        // and hide() on it.
        loadingDialog=((MTPPassportRootAty) root).getHugDialogObj();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd_by_mail"), container, false);

        //初始化视图
        initView(view);

        // initData runs before initEvent, so a prefilled mail is set before the watcher is
        // attached and does not pass through it.
        initData();

        initEvent();
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected  void onFragmentResume(){

    }


    @Override
    protected void onFragmentClick(View view) {
        String mail=etBindMail.getText().toString().trim();
        if (view.getId() == ResUtil.getId("but_send_mail")) {
                sendMail(mail);
        }
    }

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        view.setLayoutParams(lp);

        //标题
        ((RelativeLayout)view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName))).addView(((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd_by_mail",view.getContext()));
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);


        //views
        etBindMail=view.findViewById(ResUtil.getId("et_bind_mail"));
        //buttons
        butSendMail=view.findViewById(ResUtil.getId("but_send_mail"));

        //tips
        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));

    }

    @Override
    protected void initData() {
        //接收由前一个FRAGMENT构造数据所传过来的帐号
        Bundle receiveArgs = getArguments();
        if(receiveArgs!=null){
            account = receiveArgs.getString("account");
            email=receiveArgs.getString("mail");
            log.i("find_password_choose_way::account->" + account);
        }

        // A known mail is shown read-only. If there is no mail, the field stays editable.
        if(!TextUtils.isEmpty(email)){
            etBindMail.setEnabled(false);
            etBindMail.setText(email);
        }
    }

    @Override
    protected void initEvent() {

        butSendMail.setOnClickListener(this);
        etBindMail.addTextChangedListener(textWatcherNoBlankRule);
    }
    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        log.i("network::response,url: "+url+",httpCode:"+httpCode+",response:"+response);
        // Exceptions raised here are caught, including JSONException from a malformed body, and
        // reported through HandleException.showWrong. The loading dialog is still hidden after the
        // catch.
        try{
            if(httpCode==200) {
                log.d("login->response: " + response);
                JSONObject json = new JSONObject(response);
                int code = json.getInt("code");
                switch (code) {
                    case 0: //send mail successed
                        // On success the inline error is hidden. Unlike the bind screen, the
                        // loading dialog is hidden at the end of this method, before the user
                        // answers the confirmation dialog.
                        errorHolder.setVisibility(ViewGroup.INVISIBLE);

                        ((MTPPassportRootAty) root).showMTDialog(
                                "",
                                getString(ResUtil.getString("tips_dialog_content_has_send_mail")),
                                "",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The current session is cleared and logged out before the
                                        // login screen opens.
                                        MtCore.instance().clearGUID();
                                        MtCore.instance().logout(0);
                                        ((MTPPassportRootAty) root).jumpLoginFragment();
                                    }
                                }
                        );
                        break;
                    // Any non-zero code shows the server's msg text in the inline error area.
                    default: //failed

                        ((MTPPassportRootAty) root).showError(errorHolder,tvError,json.getString("msg"));
                        break;
                }
            }else{
                // A status other than 200 is reported as a connection failure, without parsing the
                // body.
                log.d("network::connect failure.");
                ((MTPPassportRootAty) root).showMTDialog(
                        "",
                        getString(ResUtil.getString("tips_network_connection_failure")),
                        "",
                        null
                );
            }
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(root, e.toString());
        }
        // This runs after the try/catch, so success, server error, connection failure and caught
        // exception all end with the loading dialog hidden.
        loadingDialog.hide();
    }

    private void sendMail(String mail) {
        // The base endpoint comes from HttpContants, and the parameters are added by signing
        // below.
        String regUrl = HttpContants.getUrl(HttpContants.SEND_MAIL);
        log.d("onClick::send_mail->url: " + regUrl);

        //显示进度条
        loadingDialog.show();

        //签名
        JSONObject data = new JSONObject();
        try {
            // The account comes from the static field filled by initData, not from any text field.
            data.put("acc", account);
        } catch (JSONException e) {
            log.d(e);
        }

        // SignMaker builds the final GET url from the base url and the data, with the third
        // argument passed as 1.
        String url = SignMaker.getSignUrl(data, regUrl,1);
        log.i("network::send "+url);
        // HttpUtil reports the status and body back to this fragment's onResponse.
        HttpUtil.get(url, this);
    }
}
