/*
 * Drives a merchant's consume, query, print, refund and settle calls through CashierHelper against
 * StubCashierService under Robolectric, printing each answer. Install must come first so that
 * bindService reaches StubCashierService. Each call is followed by waitForAnswer because answers
 * arrive only after the main looper passes a delay. Query, print and refund act on the trade that
 * consume stored.
 */
package com.jalrarix.by.cashier3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: a merchant app's five calls to the cashier service, answered by the stand-in.
 * Run with: mvn -B test -Dtest=CashierExample
 */
@RunWith(RobolectricTestRunner.class)
public class CashierExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        StubCashierService.install(app);

        HashMap<String, String> consume = new HashMap<>();
        consume.put("app_id", "shop-001");
        consume.put("out_trade_no", "20261212001");
        consume.put("body", "Coffee");
        consume.put("pay_type", String.valueOf(InvokeConstant.PAYTYPE_CASH));
        consume.put("total_fee", "12.50");
        consume.put("activity_path", "com.example.shop.PayResultActivity");
        CashierHelper.consume(app, consume, print("consume"));
        waitForAnswer();
        // A screen was started only because consume was given activity_path; without it
        // getNextStartedActivity would be null, as the activity_path test shows.
        System.out.println("started: " + shadowOf(app).getNextStartedActivity().getComponent());

        HashMap<String, String> trade = new HashMap<>();
        trade.put("app_id", "shop-001");
        trade.put("out_trade_no", "20261212001");
        // Each call gets its own copy of trade because query writes its own trade_type into the
        // map it is given, so sharing one map would carry that value into print and refund.
        CashierHelper.query(app, new HashMap<>(trade), print("query"));
        waitForAnswer();
        CashierHelper.print(app, new HashMap<>(trade), print("print"));
        waitForAnswer();
        CashierHelper.refund(app, new HashMap<>(trade), print("refund"));
        waitForAnswer();

        HashMap<String, String> settle = new HashMap<>();
        settle.put("app_id", "shop-001");
        // settle needs only app_id, and StubCashierService counts only trades still in paid
        // status, so after the refund above it answers count 0.
        CashierHelper.settle(app, settle, print("settle"));
        waitForAnswer();
    }

    /**
     * A callback that prints what it gets.
     */
    private static CashierHelper.PayCallBack print(final String call) {
        return new CashierHelper.PayCallBack() {
            @Override
            public void success(String result) {
                System.out.println(call + " success: " + result);
            }

            @Override
            public void failed(String errMsg) {
                System.out.println(call + " failed: " + errMsg);
            }
        };
    }

    /**
     * Lets the main looper run past the 500 ms delay before the answer.
     */
    private static void waitForAnswer() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
