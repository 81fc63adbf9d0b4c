/*
 * Defines the operations a write-back can carry, each paired with a fixed string code, and turns a
 * code into a localized display label. The constructor stores the code and getValue returns it.
 * The instance getName passes that code to the static getName, which matches it in a switch and
 * loads the label through ResManager from the fi-cas-business resources.
 */
package kd.fi.cas.business.writeback.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 回写时的操作
 *
 */
public enum WriteBackOperateEnum {

    /**
     * description: 付款
     */
    PAY("pay"),
    /**
     * description: 取消付款
     */
    CANCELPAY("cancelPay"),
    /**
     * description: 退票
     */
    RENOTE("renote"),
    /**
     * description: 退单
     */
    REBACK("reback"),
    /**
     * description: 退款
     */
    REFUND("refund"),
    /**
     * description: 收款
     */
    RECEIVE("receive"),
    /**
     * description: 取消收款
     */
    CANCELRECEIVE("cancelreceive"),
    /**
     * description: 保存
     */
    SAVE("save"),
    /**
     * description: 提交
     */
    SUBMIT("submit"),
    /**
     * description: 撤销
     */
    UNSUBMIT("unsubmit"),
    /**
     * description: 删除
     */
    DELETE("delete"),
    /**
     * description: 取消付款校验
     */
    CANCELPAYVALIDATE("cancelPayValidate"),
    /**
     * description: 付款校验
     */
    PAYVALIDATE("payValidate"),
    /**
     * description: 提交校验
     */
    SUBMITVALIDATE("submitValidate"),
    /**
     * description: 保存校验
     */
    SAVEVALIDATE("saveValidate"),
    /**
     * description: 收款单取消收款校验
     */
    UNSETTLEVALIDATE("unSettleValidate"),
    /**
     * description: 取消退票
     */
    CANCELRENOTE("cancelRenote"),
    /**
     * description: 取消退款
     */
    CANCELREFUND("cancelRefund"),
    /**
     * description: 付款失败
     */
    FAIL("fail"),
    /**
     * description: 填充票据
     */
    FILLBILL("fillbill"),
    /**
     * description: 清空票据
     */
    EMPTYBILL("emptybill"),
    /**
     * description: 填充获取会计凭证
     */
    FILL("fill"),
    /**
     * description: 清空会计凭证
     */
    EMPTY("empty"),
    /**
     * description: 退票作废，回写票据状态已退票
     */
    CHARGEBACK("chargeback"),
    /**
     * description: 同步单据状态
     */
    SYNCSTATUS("syncstatus"),

    /**
     * description: 取消退票校验
     */
    CANCELRENOTEVALIDATE("cancelRenoteValidate"),
    /**
     * description: 取消退款校验
     */
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    /**
     * description: 退票校验
     */
    RENOTEVALIDATE("renoteValidate"),
    /**
     * description: 退款校验
     */
    REFUNDVALIDATE("refundValidate"),
    /**
     * description: 退款单作废
     */
    REFUNDCANCEL("refundcancel"),

    /**
     * description: 兑换校验
     */
    EXCHANGEVALIDATE("exchangeValidate"),
    /**
     * description: 兑换
     */
    EXCHANGE("exchange"),
    /**
     * description: 取消兑换
     */
    CANCELEXCHANGE("cancelexchange");

    /**
     * The code each constant was declared with, set once in the constructor and used as the key
     * that getName switches on. Codes mix their casing, for example cancelPay beside
     * cancelreceive, so callers must pass the exact spelling.
     */
    private String value;

    /**
     * Enum constructors run once per constant when the class loads, so each constant keeps the
     * code given in its own declaration.
     */
    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the raw code, for example PAY.getValue() gives pay, which is the string the static
     * getName(String) expects.
     */
    public String getValue() {
        return value;
    }


    /**
     * Resolves this constant's label by passing its own code to the static lookup. A constant
     * whose code has no case there, such as SAVEVALIDATE, CHARGEBACK or SYNCSTATUS, therefore
     * returns an empty string.
     */
    public String getName() {
        return getName(this.value);
    }

