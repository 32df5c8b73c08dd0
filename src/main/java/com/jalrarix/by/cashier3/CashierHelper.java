/*
 * Static entry points for consume, refund, query, settle and print each create a fresh helper that
 * validates the parameter map and stamps it with the calling app's label, package, process,
 * thread, time and SDK version. The helper then binds to an external service found through an
 * action intent and forwards the map with a binder callback. Binding is asynchronous, so the
 * requested action waits in action until onServiceConnected posts startInvoke. Each service reply,
 * disconnect, missing service or RemoteException sets result and is posted to the main looper
 * after 500 ms. There it reaches the caller's PayCallBack, may reopen a caller activity named in
 * the params, and then unbinds and clears the helper.
 */
package com.jalrarix.by.cashier3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.by.cashier3.util.InvokeUtil;
import com.jalrarix.by.cashier3.util.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银外部服务统一访问助手.
 */

public class CashierHelper {

    private static final String TAG = "CashierHelper";

    /**
     * MainThread Handler
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 外部接口，通知调用结束并返回
     */
    public interface PayCallBack {
        /**
         * 交易成功回调.
         * @param result 包含交易结果的JSON字符串
         */
        void success(String result);

        /**
         * 交易失败回调
         * @param errMsg 错误信息
         */
        void failed(String errMsg);
    }

    /**
     * 消费
     * @param context context
     * @param params 参数
     * @param callBack 回调接口
     */
    public static void consume(Context context, HashMap<String, String> params, PayCallBack callBack) {
        // Requires app_id, out_trade_no, body, pay_type and total_fee. trade_type defaults to
        // consume, and the caller's map is modified in place.
        getHelper().unifyHandleCall(context, InvokeConstant.ACTION_CONSUME, params, callBack);
    }

    /**
     * 退款
     * @param context context
     * @param params 参数
     * @param callBack 回调接口
     */
    public static void refund(Context context, HashMap<String, String> params, PayCallBack callBack) {
        // Requires app_id and out_trade_no, and any caller trade_type is replaced with refund.
        getHelper().unifyHandleCall(context, InvokeConstant.ACTION_REFUND, params, callBack);
    }

    /**
     * 流水查询
     * @param context context
     * @param params 参数
     * @param callBack 回调接口
     */
    public static void query(Context context, HashMap<String, String> params, PayCallBack callBack) {
        // Requires app_id and out_trade_no, and trade_type is forced to query.
        getHelper().unifyHandleCall(context, InvokeConstant.ACTION_QUERY, params, callBack);
    }

    /**
     * 日结
     * @param context context
     * @param params 参数
     * @param callBack 回调接口
     */
    public static void settle(Context context, HashMap<String, String> params, PayCallBack callBack) {
        // Only app_id is checked, and trade_type is forced to settle.
        getHelper().unifyHandleCall(context, InvokeConstant.ACTION_SETTLE, params, callBack);
    }

    /**
     * 打印
     * @param context context
     * @param params 参数
     * @param callBack 回调接口
     */
    public static void print(Context context, HashMap<String, String> params, PayCallBack callBack) {
        // Requires app_id and out_trade_no, and trade_type is forced to print.
        getHelper().unifyHandleCall(context, InvokeConstant.ACTION_PRINT, params, callBack);
    }

    /**
     * 设置是否打印日志.
     * @param debug true:打印日志 false:不打印日志
     */
    private static void setDebug(boolean debug) {
        // The flag is static on LogUtil, so it applies to every helper at once.
        LogUtil.allowDebug = debug;
    }

    /**
     * Each call gets its own helper, so a second call before the first finishes keeps its own
     * context, callback, params and binding.
     */
    private static CashierHelper getHelper() {
        return new CashierHelper();
    }
    /**
     * Instances come only from getHelper, one per public call.
     */
    private CashierHelper () {}

