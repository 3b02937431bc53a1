/*
 * Builds the pay page once from the fragment arguments. It reads source, price or amount into
 * coins, fills the labels, and adds one radio button per CHANNELS entry. Pressing the pay button
 * signs an order with SignMaker mode 2 and sends it with HttpUtil.get. root is cast to
 * MTPUsercenterRootAty throughout, so the fragment works only inside that activity. The loading
 * dialog is borrowed from root, shown before the request, and hidden first thing in onResponse.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.common.ui.BaseFragment;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值频道页: shows what is paid for (the game's product, or a top-up of coins from the charge
 * page), its price and the pay channels, and sends the order to the billing host. The host's
 * answer goes to the root as an Intent with "pay_result" = "success" or "fail".
 * Arguments (see MTPUsercenterRootAty.jumpChargeChannelFragement): source 1 = game pay with
 * productName and price; source 0 = top-up with id and amount. Amounts are coins, ten to the yuan.
 */
public class MTPChargeChannelFragment extends BaseFragment {
    /**
     * Array order ties to the radio ids: entry i gets id i+1, and the click handler subtracts 1 to
     * get it back. Each entry also needs a string resource named "mtp_pay_channel_" plus the
     * entry, or getString(0) throws.
     */
    private static final String[] CHANNELS = {"alipay", "weixin"};

    private MTPLog log = MTPLog.getInstance();
    private Bundle args;
    /**
     * The order amount in coins for either source. It is shown and sent as is, and divided by 10
     * only for the price label.
     */
    private int coins;
    private RadioGroup channelList;
    private Dialog loadingDialog;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Clicks count only while the fragment is resumed, so a tap during a page change does
            // not navigate twice.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) ((MTPUsercenterRootAty) root).goBack();
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null && mFragmentStatus == STATUS_ONRESUME) root.finish();
        }
    };

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        args = getArguments();
        // Any source other than 1 is treated as a top-up. For example, source 1 with price 60
        // gives 60 coins. Source 0 with amount 99.9 gives 99, because the cast truncates.
        coins = args.getInt("source") == 1 ? args.getInt("price") : (int) args.getDouble("amount");
        // The dialog belongs to root and is shared with other pages, so this fragment only shows
        // and hides it.
        loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_charge_channel"), container, false);
        // Match-parent params let the page fill the RelativeLayout it is placed in.
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ((RelativeLayout) view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName)))
                .addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_charge_center", view.getContext()));
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
        view.findViewById(ResUtil.getId("but_pay")).setOnClickListener(this);

        // A game's product is shown by name; a top-up by its coins.
        boolean gamePay = args.getInt("source") == 1;
        // The product row shows only for game pay. The name is set either way, and for a top-up no
        // productName argument is expected.
        view.findViewById(ResUtil.getId("ll_product_name")).setVisibility(gamePay ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(ResUtil.getId("tv_product_name"))).setText(args.getString("productName"));
        TextView tvTotal = view.findViewById(ResUtil.getId("tv_user_charge_total"));
        // The coin total is the opposite of the product row: shown only for a top-up. For example,
        // 100 coins reads as the title text, then "100", then the coin unit.
        tvTotal.setVisibility(gamePay ? View.GONE : View.VISIBLE);
        tvTotal.setText(getString(ResUtil.getString("mtp_user_center_charge_list_title_charge_total")) + coins
                + getString(ResUtil.getString("mtp_defines_charge_game_coin_unit")));
        ((TextView) view.findViewById(ResUtil.getId("tv_pay_money"))).setText(
                getString(ResUtil.getString("mtp_user_center_charge_list_title_pay_price")) + coins / 10.0
                        + getString(ResUtil.getString("mtp_defines_charge_unit")));

        // A RadioGroup, so only one channel can be checked at a time.
        channelList = view.findViewById(ResUtil.getId("ll_channel_list"));
        for (int i = 0; i < CHANNELS.length; i++) {
            RadioButton channel = new RadioButton(view.getContext());
            // Ids start at 1 so that id minus 1 indexes CHANNELS.
            channel.setId(i + 1);
            channel.setText(getString(ResUtil.getString("mtp_pay_channel_" + CHANNELS[i])));
            channelList.addView(channel);
        }
        // Preselects the first channel. getCheckedRadioButtonId then never returns -1 at click
        // time, which would index CHANNELS at -2.
        channelList.check(1);
        return view;
    }

    @Override
    protected void onFragmentResume() {
    }

    @Override
    protected void onFragmentPause() {
    }

    /** but_pay: sends the order through the chosen channel to the billing host. */
    @Override
    protected void onFragmentClick(View v) {
        // The request fields come from the user, root and arguments. SignMaker sorts them by name,
        // so the order of the puts does not matter.
        JSONObject data = new JSONObject();
        try {
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            data.put("appid", ((MTPUsercenterRootAty) root).getAppId());
            data.put("channel", CHANNELS[channelList.getCheckedRadioButtonId() - 1]);
            data.put("source", args.getInt("source"));
            data.put("amount", coins);
            // getInt returns 0 when "id" is absent, as for a game pay.
            data.put("id", args.getInt("id"));
            for (String key : new String[]{"serverName", "productId", "productName", "tradeNo", "para", "notifyUrl"}) {
                // getString returns null for an absent key, and JSONObject.put with a null value
                // stores nothing. Top-ups therefore send none of these six fields unless the
                // arguments carry them.
                data.put(key, args.getString(key));
            }
        } catch (JSONException e) {
            // A failed put is only logged. The order is still signed and sent with the fields
            // added so far.
            log.d(e);
        }
        // Mode 2 signs with the bk saved at login, so this page needs a logged-in user.
        String url = SignMaker.getSignUrl(data, HttpContants.getBillingUrl(HttpContants.PAY), 2);
        log.i("network::send " + url);
        // Shown before the request so the user cannot press pay again while waiting.
        loadingDialog.show();
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
                // Hidden before any branch, so each return path below leaves it closed.
                loadingDialog.hide();
                // This local root hides the field of the same name for the rest of the callback.
                MTPUsercenterRootAty root = (MTPUsercenterRootAty) MTPChargeChannelFragment.this.root;
                if (httpCode != 200) {
                    // Any status other than 200 gets the same generic message, and the response
                    // body is not read.
                    root.showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    return;
                }
                JSONObject json = new JSONObject(response);
                if (json.getInt("code") != 0) {
                    // A non-zero code with an empty msg shows nothing, and the page stays open
                    // without a result.
                    if (!TextUtils.isEmpty(json.optString("msg"))) root.showMTDialog("", json.optString("msg"), "", null);
                    return;
                }
                // status 1 = paid; an order the host has not been paid for is a failed pay.
                boolean paid = json.getJSONObject("data").optInt("status") == 1;
                // A missing data object throws JSONException out of onResponse. A missing status
                // reads as 0 and reports "fail". Only status 1 reports "success" to root.
                root.onActResult(0, 0, new Intent().putExtra("pay_result", paid ? "success" : "fail"));
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
    }
}
