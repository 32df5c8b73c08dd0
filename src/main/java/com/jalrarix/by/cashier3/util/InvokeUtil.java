/*
 * Small helpers for external calls: a check that every given string is present, a long toast, and
 * turning an implicit service intent into one aimed at a concrete component.
 */
package com.jalrarix.by.cashier3.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.widget.Toast;

import java.util.List;

/**
 * 外部调用工具.
 */
public class InvokeUtil {

    /**
     * 判断字符串是否为空.
     * @param values 字符串
     * @return true:任意一个为null或空串 false:都不为空
     */
    public static boolean isEmpty(String... values) {
        for (String value : values) {
            // Stops at the first null or empty value; with no arguments the loop never runs and
            // the answer is false.
            if (value == null || value.length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 长时间显示Toast.
     * @param context context
     * @param msg 提示内容
     */
    public static void toastLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 将隐式Intent转为显式Intent.
     * @param context context
     * @param implicitIntent 隐式Intent
     * @return 指定了响应服务组件的Intent，没有服务响应时为null
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // When no service matches the intent the answer is null, which callers must check before
        // using the intent.
        if (resolveInfos == null || resolveInfos.isEmpty()) {
            return null;
        }
        // When several services match, the first one resolved wins.
        ServiceInfo serviceInfo = resolveInfos.get(0).serviceInfo;
        // A copy leaves the caller's implicit intent unchanged; it keeps the action and extras and
        // only gains the component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        return explicitIntent;
    }
}
