package kd.fi.cas.payment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Which pay bills join payment scheduling: those entered by hand or from a business bill, not
 * those whose source was already scheduled or that mirror a bank or transfer record.
 */
public class PaymentPayScheduleSource {

    private static final PaymentPayScheduleSource INSTANCE = new PaymentPayScheduleSource();

    private final Set<String> notScheduledSources = new HashSet<>(Arrays.asList("cas_payapplybill", "psd_schedulebill",
            "cas_recbill", "fca_transupbill", "fca_transdownbill", "bei_transdetail", "bei_transdetail_cas", "bei_intelpay"));

    private PaymentPayScheduleSource() {
    }

    public static PaymentPayScheduleSource getInstance() {
        return INSTANCE;
    }

    public boolean isAddScheduleSource(DynamicObject payBill) {
        return !notScheduledSources.contains(payBill.getString("sourcebilltype"));
    }
}
