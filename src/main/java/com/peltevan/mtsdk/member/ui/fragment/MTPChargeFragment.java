/*
 * Shows a user-center charge screen with a balance line and refresh control, a server-supplied
 * list of preset charge amounts, and a field for a custom amount. On view creation it inflates the
 * layout, binds views, requests the amount list and attaches listeners; each resume then requests
 * the balance. Amount rows are built in code, and each row's view id is the server's amount id,
 * which is also the key into the static items map, so a tapped row can find its amount. A row tap
 * or the custom-amount confirm passes that amount and the last fetched balance to the host
 * activity's charge-channel step. A balance refresh disables the refresh icon and plays its frame
 * animation until a delayed countdown stops it.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.peltevan.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTPChargeFragment extends BaseFragment {

    /**
     * These four fields are static, so all instances share them; onFragmentCreate resets id,
     * amount and items, but balance keeps the last value parsed by getBalance and is 0 until one
     * succeeds.
     */
    private static int balance;
    private static int id;
    private static double amount;
    private static HashMap<Integer, Double> items;
    /**
     * Upper limit for the custom amount field; a larger typed value is replaced by this one.
     */
    private static final int maxNum = 10000;

    private MTPLog log = MTPLog.getInstance();

    private Button butCustomConfirm;
    private EditText etCustomAmount;
    private LinearLayout amountListLayout;
    private TextView tvBalance;
    private ImageView ivRefresh;
    private LinearLayout refreshLayout;
    private AnimationDrawable animationDrawable;

    private Dialog loadingDialog;
    /**
     * 返回按钮事件
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            // Acts only while the fragment is resumed and has a root, so taps that arrive during
            // pause or teardown are ignored.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                // Finishes the whole host activity rather than going back one step as onBackEvt
                // does.
                root.finish();
            }
        }
    };

    /**
     * Views are looked up by resource name through ResUtil, so each name must exist in the
     * inflated layout; otherwise the lookup gives null and a later call throws into the catch in
     * onFragmentCreateView.
     */
    private void initView(View rootView) {
        //初始化尺寸参数并设置容器为全屏大小
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        rootView.setLayoutParams(lp);

        //添加该弹窗标题
        //title栏自定义
        RelativeLayout titleContainer = rootView.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // The title view comes from the host activity, so root must already be the
        // MTPUsercenterRootAty set in onFragmentCreate.
        titleContainer.addView(((MTPUsercenterRootAty) this.root).setBoxTitle("mtp_content_title_user_center_money_charge", rootView.getContext()));

        tvBalance = rootView.findViewById(ResUtil.getId("tv_user_charge_balance"));
        amountListLayout = rootView.findViewById(ResUtil.getId("ll_amount_list"));
        etCustomAmount = rootView.findViewById(ResUtil.getId("et_custom_amount"));
        butCustomConfirm = rootView.findViewById(ResUtil.getId("but_sure"));
        refreshLayout = rootView.findViewById(ResUtil.getId("lin_refresh"));
        ivRefresh = rootView.findViewById(ResUtil.getId("iv_refresh"));
        //为返回按钮绑定事件
        rootView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        //为关闭按钮绑定事件
        rootView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
        ivRefresh.setBackgroundResource(ResUtil.getDrawable("refresh_balance"));
        // The cast needs the background to be an animation drawable; the refresh click starts this
        // same object and countDownRunnable stops it.
        animationDrawable = (AnimationDrawable) ivRefresh.getBackground();
    }

    @Override
    protected void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            root = (MTPUsercenterRootAty) getActivity();
            loadingDialog = ((MTPUsercenterRootAty) root).getHugDialogObj();

            // -1 marks that no list item has been read yet, and a fresh map keeps amounts from an
            // earlier instance out of this screen's lookups.
            id = -1;
            amount = 0.0;
            items = new HashMap<Integer, Double>();

        } catch (Exception e) {
            e.printStackTrace();
            // With no host activity there is nowhere to show the error, so it is rethrown
            // unchecked; otherwise the error is shown and the user is sent back.
            if (root == null)
                throw new RuntimeException();
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            log.d("onCreateView");
            // Order matters: initView binds the fields that the amount-list callback
            // (amountListLayout) and initEvent (etCustomAmount, butCustomConfirm) use.
            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_charge"), container, false);
            initView(view);
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null)
                throw new RuntimeException();
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
            // Returning null leaves the fragment without a view after the back navigation has been
            // started.
            view = null;
        }
        return view;
    }

    @Override
    protected void onFragmentPause() {
        this.log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Runs on every resume, including the first, so the balance label is refreshed each time
        // the screen comes back into view.
        getBalance();
    }

    /**
     * Only rows from createNewItem use this fragment as click listener; their view id is the
     * amount id, so a row with id 3 and amount 60.0 passes 3 and 60.0 along with the cached
     * balance.
     */
    @Override
    protected void onFragmentClick(View v) {
        ((MTPUsercenterRootAty) root).jumpChargeChannelFragement(true, 0, v.getId(), items.get(v.getId()), balance, null);
    }

    @Override
    protected void initData() {
        getChargeAmountList();
    }

    @Override
    protected void initEvent() {
        etCustomAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log.i("text changed. charSequence->" + s);
                // The whole text is parsed as an int; typing 12345 replaces it with "10000", which
                // calls this watcher again with text that now passes the check.
                if (!TextUtils.isEmpty(s) && Integer.parseInt(s.toString()) > maxNum) {
                    etCustomAmount.setText(String.valueOf(maxNum));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                log.i("after text changed");
                // The confirm button is visible only while the field holds text, so its click
                // handler runs only with a non-empty field.
                if (s.length() > 0) {
                    butCustomConfirm.setVisibility(View.VISIBLE);
                } else {
                    butCustomConfirm.setVisibility(View.INVISIBLE);
                }
            }
        });
        butCustomConfirm.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View view) {
                // -1 as the item id marks a custom amount, unlike preset rows which pass their
                // server id; the amount is the trimmed text parsed as an integer.
                if (root != null)
                    ((MTPUsercenterRootAty) root)
                            .jumpChargeChannelFragement(
                                    true,
                                    0, -1, Integer.valueOf(etCustomAmount.getText().toString().trim()).intValue(),
                                    balance, null
                            );
            }
        });
        refreshLayout.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View view) {
                // Posting to the view's queue starts the animation on the UI thread after the
                // click is handled; it keeps running until countDownRunnable stops it.
                ivRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });

                getBalance();
            }
        });
    }

    /*
    * 获取用余额
    * */
    private void getBalance() {
        final String balanceUrl = HttpContants.getBillingUrl(HttpContants.USER_BALANCE);
        log.d("onClick::get_balance->url: " + balanceUrl);
        // Only countDownRunnable enables the icon again, and that runnable is scheduled only from
        // the response handler below.
        ivRefresh.setEnabled(false);
        JSONObject data = new JSONObject();
        try {
            // The balance request carries just the user's lk value, which SignMaker turns into the
            // signed request URL.
            data.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
        } catch (JSONException e) {
            log.d(e);
        }
        String url = SignMaker.getSignUrl(data, balanceUrl, 2);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);

                root.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scheduled for every response, error or not, so the animation always
                        // winds down: with recLen at 1 the first run drops it to 0 and reposts,
                        // the second drops it to -1 and stops, about two seconds after the
                        // response.
                        handler.postDelayed(countDownRunnable, 1000);
                    }
                });

                if (httpCode == 200) {
                    JSONObject json = new JSONObject(response);
                    // Only a body code of 0 counts as success; any other code shows the server's
                    // msg in a dialog when it is non-empty.
                    if (json.getInt("code") == 0) {
                        // Stored in the static field before the label update, so later row taps
                        // and the custom confirm pass this value as the balance.
                        balance = json.getJSONObject("data").getInt("balance");

                        root.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvBalance.setText(root.getString(ResUtil.getString("mtp_user_center_list_desc_balance")) + balance
                                        + root.getString(ResUtil.getString("mtp_defines_charge_game_coin_unit")));
                            }
                        });
                    } else {
                        try {
                            String alert = json.getString("msg");
                            if (!TextUtils.isEmpty(alert)) {
                                ((MTPUsercenterRootAty) root).showMTDialog("", json.getString("msg"),
                                        "", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A non-200 status shows a generic connection-failure dialog and leaves the
                    // balance label as it was.
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")),
                            "", null);
                }
            }
        });
    }

    /*获取充值列表*/
    private void getChargeAmountList() {
        final String amountListUrl = HttpContants.getBillingUrl(HttpContants.CHARGE_AMOUNT_LIST);
        log.d("onClick::get_charge_amount_list->url: " + amountListUrl);
        // Hidden again at the end of the response handler, which runs after both the success and
        // error branches.
        loadingDialog.show();
        JSONObject data = new JSONObject();
        try {
            data.put("rid", ((MTPUsercenterRootAty) root).getUserInfo().getRid());
            data.put("appid", ((MTPUsercenterRootAty) root).getAppId());
        } catch (JSONException e) {
            log.d(e);
        }
        // The list request carries rid and appid from the host activity instead of lk, signed the
        // same way as the balance request.
        String url = SignMaker.getSignUrl(data, amountListUrl, 1);
        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
                if (httpCode == 200) {
                    loadingDialog.hide();
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        JSONArray amounts = json.getJSONObject("data").getJSONArray("amounts");
                        for (int i = 0; i < amounts.length(); i++) {
                            JSONObject item = amounts.getJSONObject(i);
                            // optInt and optDouble give 0 and NaN for missing keys; after the loop
                            // the static id and amount hold the last item's values.
                            id = item.optInt("id");
                            amount = item.optDouble("amount");
                            // A repeated id overwrites the earlier amount in items, while both
                            // rows are still added to the layout.
                            items.put(id, amount);
                            amountListLayout.addView(createNewItem(id, item.getString("name"), amount));
                            // Dividers go only between rows: three amounts give row, line, row,
                            // line, row.
                            if (i + 1 != amounts.length()) {
                                amountListLayout.addView(addLine());
                            }
                        }
                    } else {
                        try {
                            String alert = json.getString("msg");
                            if (!TextUtils.isEmpty(alert)) {
                                ((MTPUsercenterRootAty) root).showMTDialog("", json.getString("msg"),
                                        "", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")),
                            "", null);
                }
                loadingDialog.hide();
            }
        });
    }

    /*构造的一个item*/
    private LinearLayout createNewItem(int id, String title, double price) {
        // Builds a horizontal row: title, a price that takes the remaining width through weight 1
        // and is right-aligned, then an arrow icon; the row's id is the amount id and this
        // fragment handles its clicks.
        LinearLayout newItemLayout = new LinearLayout(((MTPUsercenterRootAty) root).getContext());
        newItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        newItemLayout.setClickable(true);
        newItemLayout.setGravity(Gravity.CENTER_VERTICAL);
        newItemLayout.setPadding((int) getResources().getDimension(ResUtil.getDimen("mtp_container_padding_rl_0")), 0, (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_pr")), 0);
        ViewGroup.LayoutParams lpContainer = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_height")));
        newItemLayout.setId(id);
        newItemLayout.setOnClickListener(this);
        newItemLayout.setLayoutParams(lpContainer);

        TextView tvTitle = new TextView(((MTPUsercenterRootAty) root).getContext());
        ViewGroup.LayoutParams lpTitle = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTitle.setLayoutParams(lpTitle);
        tvTitle.setTextColor(getResources().getColor(ResUtil.getColor("mtp_uc_list_title")));
        // Text sizes come from dimension resources converted by Utils.px2dip and applied in SP
        // units.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(((MTPUsercenterRootAty) root).getContext(), getResources().getDimension(ResUtil.getDimen("mtp_text_max_up"))));
        tvTitle.setText(title);
        newItemLayout.addView(tvTitle);

        TextView tvPrice = new TextView(((MTPUsercenterRootAty) root).getContext());
        ViewGroup.LayoutParams lpPrice = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tvPrice.setLayoutParams(lpPrice);
        tvPrice.setGravity(Gravity.RIGHT);
        tvPrice.setPadding(0, 0, (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_ml")), 0);
        tvPrice.setTextColor(getResources().getColor(ResUtil.getColor("text_tint")));
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(((MTPUsercenterRootAty) root).getContext(), getResources().getDimension(ResUtil.getDimen("mtp_text_normal"))));
        // The cast applies to price before the division, so fractions are dropped first and one
        // decimal is then shown: 65.7 becomes 65, then 6.5, followed by the unit string.
        tvPrice.setText((int) price / 10.0 + getString(ResUtil.getString("mtp_defines_charge_unit")));
        newItemLayout.addView(tvPrice);

        ImageView ivIcon = new ImageView(((MTPUsercenterRootAty) root).getContext());
        ivIcon.setImageResource(ResUtil.getDrawable("right"));
        ViewGroup.LayoutParams lpIcon = new ViewGroup.LayoutParams((int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_width")),
                (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_height")));
        ivIcon.setLayoutParams(lpIcon);
        newItemLayout.addView(ivIcon);

        return newItemLayout;
    }

    /**
     * 画分割线
     */
    private View addLine() {
        View viewLine = new View(((MTPUsercenterRootAty) root).getContext());
        // The divider spans the full width and is 2 pixels tall, with no conversion from dp.
        ViewGroup.LayoutParams lpLine = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        viewLine.setBackgroundColor(getResources().getColor(ResUtil.getColor("frame_border")));
        viewLine.setLayoutParams(lpLine);

        return viewLine;
    }

    /**
     * Countdown steps left before the refresh animation stops; it is set back to 1 after each stop
     * so every refresh gets the same delay.
     */
    private int recLen = 1;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * getBalance posts to it from runOnUiThread.
     */
    private Handler handler = new Handler();
    private Runnable countDownRunnable = new Runnable() {
        public void run() {
            // Each run lowers the count and either reposts itself after one second or, once the
            // count drops below zero, resets it and stops the animation.
            recLen--;
            if (recLen < 0) {
                recLen = 1;
                ivRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.stop();
                        // Showing frame 0 returns the icon to its first image instead of whichever
                        // frame was on screen when the animation stopped.
                        animationDrawable.selectDrawable(0);
                        ivRefresh.setEnabled(true);
                    }
                });
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
}
