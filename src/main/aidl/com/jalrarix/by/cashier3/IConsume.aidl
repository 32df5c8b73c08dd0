package com.jalrarix.by.cashier3;

import com.jalrarix.by.cashier3.IConsumeCallBack;

/**
 * 收银服务的外部调用接口.
 */
interface IConsume {
    /**
     * 消费
     */
    void consume(in Map params, IConsumeCallBack callBack);

    /**
     * 退款
     */
    void refund(in Map params, IConsumeCallBack callBack);

    /**
     * 流水查询
     */
    void query(in Map params, IConsumeCallBack callBack);

    /**
     * 日结
     */
    void settle(in Map params, IConsumeCallBack callBack);

    /**
     * 打印
     */
    void print(in Map params, IConsumeCallBack callBack);
}
