package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * Fills the derived properties of a foreign-exchange bill when constructed: for the buying,
 * selling and commission sides the amount not yet matched with bank details (the side's amount
 * less its matched amount) and the match status text.
 */
public class BillPropertyValueHandle {

    private final DynamicObject bill;

    public BillPropertyValueHandle(DynamicObject bill) {
        this.bill = bill;
        fillMatch("buyingamount", "buymatchamount", "buyunmatchamount", "buymatchflagmsg");
        fillMatch("sellingamount", "sellmatchamount", "sellunmatchamount", "sellmatchflagmsg");
        fillMatch("commissionamount", "feematchamount", "feeunmatchamount", "feematchflagmsg");
    }

    private void fillMatch(String amountKey, String matchKey, String unmatchKey, String flagKey) {
        BigDecimal amount = bill.getBigDecimal(amountKey);
        BigDecimal matched = bill.getBigDecimal(matchKey);
        BigDecimal unmatched = amount.subtract(matched);
        bill.set(unmatchKey, unmatched);
        AutoMatchFlagEnum flag;
        if (matched.compareTo(BigDecimal.ZERO) == 0) {
            flag = AutoMatchFlagEnum.NONE;
        } else if (unmatched.compareTo(BigDecimal.ZERO) == 0) {
            flag = AutoMatchFlagEnum.ALL;
        } else {
            flag = AutoMatchFlagEnum.SOME;
        }
        bill.set(flagKey, flag.getName());
    }
}
