/*
 * Checks each CashierHelper job against StubCashierService under Robolectric by recording every
 * callback answer in order and reading the JSON inside it. setUp installs a fresh
 * StubCashierService before each test, so trades start empty. Most tests consume a trade first,
 * then call another job and run the main looper with idle so the delayed answer arrives before
 * asserting. Parameter checks, trade_type handling, the started activity_path screen, a
 * disconnect, a missing service and two overlapping calls are covered too.
 */
package com.jalrarix.by.cashier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The five jobs of CashierHelper against the stand-in cashier service, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierHelperTest {

    private Application app;
    /**
     * What PayCallBack got, in order: "success:" or "failed:" before the answer.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Prefixes each answer with its kind so successData and assertFailedWith can tell which path
     * ran; JUnit builds a new instance per test, so the list starts empty each time.
     */
    private final CashierHelper.PayCallBack callBack = new CashierHelper.PayCallBack() {
        @Override
        public void success(String result) {
            answers.add("success:" + result);
        }

        @Override
        public void failed(String errMsg) {
            answers.add("failed:" + errMsg);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new StubCashierService per test means an empty trade map, so trades from other tests
        // never count in settle.
        StubCashierService.install(app);
    }

    @Test
    public void consumeAnswersThePaidTrade() throws Exception {
        consume("T1", "12.50");
        JSONObject data = new JSONObject(successData());
        assertEquals("T1", data.getString("out_trade_no"));
        assertEquals("12.50", data.getString("total_fee"));
        assertEquals(InvokeConstant.PAYSTATUS_SUCCESS, data.getInt("status"));
    }

    @Test
    public void refundMarksTheTradeRefunded() throws Exception {
        consume("T1", "12.50");
        CashierHelper.refund(app, params("app_id", "A", "out_trade_no", "T1"), callBack);
        idle();
        JSONObject data = new JSONObject(successData());
        // Refund moves a paid trade to the refunded status, and the stored trade sent back already
        // carries it.
        assertEquals(InvokeConstant.PAYSTATUS_SUCCESS_HAS_REFUND, data.getInt("status"));
    }

    @Test
    public void queryAnswersTheTrade() throws Exception {
        consume("T1", "12.50");
        CashierHelper.query(app, params("app_id", "A", "out_trade_no", "T1"), callBack);
        idle();
        assertEquals("T1", new JSONObject(successData()).getString("out_trade_no"));
    }

    @Test
    public void settleSumsThePaidTrades() throws Exception {
        consume("T1", "12.50");
        consume("T2", "0.50");
        CashierHelper.settle(app, params("app_id", "A"), callBack);
        idle();
        JSONObject data = new JSONObject(successData());
        assertEquals(2, data.getInt("count"));
        // Traced: 12.50 plus 0.50 in BigDecimal keeps two decimals, giving 13.00 rather than 13.0.
        assertEquals("13.00", data.getString("total_fee"));
    }

    @Test
    public void printAnswersTheReceipt() throws Exception {
        consume("T1", "12.50");
        CashierHelper.print(app, params("app_id", "A", "out_trade_no", "T1"), callBack);
        idle();
        // print answers a plain text receipt rather than JSON, so only a substring is checked;
        // coffee is the body from consumeParams.
        assertTrue(successData().contains("body: coffee"));
    }

    @Test
    public void checkParamsFailsAtOnceOnAMissingField() throws Exception {
        String[] consumeFields = {"out_trade_no", "body", "pay_type", "total_fee"};
        // Each pass drops one required field from a full set of consume params and expects a
        // failure naming that field at once, with no idle.
        for (String missing : consumeFields) {
            HashMap<String, String> params = consumeParams("T1", "1");
            params.remove(missing);
            CashierHelper.consume(app, params, callBack);
            assertFailedWith(missing + "不能为空");
        }
        CashierHelper.settle(app, params("out_trade_no", "T1"), callBack);
        assertFailedWith("app_id不能为空");
        CashierHelper.refund(app, params("app_id", "A"), callBack);
        assertFailedWith("out_trade_no不能为空");
        CashierHelper.query(app, params("app_id", "A"), callBack);
        assertFailedWith("out_trade_no不能为空");
        CashierHelper.print(app, params("app_id", "A"), callBack);
        assertFailedWith("out_trade_no不能为空");
        // A failed check answers before any binding, so no service connection was ever made.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void consumeKeepsAGivenTradeTypeAndTheOthersOverwriteIt() throws Exception {
        HashMap<String, String> params = consumeParams("T1", "1");
        params.put("trade_type", InvokeConstant.INVOKE_TRADE_TYPE_MEMBER_RECHARGE);
        CashierHelper.consume(app, params, callBack);
        idle();
        assertEquals(InvokeConstant.INVOKE_TRADE_TYPE_MEMBER_RECHARGE,
                new JSONObject(successData()).getString("trade_type"));

        params = params("app_id", "A", "out_trade_no", "T1", "trade_type", InvokeConstant.INVOKE_TRADE_TYPE_CONSUME);
        CashierHelper.query(app, params, callBack);
        // Read before idle: query has already written QUERY into the caller's own map, replacing
        // the CONSUME that was given.
        assertEquals(InvokeConstant.INVOKE_TRADE_TYPE_QUERY, params.get("trade_type"));
        idle();
    }

    @Test
    public void theAnswerStartsTheActivityPathScreenOnlyWhenGiven() throws Exception {
        HashMap<String, String> params = consumeParams("T1", "1");
        params.put("activity_path", "com.example.shop.ResultActivity");
        CashierHelper.consume(app, params, callBack);
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), intent.getComponent().getPackageName());
        assertEquals("com.example.shop.ResultActivity", intent.getComponent().getClassName());
        assertEquals("success:" + intent.getStringExtra("result"), answers.get(0));
        // A default of -2 makes a missing errCode extra fail instead of passing as 0.
        assertEquals(0, intent.getIntExtra("errCode", -2));
        assertEquals("success", intent.getStringExtra("errMsg"));
        // The extras repeat the callback's answer: result is the whole JSON and data its inner
        // part.
        assertEquals(successData(), intent.getStringExtra("data"));

        consume("T2", "1");
        // T2 had no activity_path, so its answer starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDisconnectWhileBoundAnswersFailed() throws Exception {
        CashierHelper.consume(app, consumeParams("T1", "1"), callBack);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Runs a single queued main-looper task, then disconnects before the delayed answer could
        // run; exactly one answer, a failure, is expected.
        shadowOf(Looper.getMainLooper()).runOneTask();
        connection.onServiceDisconnected(null);
        idle();
        assertEquals(1, answers.size());
        assertFailedWith("旺收银服务已断开连接!");
    }

    @Test
    public void consumeWithoutTheCashierAppAnswersFailed() throws Exception {
        // With the component gone nothing resolves the cashier action, and consume fails with the
        // same message as a disconnect.
        shadowOf(app.getPackageManager()).removeService(StubCashierService.COMPONENT);
        consume("T1", "1");
        assertFailedWith("旺收银服务已断开连接!");
    }

    @Test
    public void aSecondCallBeforeTheFirstAnswersLeavesBothAnswered() throws Exception {
        CashierHelper.consume(app, consumeParams("T1", "1"), callBack);
        CashierHelper.consume(app, consumeParams("T2", "1"), callBack);
        idle();
        // Both answers arrive in call order, T1 then T2, and no service connection is left bound
        // afterwards.
        assertEquals(2, answers.size());
        assertEquals("T2", new JSONObject(successData()).getString("out_trade_no"));
        answers.remove(1);
        assertEquals("T1", new JSONObject(successData()).getString("out_trade_no"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    private void consume(String outTradeNo, String totalFee) {
        CashierHelper.consume(app, consumeParams(outTradeNo, totalFee), callBack);
        idle();
    }

    private static HashMap<String, String> consumeParams(String outTradeNo, String totalFee) {
        return params("app_id", "A", "out_trade_no", outTradeNo, "body", "coffee", "pay_type", "2", "total_fee", totalFee);
    }

    /**
     * Takes keys and values in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Runs the main looper past the 500 ms delay before the answer.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The data of the last answer, which must be a success.
     */
    private String successData() throws Exception {
        // Reads without removing, so the same answer can be checked twice; an empty list throws.
        String last = answers.get(answers.size() - 1);
        assertTrue(last, last.startsWith("success:"));
        // The answer's data field is itself a string, holding JSON for every job except print.
        return new JSONObject(last.substring("success:".length())).getString("data");
    }

    private void assertFailedWith(String errMsg) throws Exception {
        // Removes the answer it checks, so each pass of the missing-field loop finds its own new
        // failure at the end of the list.
        String last = answers.remove(answers.size() - 1);
        assertTrue(last, last.startsWith("failed:"));
        assertEquals(errMsg, new JSONObject(last.substring("failed:".length())).getString("errMsg"));
    }
}