    /**
     * Maps a code to its localized label. Matching uses String.equals, so it is case sensitive:
     * cancelPay finds the cancel-payment label, while cancelpay matches nothing. A null value
     * makes the switch throw NullPointerException.
     */
    public static String getName(String value) {
        // Stays as the result for any code the switch does not list, because there is no default
        // branch.
        String name = "";
        switch (value) {
            // Each case passes a Chinese text, a resource key and the fi-cas-business project name
            // to ResManager.loadKDString. The key, not the position of the case, picks the entry,
            // so keys such as WriteBackOperateEnum_19 for cancelreceive need not follow the order
            // of the cases.
            case "pay":
                name = ResManager.loadKDString("付款", "WriteBackOperateEnum_0", "fi-cas-business", new Object[0]);
                break;
            case "cancelPay":
                name = ResManager.loadKDString("取消付款", "WriteBackOperateEnum_1", "fi-cas-business", new Object[0]);
                break;
            case "renote":
                name = ResManager.loadKDString("退票", "WriteBackOperateEnum_2", "fi-cas-business", new Object[0]);
                break;
            case "reback":
                name = ResManager.loadKDString("退单", "WriteBackOperateEnum_3", "fi-cas-business", new Object[0]);
                break;
            case "refund":
                name = ResManager.loadKDString("退款", "WriteBackOperateEnum_4", "fi-cas-business", new Object[0]);
                break;
            case "receive":
                name = ResManager.loadKDString("收款", "WriteBackOperateEnum_5", "fi-cas-business", new Object[0]);
                break;
            case "cancelreceive":
                name = ResManager.loadKDString("取消收款", "WriteBackOperateEnum_19", "fi-cas-business", new Object[0]);
                break;
            case "save":
                name = ResManager.loadKDString("保存", "WriteBackOperateEnum_6", "fi-cas-business", new Object[0]);
                break;
            case "submit":
                name = ResManager.loadKDString("提交", "WriteBackOperateEnum_7", "fi-cas-business", new Object[0]);
                break;
            case "unsubmit":
                name = ResManager.loadKDString("撤销", "WriteBackOperateEnum_20", "fi-cas-business", new Object[0]);
                break;
            case "delete":
                name = ResManager.loadKDString("删除", "WriteBackOperateEnum_8", "fi-cas-business", new Object[0]);
                break;
            case "cancelPayValidate":
                name = ResManager.loadKDString("取消付款校验", "WriteBackOperateEnum_9", "fi-cas-business", new Object[0]);
                break;
            case "payValidate":
                name = ResManager.loadKDString("付款校验", "WriteBackOperateEnum_10", "fi-cas-business", new Object[0]);
                break;
            case "submitValidate":
                name = ResManager.loadKDString("提交校验", "WriteBackOperateEnum_21", "fi-cas-business", new Object[0]);
                break;
            // The code is unSettleValidate, with a capital S, and no constant is named UNSETTLE.
            // The label describes cancel-receipt validation on a receipt bill.
            case "unSettleValidate":
                name = ResManager.loadKDString("收款单取消收款校验", "WriteBackOperateEnum_11", "fi-cas-business", new Object[0]);
                break;
            case "fail":
                name = ResManager.loadKDString("付款失败", "WriteBackOperateEnum_12", "fi-cas-business", new Object[0]);
                break;
            case "fillbill":
                name = ResManager.loadKDString("填充票据", "WriteBackOperateEnum_13", "fi-cas-business", new Object[0]);
                break;
            case "emptybill":
                name = ResManager.loadKDString("清空票据", "WriteBackOperateEnum_14", "fi-cas-business", new Object[0]);
                break;
            case "fill":
                name = ResManager.loadKDString("填充凭证", "WriteBackOperateEnum_15", "fi-cas-business", new Object[0]);
                break;
            case "empty":
                name = ResManager.loadKDString("清空凭证", "WriteBackOperateEnum_16", "fi-cas-business", new Object[0]);
                break;
            // exchange and cancelexchange have labels here, but exchangeValidate has no case, so
            // EXCHANGEVALIDATE.getName() returns an empty string.
            case "exchange":
                name = ResManager.loadKDString("兑换", "WriteBackOperateEnum_17", "fi-cas-business", new Object[0]);
                break;
            case "cancelexchange":
                name = ResManager.loadKDString("取消兑换", "WriteBackOperateEnum_18", "fi-cas-business", new Object[0]);
                break;
        }
        // Returns the loaded label, or the empty default when no case matched.
        return name;
    }
}