    /**
     * 当前调用类型
     */
    private int action;
    /**
     * 主线程回调Handler
     */
    private Handler handler = new Handler();
    /**
     * 服务句柄
     */
    private IConsume consume;
    /**
     * 远程的调用结果
     */
    private int result;
    /**
     * Used to bind, unbind and start the return activity, and set to null by clear.
     */
    private Context context;
    /**
     * When null, handleServiceException and the delayed reply report nothing, but unbinding still
     * runs.
     */
    private PayCallBack localCallBack;
    /**
     * Kept so that onServiceConnected can hand the same stub to startInvoke once binding
     * completes.
     */
    private IConsumeCallBack consumeCallBack;
    /**
     * Holds the last JSON built by makeErrInfo, which callers read right after building it.
     */
    private JSONObject errInfo;
    /**
     * The stamped map, kept for the deferred invoke and for the activity_path and app_package
     * lookups in goBackToActivity.
     */
    private HashMap<String, String> params;
    /**
     * 连接Service的连接句柄
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.e(TAG, "onServiceConnected");
            try {
                // consume is assigned before the post below, so the posted startInvoke finds it
                // non-null.
                consume = IConsume.Stub.asInterface(service);
                // If the binder is already dead this throws, which is only logged, and the posted
                // invoke still runs.
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // handler was created on the thread that built this helper, so the deferred invoke
            // runs on that thread's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int type = action;
                    action = InvokeConstant.ACTION_NONE; // reset action
                    // params and consumeCallBack were stored by unifyHandleCall and bindService
                    // before binding began.
                    startInvoke(type, params, consumeCallBack);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e(TAG, "onServiceDisconnected");
            // A lost connection is reported to the caller as a failure, and the helper then
            // unbinds.
            handleServiceException();
        }
    };

    private void handleServiceException() {
        if (localCallBack != null) {
            LogUtil.e(TAG, "旺收银服务已断开连接!");
            result = InvokeConstant.RESULT_FAIL;
            makeErrInfo("旺收银服务已断开连接!");
            // errInfo was just rebuilt, giving {"errCode":-1,"data":"","errMsg":...}, and delivery
            // follows the same 500 ms path as service replies.
            handleRemoteCallBack(errInfo.toString());
        }
        // This runs at once, before the delayed report fires, so that report finds params null and
        // goBackToActivity returns early.
        finish();
    }

    /**
     * 远程的死亡通知接口，服务被杀后会被调用
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
        }
    };

    private void unifyHandleCall(Context context, int invokeType, HashMap<String, String> params, PayCallBack callBack) {
        LogUtil.i(TAG, "unifyHandleCall, action:" + invokeType + ", params:" + params);
        this.context = context;
        this.localCallBack = callBack;
        //参数校验
        if(!checkParams(invokeType, params)) {
            // A validation failure is reported synchronously on the caller's thread, with no
            // binding; callBack must therefore be non-null here.
            callBack.failed(errInfo.toString());
            return;
        }
        // app信息
        try {
            // A NameNotFoundException for the app's own package is caught, and the four app fields
            // are then left out of the map.
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // 客户端App名称，包名，进程
            params.put("app_name", String.valueOf(appInfo.loadLabel(pm)));
            params.put("app_package", appInfo.packageName);
            params.put("app_process", appInfo.processName);
            params.put("origin", context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 客户端的线程
        params.put("app_thread", Thread.currentThread().toString());
        // 客户端请求时间
        params.put("invoke_time", String.valueOf(System.currentTimeMillis()));
        // 当前版本
        params.put("sdk_version", "1.4");
        // Stored only after stamping, so the deferred invoke and goBackToActivity see the complete
        // map.
        this.params = params;
        LogUtil.i(TAG, "参数准备完毕，Action:" + invokeType + ", Params:" + params.toString());
        //服务调用
        bindService(invokeType, params, new IConsumeCallBack.Stub() {
            @Override
            public void success(String response) throws RemoteException {
                // result is read later by the delayed runnable to choose between success and
                // failed.
                result = InvokeConstant.RESULT_SUCCESS;
                handleRemoteCallBack(response);
            }

            @Override
            public void failed(String errInfo) throws RemoteException {
                result = InvokeConstant.RESULT_FAIL;
                handleRemoteCallBack(errInfo);
            }
        });
    }

    /**
     * 校验参数
     * @param type 调用动作 1:消费，2:退款，3:流水查询，4:日结，5:打印
     * @param params 参数
     * @return false:不通过 true:通过
     */
    private boolean checkParams(int type, HashMap<String, String> params) {
        // Every action needs app_id. Returning false leaves the message in errInfo, and a type
        // outside the five cases passes after the app_id check alone.
        LogUtil.i(TAG, "checkParams");
        // app_id
        if (InvokeUtil.isEmpty(params.get("app_id"))) {
            makeErrInfo("app_id不能为空");
            return false;
        }
        switch (type) {
            case InvokeConstant.ACTION_CONSUME:
                // out_trade_no
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }
                // body
                if (InvokeUtil.isEmpty(params.get("body"))) {
                    makeErrInfo("body不能为空");
                    return false;
                }
                // pay_type
                if (InvokeUtil.isEmpty(params.get("pay_type"))) {
                    makeErrInfo("pay_type不能为空");
                    return false;
                }
                // total_fee
                if (InvokeUtil.isEmpty(params.get("total_fee"))) {
                    makeErrInfo("total_fee不能为空");
                    return false;
                }
                // Consume keeps a trade_type the caller supplied, whereas the other actions
                // overwrite it. An empty or missing value becomes "consume".
                if (InvokeUtil.isEmpty(params.get("trade_type"))) {
                    // 未指定时默认为消费
                    params.put("trade_type", InvokeConstant.INVOKE_TRADE_TYPE_CONSUME);
                }
                break;

            case InvokeConstant.ACTION_REFUND:
                // out_trade_no
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }

