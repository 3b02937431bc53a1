/*
 * Collects an activation code for an account that must be activated before login can finish, plus
 * a picture code when MtConfig.guluUserInfo or the server asks for one. View setup reads needCode
 * to decide whether the picture-code row shows, then fetches the picture if it does; text watchers
 * keep the submit button enabled only while the required fields are filled. Submitting sends a
 * signed GET with the login key: code 0 clears the activation flag, fires the SDK login callback
 * and closes the activity, while other codes show the server message and may switch picture-code
 * mode on. The root's loading dialog is shown before each request and dismissed when its reply
 * arrives.
 */
package com.peltevan.mtsdk.passport.ui.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.MTSDK;
import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.core.MtCore;
import com.peltevan.mtsdk.model.GuluUserInfo;
import com.peltevan.mtsdk.model.MtConfig;
import com.peltevan.mtsdk.passport.ui.MTPPassportRootAty;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpResponseSteamHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPActiationFragment extends BaseFragment{
    private RelativeLayout but_back,but_close;
    private EditText et_activate_input,et_activation_code;
    private ImageView mImg_activation_pic;
    private Button but_activation;
    private LinearLayout layout_need_activation;
    private Dialog loadingDialog;
    private LinearLayout ll_error_holder;
    private TextView tv_error_tips;
    /**
     * When true, the request also sends the picture code as "valid" and the submit button needs
     * both fields. Set from needCode at creation or by a server reply whose data has check 1;
     * nothing here sets it back to false.
     */
    private boolean showActivationCode = false;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(root != null){
                ((MTPPassportRootAty)root).goBack();
            }
        }
    };
    /**
     * Marks the close as made by the user on the root before finishing it.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(root != null){
                ((MTPPassportRootAty) root).setUserClose(true);
                root.finish();
            }
        }
    };
    /**
     * Tapping the picture fetches a new one.
     */
    private MTClickListener onGetCodeEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            refreshActivationCode();
        }
    };

    private MTClickListener onRequestActivationEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            String activation = et_activate_input.getText().toString().trim();
            String regUrl = HttpContants.getUrl(HttpContants.ACTIATION_CODE);
            MtCore.log.d("onClick::phone_reg->url: "+regUrl);
            loadingDialog.show();
            JSONObject data = new JSONObject();
            try {
                // lk comes from the root's user info; a JSONException while building is only
                // logged and the request is still sent with whatever fields were added.
                data.put("lk", ((MTPPassportRootAty)root).getUserInfo().getLk());
                data.put("active", activation);
                if (showActivationCode) {
                    data.put("valid", et_activation_code.getText().toString().trim());
                }
            } catch (JSONException e) {
                MtCore.log.d(e);
            }
            String url = SignMaker.getSignUrl(data,regUrl, 1);
            MtCore.log.i("network::send "+regUrl);
            HttpUtil.get(url, new HttpResponseHandler(){
                @Override
                public void onResponse(String url, int httpCode, String response) throws JSONException {
                    // Only a 200 reply is parsed; any other status dismisses the dialog and shows
                    // the network failure dialog.
                    if(httpCode == 200){
                        JSONObject rvJSON = new JSONObject(response);
                        ll_error_holder.setVisibility(View.INVISIBLE);
                        // A body that isn't JSON or lacks an integer code throws JSONException out
                        // of onResponse.
                        int code = rvJSON.getInt("code");
                        boolean pictureRequested = false;
                        switch (code){
                            case 0://请求成功
                                // Clears the flag that needActivation in the loading fragment
                                // checks, so that check no longer routes back here.
                                MtConfig.guluUserInfo.setActivate(0); //清除激活标志
                                MtCore.instance().setFloatButton(MtConfig.isShowFloat);
                                // Same ending as the loading fragment's accountLoaded: float
                                // button from config, success callback with the login key, then
                                // the activity closes.
                                MTSDK._callback.onLogin(0, MtConfig.mtUserInfo.getLk());
                                getActivity().finish();
                                break;
                            default:
                                try {
                                    // data must be a string holding a JSON object. A missing data
                                    // field, bad JSON or no check field is caught and printed, and
                                    // the error message is still shown. Example: data
                                    // "{\"check\":1}" turns picture-code mode on and fetches a
                                    // picture, then the msg text appears.
                                    String datastr = rvJSON.getString("data");
                                    if (!TextUtils.isEmpty(datastr)) {
                                        int check = new JSONObject(datastr).getInt("check");
                                        if (check == 1) {
                                            pictureRequested = true;
                                            showActivationCode = true;
                                            showActivationCode();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ((MTPPassportRootAty)root).showError(ll_error_holder,tv_error_tips,rvJSON.optString("msg"));
                                break;
                        }
                        // When this reply starts a picture request, the loading dialog is left up
                        // here. That request dismisses it when the image arrives.
                        if (!pictureRequested) {
                            loadingDialog.dismiss();
                        }
                    }else{
                        loadingDialog.dismiss();
                        MtCore.log.d("network::connect failure.");
                        ((MTPPassportRootAty)root).showMTDialog("",getString(ResUtil.getString("tips_network_connection_failure")),"",null);
                    }
                    Log.i("tagg","验证激活码"+ response);
                }
            });

        }
    };

    /**
     * Fetches a fresh picture for the current login key and shows it; reached when picture-code
     * mode turns on and on each tap of the image.
     */
    private void refreshActivationCode() {
        String regUrl = HttpContants.getUrl(HttpContants.ACTIATION_CODE_PICTURE);
        MtCore.log.d("onClick::phone_reg->url: "+regUrl);
        loadingDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("lk", ((MTPPassportRootAty)root).getUserInfo().getLk());
        } catch (JSONException e) {
            MtCore.log.d(e);
        }
        String url = SignMaker.getSignUrl(data,regUrl, 1);
        MtCore.log.i("network::send "+regUrl);
        HttpUtil.getInputSteam(url, new HttpResponseSteamHandler() {
            @Override
            public void onResponse(String url, int httpCode, InputStream response, String content) throws JSONException {
                // Dismissal happens whatever the status code, which also closes the dialog that a
                // failed submit left up while it asked for this picture.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // decodeStream returns null when the bytes aren't an image, and
                // setImageBitmap(null) then clears the picture.
                Bitmap bitmap = BitmapFactory.decodeStream(response);
                mImg_activation_pic.setImageBitmap(bitmap);
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("tagg", "content:" + content);
            }
        });
    }

    /**
     * 显示激活码
     */
    private void showActivationCode() {
        // Sets the flag itself so the button check below reveals the row and requires both fields,
        // then fetches the picture.
        showActivationCode = true;
        refreshShowActivationCode();
    }

    /**
     * Button and row state are refreshed first; the picture is fetched only in picture-code mode.
     */
    private void refreshShowActivationCode() {
        refreshSendButStatus();
        if (showActivationCode) {
            refreshActivationCode();
        }
    }

    private TextWatcher activate_input_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit of either field re-evaluates the submit button against the current mode.
            refreshSendButStatus();
        }
    };

    private TextWatcher activate_code_input_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            refreshSendButStatus();
        }
    };
    @Override
    protected void initData() {
        refreshShowActivationCode();
    }

    @Override
    protected void initEvent() {
        but_back.setOnClickListener(onBackEvt);
        but_close.setOnClickListener(onCloseEvt);
        mImg_activation_pic.setOnClickListener(onGetCodeEvt);
        but_activation.setOnClickListener(onRequestActivationEvt);
        et_activation_code.addTextChangedListener(activate_code_input_watcher);
        et_activate_input.addTextChangedListener(activate_input_watcher);
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        // The dialog object belongs to the root activity; this fragment only shows and dismisses
        // it.
        loadingDialog = ((MTPPassportRootAty)root).getHugDialogObj();
    }

    @Nullable
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MtCore.log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_activation"),container,false);
        but_back = view.findViewById(ResUtil.getId("but_back"));
        but_close = view.findViewById(ResUtil.getId("but_close"));
        et_activate_input = view.findViewById(ResUtil.getId("et_activate_input"));
        layout_need_activation = view.findViewById(ResUtil.getId("layout_need_activation"));
        et_activation_code = view.findViewById(ResUtil.getId("et_activation_code"));
        mImg_activation_pic = view.findViewById(ResUtil.getId("mImg_activation_pic"));
        but_activation = view.findViewById(ResUtil.getId("but_activation"));
        ll_error_holder = view.findViewById(ResUtil.getId("ll_error_holder"));
        tv_error_tips = view.findViewById(ResUtil.getId("tv_error_tips"));
        // The button starts with the btn_enable background while still enabled by default; the
        // first refreshSendButStatus sees empty input and disables it.
        but_activation.setBackgroundResource(ResUtil.getColor("btn_enable"));
        // Order matters: every view must be found first, and needCode must set the flag before
        // refreshCodeShows and initData read it.
        initPrepareData();
        refreshCodeShows();
        resetTitleView(view);
        initData();
        initEvent();
        return view;
    }

    private void initPrepareData() {
        GuluUserInfo guluInfo = MtConfig.guluUserInfo;
        // Only a needCode of 1 turns picture-code mode on; any other value leaves the flag as it
        // was.
        if (guluInfo.getNeedCode() == 1) {
            showActivationCode = true;
        }
    }

    /**
     * Without picture code, the row is hidden and the button is enabled only when the trimmed
     * activation input is non-empty; with it, the row shows and both trimmed fields must be
     * non-empty. The isEnabled checks skip work when nothing changes: typing "a" into an empty
     * activation field with picture mode off enables the button and sets but_bg_orange, and
     * further letters change nothing.
     */
    private void refreshSendButStatus() {
        if (!showActivationCode) {
            if (layout_need_activation.getVisibility() != View.GONE) {
                layout_need_activation.setVisibility(View.GONE);
            }
            if(et_activate_input.getText().toString().trim().length() >0){
                if(!but_activation.isEnabled()){
                    but_activation.setEnabled(true);
                    but_activation.setBackgroundResource(ResUtil.getColor("but_bg_orange"));
                }
            }else{
                if(but_activation.isEnabled()){
                    but_activation.setEnabled(false);
                    but_activation.setBackgroundResource(ResUtil.getColor("btn_enable"));
                }
            }
        } else {
            if (layout_need_activation.getVisibility() != View.VISIBLE) {
                layout_need_activation.setVisibility(View.VISIBLE);
            }
            if(et_activate_input.getText().toString().trim().length() >0 &&
                    et_activation_code.getText().toString().trim().length() >0){
                if(!but_activation.isEnabled()){
                    but_activation.setEnabled(true);
                    but_activation.setBackgroundResource(ResUtil.getColor("but_bg_orange"));
                }
            }else{
                if(but_activation.isEnabled()){
                    but_activation.setEnabled(false);
                    but_activation.setBackgroundResource(ResUtil.getColor("btn_enable"));
                }
            }
        }
    }

    /**
     * Sets the row's visibility from the flag alone; refreshSendButStatus repeats this on each
     * call.
     */
    private void refreshCodeShows() {
        if(!showActivationCode){
            layout_need_activation.setVisibility(View.GONE);
        }else{
            layout_need_activation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the back and close buttons and adds the root's title view for the activation title to
     * the container named by the root's static resource name.
     */
    private void resetTitleView(View view){
        but_back.setVisibility(View.GONE);
        but_close.setVisibility(View.GONE);
        ((RelativeLayout)view.findViewById(ResUtil.getId( MTPPassportRootAty.boxTitleCenterAreaContainerResName))).addView(((MTPPassportRootAty)this.root).setBoxTitle("mtp_activation_activation_title",view.getContext()));
    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentPause() {

    }

    @Override
    protected void onFragmentClick(View view) {

    }
}
