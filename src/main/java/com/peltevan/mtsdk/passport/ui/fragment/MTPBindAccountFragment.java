/*
 * Binds the current user, identified by the rid and lk held in the host's user info, to an account
 * name and password typed on this screen. A tap on the bind button is checked in onFragmentClick.
 * bind() then shows the shared loading dialog, signs a request carrying rid, lk, the account, an
 * MD5 hash of the password and the pid, and sends it with HttpUtil.get, with this fragment as the
 * response handler. onResponse hides the dialog and shows the server message for any non-zero
 * code. On code 0 it asks the user to confirm, then logs out the old session, saves the new login
 * and finishes the host activity.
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
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;
import com.peltevan.utils.Utils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPBindAccountFragment extends BaseFragment implements HttpResponseHandler {

    //views
    private EditText etAccount;
    private EditText etPassword;

    //buttons
    private Button butBind;

    //tips
    private TextView tvError;
    private LinearLayout errorHolder;

    //loading ui component
    private Dialog loadingDialog;

    private Pattern pattern;

    private MTPLog log=MTPLog.getInstance();

    /**
     * Both are set on each bind tap and read again later by the success runnable in onResponse,
     * which needs the account and password to save the login.
     */
    String acc,pwd;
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
     * Removes every space from the account field as text is typed or pasted. Example: typing a
     * space after "ab" gives s="ab " and start=2. split yields ["ab"] because trailing empty parts
     * are dropped, so the field is reset to "ab" with the cursor at 2. For "a b", parts are
     * ["a","b"], the result is "ab" and the cursor is at 1. The setText call re-enters this
     * method, but the new text has no space, so the second pass changes nothing.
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
                etAccount.setText(noBlank);
                etAccount.setSelection(start);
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
        // The loading dialog belongs to the host activity, and this fragment only shows and hides
        // it.
        loadingDialog=((MTPPassportRootAty) root).getHugDialogObj();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_bind_account"), container, false);
        //初始化视图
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
    protected  void onFragmentResume(){
    }
    @Override
    protected void onFragmentClick(View view) {
        if(view.getId()==ResUtil.getId("but_bind")){
             acc=etAccount.getText().toString().trim();
             pwd=etPassword.getText().toString().trim();
            // Both inputs are trimmed first, so input made only of spaces counts as empty. Checks
            // run in order (account, password, length), so only the first failing rule is shown.
            // An account of "abc12" (5 chars) is rejected, while "abc123" passes.
            if(TextUtils.isEmpty(acc)){
                ((MTPPassportRootAty) root).showError(errorHolder,tvError,getString(ResUtil.getString("mpt_name_reg_acc_uninput_err_sign")));
            }else if(TextUtils.isEmpty(pwd)){
                ((MTPPassportRootAty) root).showError(errorHolder,tvError,getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
            }else if(acc.length()<6){
                ((MTPPassportRootAty) root).showError(errorHolder,tvError,getString(ResUtil.getString("mtp_passport_login_errTxt_90001")));
            }else{
                // Reached only when both fields are non-empty and the trimmed account has at least
                // six characters.
                bind(acc,pwd);
            }
        }else if(view.getId()==ResUtil.getId("tv_reg_now")){
            ((MTPPassportRootAty) root).goBack();
        }
    }

    private void initView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        view.setLayoutParams(lp);

        //标题
        ((RelativeLayout)view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName))).addView(((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_bind_account",view.getContext()));
        // componentBackName and componentCloseName are not declared in this class. Back returns to
        // the previous screen, while close ends the whole host activity.
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        // The tv_reg_now link also goes back one screen, routed through onFragmentClick.
        view.findViewById(ResUtil.getId("tv_reg_now")).setOnClickListener(this);
        etAccount=view.findViewById(ResUtil.getId("et_account"));
        etPassword=view.findViewById(ResUtil.getId("et_pwd"));

        tvError = view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = view.findViewById(ResUtil.getId("ll_error_holder"));

        //buttons
        butBind=view.findViewById(ResUtil.getId("but_bind"));
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

        butBind.setOnClickListener(this);
        // Only the account field gets the space-stripping watcher. The password is kept as typed
        // and only trimmed on submit.
        etAccount.addTextChangedListener(textWatcherNoBlankRule);
    }

    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        // the request url carries the password hash, so it is not logged
        log.i("network::response,bind,httpCode:"+httpCode+",response:"+response);
        // the window was closed while the request was pending, so no screen is left to answer on
        if (!isAdded()) {
            return;
        }
        // Any status other than 200 is treated as a connection failure. The body is not parsed,
        // and only the generic connection message is shown.
        if(httpCode==200) {

            // A body that is not JSON, or has no int "code", makes these calls throw JSONException
            // out of onResponse, as its throws clause allows.
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            switch (code) {
                case 0: //bind successed
                    // On success the loading dialog stays visible until the user confirms. It is
                    // hidden inside the runnable, just before finish().
                    errorHolder.setVisibility(ViewGroup.INVISIBLE);

                    ((MTPPassportRootAty) root).showMTDialog(
                            getString(ResUtil.getString("tips_common_title")),
                            getString(ResUtil.getString("tips_content_bind_account_success")),
                            getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The old session is cleared and logged out before the new
                                    // credentials are saved, so the saved login follows the
                                    // logout.
                                    MtCore.instance().clearGUID();
                                    MtCore.instance().logout(0);
                                    //保存已经登录过的账号
                                    String encodePwd = Utils.MD5(pwd);
                                    MtCore.instance().saveLoginAccount(((MTPPassportRootAty) root).getContext(), encodePwd, acc);
                                    //修改绑定状态
                                    MtConfig.mtUserInfo.setLt("0");
                                    loadingDialog.hide();
                                    root.finish();
                                }
                            }
                    );
                    break;
                // Codes 91002, 91003, 91004 and every other non-zero code are handled the same
                // way: the loading dialog is hidden and the server's msg text appears in the
                // inline error area.
                case 91002:

                    loadingDialog.hide();
                    ((MTPPassportRootAty) root).showError(errorHolder,tvError,json.getString("msg"));
                    break;
                case 91003:
                    loadingDialog.hide();
                    ((MTPPassportRootAty) root).showError(errorHolder ,tvError,json.getString("msg"));
                    break;
                case 91004:
                    loadingDialog.hide();
                    ((MTPPassportRootAty) root).showError(errorHolder,tvError,json.getString("msg"));
                    break;
                default:
                    loadingDialog.hide();
                    ((MTPPassportRootAty) root).showError(errorHolder,tvError,json.getString("msg"));
                    break;
            }
        }else{
            // The loading dialog is hidden before the failure dialog opens, so the two are never
            // shown together here.
            loadingDialog.hide();
            log.d("network::connect failure.");
            ((MTPPassportRootAty) root).showMTDialog(
                    "",
                    getString(ResUtil.getString("tips_network_connection_failure")),
                    "",
                    null
            );
        }

    }


    private void bind(String acc,String pwd){
        // The base url comes from HttpContants and is only the endpoint; the parameters are added
        // by signing below.
        String regUrl = HttpContants.getUrl(HttpContants.BIND_GUEST);
        log.d("onClick::bind_username_reg->url: " + regUrl);

        //显示loading
        loadingDialog.show();

        //sign
        JSONObject data = new JSONObject();
        try {
            // rid and lk are read from the host's user info when the request is sent, not when the
            // screen opens.
            data.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            data.put("lk", ((MTPPassportRootAty) root).getUserInfo().getLk());
            data.put("acc", acc);
            // Only the MD5 hash of the password goes into the request data.
            data.put("pwd",Utils.MD5(pwd));
            data.put("pid",((MTPPassportRootAty) root).getPid());
        } catch (JSONException e) {
            log.d(e);
        }
        // SignMaker turns the base url and the data into the final request url, and the third
        // argument is passed through as 1.
        String url = SignMaker.getSignUrl(data, regUrl,1);
        // the signed url carries the password hash, so only the base url is logged
        log.i("network::send "+regUrl);
        // HttpUtil reports the status and body back to this fragment's onResponse.
        HttpUtil.get(url,this);
    }

}
