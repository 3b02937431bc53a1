package stub;

import static stub.PlatformStandIn.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stub.PassportApi.Account;
import stub.PlatformStandIn.App;
import stub.PlatformStandIn.Request;
import stub.PlatformStandIn.Response;

/**
 * The stand-in's billing endpoints (balance, amounts, consume records, orders). Amounts are in
 * coins, ten to the yuan. An order is recorded and answered unpaid: nothing here takes any
 * payment. Only {@link #decision}, which a test may replace, can call an order paid.
 */
public class BillingApi {
    /** One consume record as the billing host lists it ("存入" is a deposit). */
    public static class Record {
        public final String type;
        public final int coins;
        public final String remark;
        public final long time;

        public Record(String type, int coins, String remark, long time) {
            this.type = type;
            this.coins = coins;
            this.remark = remark;
            this.time = time;
        }
    }

    private final PlatformStandIn server;
    /** Coin balances by uid. */
    public final Map<String, Integer> balances = new HashMap<String, Integer>();
    /** Consume records by uid, oldest first. */
    public final Map<String, List<Record>> records = new HashMap<String, List<Record>>();
    /** The amounts offered on the charge page: id, name, coins. */
    public final List<Object[]> amounts = new ArrayList<Object[]>();
    /** Every pay request's parameters, oldest first. */
    public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Decides whether an order counts as paid. Unpaid unless a test puts its own here. */
    public Predicate<Map<String, String>> decision = order -> false;

    BillingApi(PlatformStandIn server) {
        this.server = server;
        amounts.add(new Object[]{1, "60 coins", 60});
        amounts.add(new Object[]{2, "300 coins", 300});
        server.route("billing/balance", this::balance);
        server.route("billing/charge_amount_list", this::amountList);
        server.route("billing/consume_record", this::consumeRecord);
        server.route("billing/pay", this::pay);
    }

    /** The account whose lk the request carries, if the request is signed with its bk; else null. */
    private Account signer(Request r) {
        Account account = server.passport.byLk(r.get("lk"));
        return account != null && PlatformStandIn.signed(r, account.bk) ? account : null;
    }

    public List<Record> recordsOf(String uid) {
        List<Record> list = records.get(uid);
        if (list == null) {
            list = new ArrayList<Record>();
            records.put(uid, list);
        }
        return list;
    }

    private int balanceOf(String uid) {
        Integer balance = balances.get(uid);
        return balance == null ? 0 : balance;
    }

    private Response balance(Request r) {
        Account account = signer(r);
        if (account == null) return PlatformStandIn.error(-1, "login key or signature wrong");
        JSONObject data = new JSONObject();
        put(data, "balance", balanceOf(account.uid));
        return PlatformStandIn.ok(data);
    }

    private Response amountList(Request r) {
        App app = server.apps.get(r.get("appid"));
        if (app == null || !PlatformStandIn.signed(r, app.ik)) return PlatformStandIn.error(1003, "app id or signature wrong");
        JSONArray list = new JSONArray();
        for (Object[] a : amounts) {
            JSONObject item = new JSONObject();
            put(item, "id", a[0]);
            put(item, "name", a[1]);
            put(item, "amount", a[2]);
            list.put(item);
        }
        JSONObject data = new JSONObject();
        put(data, "amounts", list);
        return PlatformStandIn.ok(data);
    }

    private Response consumeRecord(Request r) {
        Account account = signer(r);
        if (account == null) return PlatformStandIn.error(-1, "login key or signature wrong");
        List<Record> all = recordsOf(account.uid);
        int size = Integer.parseInt(r.get("pageSize"));
        int from = Math.min(all.size(), (Integer.parseInt(r.get("pageIndex")) - 1) * size);
        JSONArray list = new JSONArray();
        for (Record record : all.subList(from, Math.min(all.size(), from + size))) {
            JSONObject row = new JSONObject();
            put(row, "type", record.type);
            put(row, "存入".equals(record.type) ? "charge" : "Pay", record.coins);
            put(row, "Remark", record.remark);
            put(row, "Createtime", "/Date(" + record.time + ")/");
            list.put(row);
        }
        JSONObject data = new JSONObject();
        put(data, "rowCount", all.size());
        put(data, "list", list);
        return PlatformStandIn.ok(data);
    }

    /**
     * Records the order. A paid top-up (source 0) adds its coins and a deposit record; a paid game
     * order adds a consume record.
     */
    private Response pay(Request r) {
        Account account = signer(r);
        if (account == null) return PlatformStandIn.error(-1, "login key or signature wrong");
        Map<String, String> order = new HashMap<String, String>(r.params);
        order.put("orderId", "mt" + (orders.size() + 1));
        orders.add(order);
        boolean paid = decision.test(order);
        int coins = Integer.parseInt(r.get("amount"));
        if (paid && "0".equals(r.get("source"))) {
            balances.put(account.uid, balanceOf(account.uid) + coins);
            recordsOf(account.uid).add(new Record("存入", coins, "top-up", System.currentTimeMillis()));
        } else if (paid) {
            recordsOf(account.uid).add(new Record("消费", coins, r.get("productName"), System.currentTimeMillis()));
        }
        PlatformStandIn.log("order " + order.get("orderId") + " of " + coins + " coins: " + (paid ? "paid" : "unpaid"));
        JSONObject data = new JSONObject();
        put(data, "orderId", order.get("orderId"));
        put(data, "status", paid ? 1 : 0);
        return PlatformStandIn.ok(data);
    }
}