                // This write is unconditional, so a caller's trade_type is discarded.
                params.put("trade_type", InvokeConstant.INVOKE_TRADE_TYPE_REFUND);
                break;

            case InvokeConstant.ACTION_QUERY:
                // out_trade_no
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }

                params.put("trade_type", InvokeConstant.INVOKE_TRADE_TYPE_QUERY);
                break;

            case InvokeConstant.ACTION_PRINT:
                // out_trade_no
                if (InvokeUtil.isEmpty(params.get("out_trade_no"))) {
                    makeErrInfo("out_trade_no不能为空");
                    return false;
                }

                params.put("trade_type", InvokeConstant.INVOKE_TRADE_TYPE_PRINT);
                break;

            case InvokeConstant.ACTION_SETTLE:
                // Settle has no per-order check, so app_id alone suffices.
                params.put("trade_type", InvokeConstant.INVOKE_TRADE_TYPE_SETTLE);
                break;
        }
        return true;
    }

    /**
     * 构造错误信息.
     * @param errMsg 错误信息
     */
    private void makeErrInfo(String errMsg) {
        try {
            LogUtil.e(TAG, "makeErrInfo:" + errMsg);
            // A new object replaces any earlier errInfo. Every error carries errCode -1 and an
            // empty data string.
            errInfo = new JSONObject();
            errInfo.put("errCode", -1);
            errInfo.put("data", "");
            errInfo.put("errMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理远程回调
     * @param data 调用结果
     */
    private void handleRemoteCallBack(final String data) {
        LogUtil.i(TAG, "handleRemoteCallBack, " + Thread.currentThread().toString());
        // 延迟在主线程中回调并结束调用
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, Thread.currentThread().toString());
                    // With no caller callback, both the report and the activity return are
                    // skipped, but the finally block still unbinds.
                    if (localCallBack != null) {
                        switch (result) {
                            case InvokeConstant.RESULT_SUCCESS:
                                localCallBack.success(data);
                                break;
                            case InvokeConstant.RESULT_FAIL:
                                localCallBack.failed(data);
                                break;
                            default:
                                // An unexpected result value fires neither callback, yet
                                // goBackToActivity below still runs.
                                LogUtil.e(TAG, "未知的远程调用返回结果");
                        }
                        goBackToActivity(data);
                    }
                } finally {
                    // Unbinding and clearing happen even if the caller's callback throws.
                    finish();
                }
            }
        }, 500);
    }

    /**
     * 跳转回调用界面
     * @param result 返回的数据
     */
    private void goBackToActivity(String result) {
        LogUtil.i(TAG, "goBackToActivity");
        try {
            // params is null after clear, for example when handleServiceException has already run
            // finish.
            if (params == null) {
                return;
            }
            // 回调页面 class
            String activity_path = params.get("activity_path");
            // APP包名
            String app_package = params.get("app_package");
            // 包名或页面为空时不跳转
            if (InvokeUtil.isEmpty(activity_path, app_package)) {
                Log.i(TAG, "客户端App包名或者Activity路径为空，不跳转界面!");
                return;
            }

            // 构造回调页面组件
            ComponentName componentName = new ComponentName(app_package, activity_path);
            Intent intent = new Intent();
            // NEW_TASK is required because context may be a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("result", result);
            // result must be JSON with errCode, errMsg and data; otherwise the exception lands in
            // the outer catch and no activity starts. makeErrInfo output always parses.
            JSONObject jo = new JSONObject(result);
            intent.putExtra("errCode", jo.getInt("errCode"));
            intent.putExtra("errMsg", jo.getString("errMsg"));
            intent.putExtra("data", jo.getString("data"));
            intent.setComponent(componentName);
            try {
                context.startActivity(intent);
                LogUtil.i(TAG, "跳转回调页面成功: " + intent);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "跳转回调页面失败: " + intent);
                // A failed launch, for example an unknown class, is also shown to the user as a
                // long toast.
                InvokeUtil.toastLong(context, "回调页面不合法！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定服务.
     * @param type 交易类型
     * @param params 交易参数
     * @param callBack 回调接口
     */
    private void bindService(int type, HashMap<String, String> params, IConsumeCallBack callBack) {
        LogUtil.i(TAG, "bindService");
        // Stored for the deferred path, where onServiceConnected passes it to startInvoke.
        this.consumeCallBack = callBack;
        // A stored consume means this helper is already bound, so it is used without rebinding.
        if (consume != null) {
            Log.i(TAG, "服务已绑定，直接发起调用");
            startInvoke(type, params, callBack);
        } else {
            Log.i(TAG, "服务未绑定，绑定服务");
            // The action is parked here until onServiceConnected reads and resets it.
            action = type;
            // Android requires an explicit intent for bindService, so InvokeUtil resolves this
            // action to a concrete component before binding.
            Intent intent = new Intent("com.jalrarix.cashier.service.OUTER_INVOKE");
            intent.putExtra("origin", context.getPackageName());
            Intent eIntent = InvokeUtil.getExplicitIntent(context, intent);
            // 未安装收银服务时回调失败
            if (eIntent == null) {
                handleServiceException();
                return;
            }
            // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected
            // fires once the binder is available.
            context.bindService(eIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 发起调用.
     *
     * @param type 交易类型
     * @param params 交易参数
     * @param callBack 回调接口
     */
    private void startInvoke(int type, HashMap<String, String> params, IConsumeCallBack callBack) {
        Log.i(TAG, "startInvoke");
        LogUtil.i(TAG, Thread.currentThread().toString());
        if (consume != null) {
            try {
                // A type matching no case, such as ACTION_NONE, makes no remote call.
                switch (type) {
                    case InvokeConstant.ACTION_CONSUME:
                        consume.consume(params, callBack);
                        break;
                    case InvokeConstant.ACTION_REFUND:
                        consume.refund(params, callBack);
                        break;
                    case InvokeConstant.ACTION_QUERY:
                        consume.query(params, callBack);
                        break;
                    case InvokeConstant.ACTION_SETTLE:
                        consume.settle(params, callBack);
                        break;
                    case InvokeConstant.ACTION_PRINT:
                        consume.print(params, callBack);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call is reported as a failure, and the helper unbinds.
                handleServiceException();
            }
        } else {
            LogUtil.e(TAG, "consume is null");
        }
    }

    /**
     * 调用结束，解除服务绑定.
     */
    private void finish() {
        LogUtil.i(TAG, "finish");
        try {
            // Unbinding a connection that is not bound throws, which the catch absorbs, as on a
            // second finish after handleServiceException.
            if (connection != null && context != null) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // clear runs in finally, so the state resets even when unbinding throws.
            clear();
        }
    }

    /**
     * 清除变量
     */
    private void clear() {
        LogUtil.i(TAG, "clear");
        this.context = null;
        this.params = null;
        this.consumeCallBack = null;
        this.action = InvokeConstant.ACTION_NONE;
        this.errInfo = null;
        // With consume null, a later bindService on this instance binds again instead of reusing a
        // released binder.
        this.consume = null;
    }
}
