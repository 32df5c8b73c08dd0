package com.jalrarix.by.cashier3;

/**
 * 收银服务回调接口，通知调用结果.
 */
interface IConsumeCallBack {
    /**
     * 调用成功
     */
    void success(String response);

    /**
     * 调用失败
     */
    void failed(String errInfo);
}
