/*
 * Shows the signed-in user's paged consume and charge records as a list inside the user-center
 * activity. onCreateView inflates the layout, binds a SimpleAdapter to the shared list and asks
 * for page 1. getConsumeData sends a signed GET request with this fragment as the callback and
 * starts a progress ticker on the handler. onResponse stops the bar and, on success, posts
 * updateListView to the UI thread, which appends rows and refreshes the adapter. Scroll callbacks
 * ask for the next page when scrolling stops away from the top, as long as earlier pages have not
 * yet covered the server's rowCount.
 */
package com.peltevan.mtsdk.member.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.common.SignMaker;
import com.peltevan.mtsdk.common.config.HttpContants;
import com.peltevan.mtsdk.common.log.MTPLog;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.utils.HandleException;
import com.peltevan.utils.HttpResponseHandler;
import com.peltevan.utils.HttpUtil;
import com.peltevan.utils.MTClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own HTTP callback and its own list scroll listener, so paging state lives entirely
 * in the fields below.
 */
public class MTPConsumeRecordFragment extends ListFragment implements HttpResponseHandler, AbsListView.OnScrollListener{
    private MTPLog log = MTPLog.getInstance();
    private ListView lvConsume;
    private MTPUsercenterRootAty root;
    private View footerView;
    private TextView tvFooter;
    /**
     * Set by onScroll and read by onScrollStateChanged; 0 means the top row is showing, which
     * blocks paging.
     */
    private int firstVisibleItem;
    /**
     * Backing data of simpleAdapter; the shown code only appends to it, so each loaded page adds
     * to the earlier ones.
     */
    private List<HashMap<String, Object>> list;
    private LinearLayout consumeContainer;
    private SimpleAdapter simpleAdapter;
    private ProgressBar pbConsume;
    private Handler handler = null;
    private ImageView ivEmpty;
    /**
     * Tick count of the loading bar. It is not reset per request, so after the first response sets
     * it to 1000 a later ticker stops on its first run.
     */
    private int recLen = 0;
    /**
     * One-based page number sent to the server; the failure paths in onResponse step it back.
     */
    int pageIndex = 1;
    int pageSize = 15;
    /**
     * Total rows reported by the server; with pageSize 15 and rowCount 40, pages 1 to 3 are
     * fetched (15 and 30 are at most 40), then 45 exceeds 40 and the no-more text shows.
     */
    private int rowCount = 0;

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(root != null){
                root.goBack();
            }
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(root != null){
                root.finish();
            }
        }
    };

    // 充值记录加载
    private Runnable consumeLoading = new Runnable() {
        @Override
        public void run() {
            // Each run adds one and reposts itself after 10 ms, so it takes about 990 runs,
            // roughly ten seconds, to stop unless onResponse sets recLen to 1000 first.
            recLen++;
            if (recLen >= 990) {
                pbConsume.setProgress(recLen);
            } else {
                Log.d("TAG", "RecLen:" + recLen);
                pbConsume.setProgress(recLen);
                handler.postDelayed(this, 10);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        try{
            super.onCreate(savedInstanceState);
            log.d("onCreate");
            // The cast fails if the host activity is not MTPUsercenterRootAty. The catch then
            // leaves root null and rethrows.
            root =(MTPUsercenterRootAty)getActivity();
            handler = new Handler();
            list = new ArrayList<HashMap<String, Object>>();
        }catch (Exception e){
            e.printStackTrace();
            if(root == null){
                // Without root there is no way to leave the page, so the failure is rethrown
                // instead of swallowed.
                throw new RuntimeException();
            }
            root.goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view;
        try{
            log.d("onCreateView");
            view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_consume_record"),container,false);
            // Inflated with no parent so the list can add and remove it as a footer later.
            footerView = inflater.inflate(ResUtil.getLayout("mtp_module_list_view_footer"),null,false);
            // Order matters: initView needs footerView and root, and initData sends the first
            // request, which uses pbConsume from initView and the handler made in onCreate.
            initView(view);
            initData();
            initEvent();
        }
        catch (Exception e){
            e.printStackTrace();
            if(root == null){
                throw new RuntimeException();
            }
            root.goBack();
            view = null;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view only exists after onCreateView returns, so lvConsume is set here; footer
        // helpers called before this point would hit a null field.
        lvConsume = this.getListView();
        lvConsume.setOnScrollListener(this);
        lvConsume.setFooterDividersEnabled(false);
    }

    private void initView(View view){
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        ((RelativeLayout)view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName))).addView(root.setBoxTitle("mtp_content_title_user_center_charge_record",view.getContext()));
        ivEmpty = view.findViewById(ResUtil.getId("iv_empty"));
        consumeContainer = view.findViewById(ResUtil.getId("ll_consume_box"));
        pbConsume = view.findViewById(ResUtil.getId("pb_loading"));
        tvFooter = footerView.findViewById(ResUtil.getId("footerText"));
        // Row keys map to view ids by position; the "type" key stored in each row is not bound to
        // any view.
        simpleAdapter = new SimpleAdapter(getActivity(), list,ResUtil.getLayout("mtp_module_list_consume_row"),new String[]{"item_name","item_date","item_value"},new int[]{
                ResUtil.getId("item_name"),ResUtil.getId("item_date"),ResUtil.getId("item_value")});
        this.setListAdapter(simpleAdapter);
        view.findViewById(ResUtil.getId("but_back")).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId("but_close")).setOnClickListener(onCloseEvt);
    }

    @Override
    public void onPause() {
        super.onPause();
        log.d("onPause");
    }

    protected void initData(){
        getConsumeData();
    }

    protected void initEvent(){}

    /**
     * @param scrollState    SCROLL_STATE_IDLE = 0
     *                       SCROLL_STATE_TOUCH_SCROLL = 1
     *                       SCROLL_STATE_FLING = 2
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        try{
            // Acts only when scrolling has stopped and the top row is off screen.
            if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem != 0) {
                // Asks for more only while the pages already requested do not go past rowCount.
                if(pageIndex * pageSize <= rowCount){
                    log.i("reload data...");
                    pageIndex++;
                    getConsumeData();
                    // The footer shows while the next page loads; onResponse removes it whatever
                    // the outcome.
                    addFooterView();
                }else {
                    addFooterView();
                    tvFooter.setText(getString(ResUtil.getString("mtp_user_center_consume_list_no_more")));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            if(root == null){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            root.goBack();
        }
    }


    /**
     * @param firstVisibleItem 当前屏幕可见的第一项相对于ListView的位置，比如为2
     * @param visibleItemCount 为当前屏幕看见的Item数量，比如为4
     * @param totalItemCount   为Adapter中的Item的数量
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try{
            this.firstVisibleItem = firstVisibleItem;
        }
        catch (Exception e){
            e.printStackTrace();
            if(root == null){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            root.goBack();
        }
    }

    private void removeFooterView(){
        try{
            // The list holds at most this one footer, so any footer count above zero means it is
            // attached.
            if(lvConsume.getFooterViewsCount() > 0){
                lvConsume.removeFooterView(footerView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void addFooterView(){
        // Removing first keeps the footer from being attached twice.
        if(lvConsume.getFooterViewsCount() > 0){
            lvConsume.removeFooterView(footerView);
        }
        lvConsume.addFooterView(footerView);
    }

    /**
     * 网络请求回调函数
     * @param url
     * @param httpCode
     * @param response
     * @throws JSONException
     */
    @Override
    public void onResponse(String url ,final int httpCode, String response) throws JSONException{
        try{
            log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
            pbConsume.setProgress(1000);
            pbConsume.setVisibility(View.GONE);
            // A pending ticker run sees 1000 and stops reposting.
            recLen = 1000;
            if (httpCode == 200) {
                final JSONObject json = new JSONObject(response);
                // A code of 0 means success; any other code goes to the empty-state branch with
                // the server's message.
                if(json.getInt("code") == 0){
                    // updateListView touches the adapter and views, so it is posted to the UI
                    // thread.
                    root.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                updateListView(json.getJSONObject("data"));
                            }catch (JSONException je){
                                log.e(je);
                            }catch (Exception e){
                                log.e(e);
                            }
                        }
                    });
                }else{
                    if (pageIndex > 1) pageIndex--; // the page is asked for again on the next scroll
                    // Any failed page swaps the whole list for the empty image, even if earlier
                    // pages had loaded.
                    ivEmpty.setVisibility(View.VISIBLE);
                    consumeContainer.setVisibility(View.GONE);
                    try{
                        String alert = json.getString("msg");
                        if (!TextUtils.isEmpty(alert)) {
                            root.showMTDialog("", json.getString("msg"), "", null);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else {
                log.d("network::connect failure.");
                if (pageIndex > 1) pageIndex--; // the page is asked for again on the next scroll
                root.showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
            // Runs on every outcome; on success it can run before the posted updateListView does.
            removeFooterView();
        }catch (Exception e){
            e.printStackTrace();
            if(root == null){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            root.goBack();
        }
    }

    /**
     * 获取充值记录数据
     */
    private void getConsumeData() {
        String consumeRecordUrl = HttpContants.getBillingUrl(HttpContants.USER_CONSUME_RECORD);
        log.d("onClick::get_consume_record->url: " + consumeRecordUrl);
        JSONObject data = new JSONObject();
        try {
            // If building the JSON fails, the error is only logged and the request is still sent
            // with whatever fields were added.
            data.put("lk", root.getUserInfo().getLk());
            data.put("pageIndex",pageIndex);
            data.put("pageSize",pageSize);
        } catch (JSONException e) {
            log.d(e);
        }

        String url = SignMaker.getSignUrl(data,consumeRecordUrl,2);
        log.i("network::send " + url);
        HttpUtil.get(url, this);
        // Starts the loading ticker for this request; see recLen for why later requests stop it at
        // once.
        handler.postDelayed(consumeLoading, 10);
    }

    /**
     * 更新ListView
     * @param data
     * @throws JSONException
     */
    private void updateListView(JSONObject data) throws JSONException{
        // A missing or zero rowCount shows the empty state and leaves rowCount unchanged.
        if (data.optInt("rowCount") > 0) {
            rowCount = data.optInt("rowCount");
            JSONArray jsonArray = data.getJSONArray("list");
            // An empty page with a positive rowCount only changes the footer text.
            if (jsonArray.length() == 0) {
                tvFooter.setText(getString(ResUtil.getString("mtp_user_center_consume_list_no_more")));
            }else{
                for (int i = 0; i <jsonArray.length() ; i++) {
                    HashMap<String, Object> map=new HashMap<String, Object>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Rows whose type equals this literal show the charge amount with a plus sign,
                    // so a charge of 50 shows "+50". All other rows show Pay with a minus sign.
                    if(jsonObject.optString("type").equals("存入")){
                        map.put("item_value", "+" + jsonObject.optInt("charge"));
                    }else{
                        map.put("item_value", "-" + jsonObject.optInt("Pay"));
                    }
                    map.put("type",jsonObject.optString("type"));
                    map.put("item_name", jsonObject.optString("Remark"));
                    map.put("item_date", formatDate(jsonObject.optString("Createtime")));
                    list.add(map);
                }
                simpleAdapter.notifyDataSetChanged();
            }
        } else {
            ivEmpty.setVisibility(View.VISIBLE);
            consumeContainer.setVisibility(View.GONE);
        }
    }

    private String formatDate(String createTime){
        // takes the millisecond value between "(" and ")"
        String date = "";
        // A null or empty value yields an empty date string.
        if( createTime != null && !createTime.equals("")){
            int indexStart = createTime.indexOf("(");
            int indexEnd = createTime.indexOf(")");
            // For "X(123)Y" this takes "123". Without parentheses indexOf gives -1, so
            // substring(0, -1) throws, and the Runnable in onResponse catches and logs it,
            // dropping the rest of that page.
            String time = createTime.substring(indexStart + 1,indexEnd);
            // A non-numeric value between the parentheses throws NumberFormatException, which ends
            // up in the same catch.
            Long timeSpan = Long.parseLong(time);
            // Formats in the device's default time zone, showing only year, month and day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            date = sdf.format(new Date(timeSpan));
        }
        return date;
    }
}
