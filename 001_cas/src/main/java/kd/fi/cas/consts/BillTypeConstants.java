package kd.fi.cas.consts;

/**
 * Ids of the preset payment-bill types (bos_billtype records of cas_paybill) that open their own
 * forms: cash deposit or withdrawal, same-name transfer and cross-entity allocation.
 */
public class BillTypeConstants {

    private BillTypeConstants() {
    }

    /** 现金存取 */
    public static final Long PAYBILL_CASH = 900001L;
    /** 同名转账 */
    public static final Long PAYBILL_SYN = 900002L;
    /** 跨主体调拨 */
    public static final Long PAYBILL_SPAN = 900003L;
}
