package com.jalrarix.by.cashier3;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the cashier service app, for the tests and the example on Robolectric only.
 * The real app is another program on the device; this one keeps the trades it is given in memory
 * and computes each answer from the params, in the JSON form that CashierHelper reads:
 * errCode (0 on success, -1 on failure), errMsg, and data as a string.
 */
public class StubCashierService extends IConsume.Stub {

    /**
     * 收银服务的Action
     */
    private static final String ACTION = "com.jalrarix.cashier.service.OUTER_INVOKE";

    /**
     * 收银服务的组件
     */
    static final ComponentName COMPONENT = new ComponentName("com.jalrarix.cashier", StubCashierService.class.getName());

    /**
     * 交易记录，以out_trade_no为键
     */
    private final Map<String, JSONObject> trades = new HashMap<>();

    /**
     * Declares a service for the cashier action in Robolectric's package manager and hands a new
     * stand-in to bindService for it.
     * @param context context
     */
    public static void install(Context context) {
        ShadowPackageManager packageManager = Shadows.shadowOf(context.getPackageManager());
        packageManager.addServiceIfNotPresent(COMPONENT);
        packageManager.addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        ShadowApplication application = Shadows.shadowOf((Application) context.getApplicationContext());
        application.setComponentNameAndServiceForBindService(COMPONENT, new StubCashierService());
        // Real Android does not call onServiceDisconnected on unbind.
        application.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    public void consume(Map params, IConsumeCallBack callBack) throws RemoteException {
        JSONObject trade = new JSONObject();
        for (String key : new String[] {"out_trade_no", "body", "pay_type", "total_fee", "trade_type"}) {
            put(trade, key, params.get(key));
        }
        put(trade, "status", InvokeConstant.PAYSTATUS_SUCCESS);
        trades.put((String) params.get("out_trade_no"), trade);
        answer(callBack, null, trade.toString());
    }

    @Override
    public void refund(Map params, IConsumeCallBack callBack) throws RemoteException {
        JSONObject trade = findTrade(params, callBack);
        if (trade == null) {
            return;
        }
        if (trade.optInt("status") != InvokeConstant.PAYSTATUS_SUCCESS) {
            answer(callBack, "交易不可退款", "");
            return;
        }
        put(trade, "status", InvokeConstant.PAYSTATUS_SUCCESS_HAS_REFUND);
        answer(callBack, null, trade.toString());
    }

    @Override
    public void query(Map params, IConsumeCallBack callBack) throws RemoteException {
        JSONObject trade = findTrade(params, callBack);
        if (trade != null) {
            answer(callBack, null, trade.toString());
        }
    }

    @Override
    public void settle(Map params, IConsumeCallBack callBack) throws RemoteException {
        int count = 0;
        BigDecimal totalFee = BigDecimal.ZERO;
        for (JSONObject trade : trades.values()) {
            if (trade.optInt("status") == InvokeConstant.PAYSTATUS_SUCCESS) {
                count++;
                totalFee = totalFee.add(new BigDecimal(trade.optString("total_fee")));
            }
        }
        JSONObject data = new JSONObject();
        put(data, "count", count);
        put(data, "total_fee", totalFee.toPlainString());
        answer(callBack, null, data.toString());
    }

    @Override
    public void print(Map params, IConsumeCallBack callBack) throws RemoteException {
        JSONObject trade = findTrade(params, callBack);
        if (trade == null) {
            return;
        }
        String receipt = "out_trade_no: " + trade.optString("out_trade_no") + "\n"
                + "body: " + trade.optString("body") + "\n"
                + "total_fee: " + trade.optString("total_fee");
        answer(callBack, null, receipt);
    }

    /**
     * 查找交易，不存在时回调失败.
     * @param params 交易参数
     * @param callBack 回调接口
     * @return 交易，不存在时为null
     */
    private JSONObject findTrade(Map params, IConsumeCallBack callBack) throws RemoteException {
        JSONObject trade = trades.get(params.get("out_trade_no"));
        if (trade == null) {
            answer(callBack, "交易不存在", "");
        }
        return trade;
    }

    /**
     * 回调调用结果.
     * @param callBack 回调接口
     * @param errMsg 错误信息，null时为成功
     * @param data 结果数据
     */
    private static void answer(IConsumeCallBack callBack, String errMsg, String data) throws RemoteException {
        JSONObject response = new JSONObject();
        put(response, "errCode", errMsg == null ? 0 : -1);
        put(response, "errMsg", errMsg == null ? "success" : errMsg);
        put(response, "data", data);
        if (errMsg == null) {
            callBack.success(response.toString());
        } else {
            callBack.failed(response.toString());
        }
    }

    /**
     * 写入JSON字段.
     * @param object JSON对象
     * @param key 字段名
     * @param value 字段值
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
