/*
 * Checks the user centre's top-up page and its consume-record list. It seeds balances and records
 * in `standIn.billing`, opens the user centre, and clicks the page's ids. It then reads labels,
 * the current fragment and the orders `standIn.billing` stored. Paging is driven by calling the
 * record fragment's scroll listener directly with chosen positions.
 */
package com.peltevan.mtsdk.member;

import static com.peltevan.mtsdk.member.PayTest.string;
import static com.peltevan.mtsdk.member.PayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.member.ui.MTPUsercenterRootAty;
import com.peltevan.mtsdk.member.ui.fragment.MTPChargeChannelFragment;
import com.peltevan.mtsdk.member.ui.fragment.MTPNotifyFragment;

import org.junit.Test;

import java.util.Map;

import example.ExampleHarness;
import stub.BillingApi;
import stub.PassportApi;

/** The user centre's charge page and consume records against the billing stand-in. */
public class ChargeCenterTest extends ExampleHarness {

    /** Opens the user centre as the floating button does and waits for its main page. */
    private MTPUsercenterRootAty userCentre() {
        // The activity is started without the floating button; startedScreen picks up that start,
        // and idle lets the main page finish loading before the first click.
        game.startActivity(new Intent(game, MTPUsercenterRootAty.class));
        MTPUsercenterRootAty root = startedScreen(MTPUsercenterRootAty.class);
        idle();
        return root;
    }

    @Test
    public void theChargePageShowsBalanceAndAmountsAndOpensTheChannelPage() {
        initGame();
        PassportApi.Account account = loginAs("carol", "secret1");
        standIn.billing.balances.put(account.uid, 120);
        MTPUsercenterRootAty root = userCentre();
        click(root, "ll_user_charge_money");
        waitUntil("the balance", () -> text(root, "tv_user_charge_balance").equals("Balance: 120 coins"));
        // The balance changes between reads, so the second wait passes only if lin_refresh asks
        // for the balance again rather than keeping 120.
        standIn.billing.balances.put(account.uid, 150);
        click(root, "lin_refresh");
        waitUntil("the new balance", () -> text(root, "tv_user_charge_balance").equals("Balance: 150 coins"));

        // Three amount rows are expected. The third gives 300 coins at 30.0 yuan, and the custom
        // 25 later gives 2.5 yuan, so in both cases the price is the coin count divided by ten.
        LinearLayout amounts = root.findViewById(ResUtil.getId("ll_amount_list"));
        waitUntil("the amounts", () -> amounts.getChildCount() == 3);
        amounts.getChildAt(2).performClick();
        idle();
        assertTrue(root.getCurrentFragment() instanceof MTPChargeChannelFragment);
        assertEquals("Top-up: 300 coins", text(root, "tv_user_charge_total"));
        assertEquals("Price: 30.0 yuan", text(root, "tv_pay_money"));
        // A top-up has no product, so the product-name row is hidden on the channel page, the
        // reverse of PayTest's product page.
        assertEquals(View.GONE, root.findViewById(ResUtil.getId("ll_product_name")).getVisibility());

        click(root, "but_back");
        EditText custom = root.findViewById(ResUtil.getId("et_custom_amount"));
        custom.setText("25");
        click(root, "but_sure");
        assertEquals("Top-up: 25 coins", text(root, "tv_user_charge_total"));
        assertEquals("Price: 2.5 yuan", text(root, "tv_pay_money"));
        // Child 1 of the channel group is chosen, and the stored order names "weixin", whereas
        // PayTest's untouched choice stores "alipay".
        RadioGroup channels = root.findViewById(ResUtil.getId("ll_channel_list"));
        channels.getChildAt(1).performClick();
        click(root, "but_pay");
        waitUntil("the result page", () -> root.getCurrentFragment() instanceof MTPNotifyFragment);
        Map<String, String> order = standIn.billing.orders.get(0);
        // Four order fields are joined into one string so a single assertion checks amount 25,
        // channel, source and id together.
        assertEquals("25 weixin 0 -1", order.get("amount") + " " + order.get("channel") + " " + order.get("source") + " " + order.get("id"));
        assertEquals("a top-up tells the game nothing", 2, game.callbacks.size());
    }

    @Test
    public void consumeRecordsAreEmptyOrPagedByFifteenWithANoMoreFooter() {
        initGame();
        PassportApi.Account account = loginAs("dave", "secret1");
        MTPUsercenterRootAty root = userCentre();
        click(root, "ll_user_charge_record");
        // With no records the empty image shows and the list box stays hidden; but_back returns to
        // the main page before records are added.
        waitUntil("the empty state", () -> root.findViewById(ResUtil.getId("iv_empty")).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(ResUtil.getId("ll_consume_box")).getVisibility());
        click(root, "but_back");

        // Twenty records: even i gets the first label and odd i the second, and the amount is 10 +
        // i. So r0 is 10 and r1 is 11, and the list is expected to show them as +10 and -11.
        for (int i = 0; i < 20; i++) {
            standIn.billing.recordsOf(account.uid).add(new BillingApi.Record(i % 2 == 0 ? "存入" : "消费", 10 + i, "r" + i, 1700000000000L));
        }
        click(root, "ll_user_charge_record");
        ListView list = root.findViewById(android.R.id.list);
        // Only 15 of the 20 records arrive on the first page.
        waitUntil("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0), second = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("r0 +10 r1 -11", first.get("item_name") + " " + first.get("item_value") + " " + second.get("item_name") + " " + second.get("item_value"));
        // The fragment tagged "consumeRecordFragment" is itself the scroll listener, so calling it
        // directly replaces a real fling.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) root.getSupportFragmentManager().findFragmentByTag("consumeRecordFragment");
        // First visible 8 plus 7 visible equals the 15 loaded, so the last row counts as seen. The
        // idle state then loads the next page, and the count excluding the footer reaches 20.
        scroll.onScroll(list, 8, 7, 15);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("page 2", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
        // 13 + 7 = 20 reaches the end again. With nothing left to load, the list ends with a
        // single footer holding the no-more text.
        scroll.onScroll(list, 13, 7, 20);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(string("mtp_user_center_consume_list_no_more"), text(root, "footerText"));
    }
}
