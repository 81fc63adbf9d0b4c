/*
 * Holds the string keys of the bank paying bill's fields, added to those declared in
 * TmcBillDataProp. Each value is its constant name in lowercase, with any HEAD_ prefix dropped.
 */
package kd.fi.cas.business.ebservice;

public class BankPayingBillProp extends TmcBillDataProp{

    /**
     * Values such as "bizdate" are matched exactly, so changing a value changes the key for every
     * reader of that constant, while renaming the constant does not.
     */
    public static final String HEAD_BIZDATE = "bizdate";
    public static final String HEAD_SRCBILLTYPE = "srcbilltype";
    public static final String HEAD_SRCBILLNO = "srcbillno";
    public static final String HEAD_APPLYORG = "applyorg";
    public static final String HEAD_CURRENCY = "currency";
    public static final String HEAD_USAGE = "usage";
    public static final String HEAD_ISBITBACK = "isbitback";
    public static final String HEAD_SOURCEBILLID = "sourcebillid";
    public static final String HEAD_ACCOUNTBANK = "accountbank";
    public static final String HEAD_BANK = "bank";
    public static final String HEAD_EXPECTDEALTIME = "expectdealtime";
    public static final String HEAD_BANKINTERFACE = "bankinterface";
    public static final String HEAD_DESCRIPTION = "description";
    public static final String HEAD_PAYEENAME = "payeename";
    public static final String HEAD_PAYEEACCT = "payeeacct";
    public static final String HEAD_PAYEEBANK = "payeebank";
    public static final String HEAD_RECBANKNUMBER = "recbanknumber";
    public static final String HEAD_RECCOUNTRY = "reccountry";
    public static final String HEAD_RECPROVINCE = "recprovince";
    public static final String HEAD_RECCITY = "reccity";
    public static final String HEAD_PAYBILLAUDITOR = "paybillauditor";
    public static final String HEAD_PAYBILLCREATOR = "paybillcreator";

    /**
     * This group carries no HEAD_ prefix, but its values follow the same lowercase rule, for
     * example INCOMERADDS is "incomeradds".
     */
    public static final String INCOMERADDS ="incomeradds";
    public static final String RECBANKADDS ="recbankadds";
    public static final String RECADDRESS ="recaddress";
    public static final String PAYERADDRESS ="payeraddress";
    public static final String INCOMESWIFTCODE ="incomeswiftcode";
    public static final String INCOMEBANKCODE ="incomebankcode";
    public static final String ISTRANSPAY ="istranspay";
    public static final String USECN ="usecn";
    public static final String EXCONTRACT ="excontract";
    public static final String PAYERFEEACCNO ="payerfeeaccno";
    public static final String PAYMENTMETHOD ="paymentmethod";
    public static final String SERVICELEVEL ="servicelevel";
    public static final String TRANSREMARKS ="transremarks";
    public static final String PROXYACCNO ="proxyaccno";
    public static final String PROXYACCNAME ="proxyaccname";
    public static final String PROXYBANKCOUNTRY ="proxybankcountry";
    public static final String PROXYBANKAREA ="proxybankarea";
    public static final String PROXYSWIFTCODE ="proxyswiftcode";
    public static final String PROXYBANKNAME ="proxybankname";
    public static final String PROXYBANKADDS ="proxybankadds";
    public static final String DELIVERYMETHOD ="deliverymethod";
    public static final String CHEQUETYPE ="chequetype";
    public static final String CHEQUEUSAGE ="chequeusage";
    public static final String PAYERFEETYPE ="payerfeetype";
    public static final String PAYERFEECURRENCY ="payerfeecurrency";
    public static final String TOLEXCHANGERATE ="tolexchangerate";
    public static final String SETTLEMENTMETHOD ="settlementmethod";
    public static final String MOBILE ="mobile";
    public static final String APPLYNAME ="applyname";
    public static final String APPLYPHONE ="applyphone";
    /**
     * The prefix is not consistent within this block, because HEAD_ISPRIVATEPAY has one and
     * BANKPAYSTATE does not. The value alone determines the key.
     */
    public static final String HEAD_ISPRIVATEPAY = "isprivatepay";//是否私账户付款
    public static final String BANKPAYSTATE = "bankpaystate";//银行处理状态
    public static final String RECEMAIL = "recemail";//收款人邮箱
    public static final String HEAD_NETBANKACCT = "netbankacct";//网银专户
    public static final String HEAD_PAYMENTFPS = "paymentfps";// 付款渠道
    public static final String HEAD_PAYMENTAREACODE = "paymentareacode";//付款地区码
    public static final String HEAD_INFORMRECEMAIL = "informrecemail"; //通报收款人邮箱地址
    public static final String HEAD_INFORPAYMENT = "inforpayment";//通知付款人

    /**
     * These four keys follow the same pattern and are declared last with no HEAD_ prefix.
     */
    public static final String ISLINKPAY = "islinkpay";//联动账号标识
    public static final String PARENTACCTBANK = "parentacctbank";//母类账号
    public static final String CHILDACCTBANK = "childacctbank";//子类账号
    public static final String ISURGENT = "isurgent";//是否紧急支付

}
