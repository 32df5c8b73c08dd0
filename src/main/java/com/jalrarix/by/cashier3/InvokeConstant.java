/*
 * Package-private constants shared by the helper. Action codes 1 to 5 select both the validation
 * rules and the remote method, with 0 meaning no pending action. Result codes steer the delayed
 * callback to success or failed, and trade_type strings are written into the request map by
 * checkParams. Further groups give numeric codes for payment channel, payment status and trade
 * type, plus a package name.
 */
package com.jalrarix.by.cashier3;

/**
 * 外部访问相关常量定义.
 */
public class InvokeConstant {

    // 请求动作常量
    final static int ACTION_NONE = 0;
    /**
     * These values must stay distinct and nonzero, because checkParams and startInvoke switch on
     * them and ACTION_NONE marks no pending bind.
     */
    final static int ACTION_CONSUME = 1;
    final static int ACTION_REFUND = 2;
    final static int ACTION_QUERY = 3;
    final static int ACTION_SETTLE = 4;
    final static int ACTION_PRINT = 5;


    // 请求结果返回的常量
    final static int RESULT_SUCCESS = 100;
    /**
     * A result of 0, the field default, matches neither code, so the delayed callback logs instead
     * of reporting.
     */
    final static int RESULT_FAIL = 101;

    //支付渠道类型
    final static int PAYTYPE_BANK = 1;//刷卡
    final static int PAYTYPE_CASH = 2;//现金
    final static int PAYTYPE_WX = 3;//微信
    final static int PAYTYPE_ALIPAY = 4;//支付宝
    final static int PAYTYPE_SCAN = 101;//扫码

    //支付状态
    final static int PAYSTATUS_UNFINISH = 100;//未完成，待支付
    final static int PAYSTATUS_SUCCESS = 101;//支付成功
    final static int PAYSTATUS_CLOSE = 102;//支付关闭
    final static int PAYSTATUS_SUCCESS_HAS_REFUND = 103;

    // 交易类型
    final static int TRADE_TYPE_CONSUME = 1; // 消费
    final static int TRADE_TYPE_MEMBER_RECHARGE = 2; // 会员充值
    final static int TRADE_TYPE_REFUND = 3; // 退款
    final static int TRADE_TYPE_QUERY = 4; // 查询
    final static int TRADE_TYPE_SETTLE = 5; // 日结
    final static int TRADE_TYPE_PRINT = 6; // 打印

    // 交易类型
    final static String INVOKE_TRADE_TYPE_CONSUME = "consume"; // 消费
    final static String INVOKE_TRADE_TYPE_MEMBER_RECHARGE = "internal_member"; // 会员充值
    /**
     * These strings are what the service receives as trade_type.
     */
    final static String INVOKE_TRADE_TYPE_REFUND = "refund"; // 退款
    final static String INVOKE_TRADE_TYPE_QUERY = "query"; // 查询
    final static String INVOKE_TRADE_TYPE_SETTLE = "settle"; // 日结
    final static String INVOKE_TRADE_TYPE_PRINT = "print"; // 打印

    /**
     * 会员中心包<br>
     */
    final static String MEMBER_APP_PACKAGE = "com.weipas.member";
}
