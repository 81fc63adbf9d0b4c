package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Virtual bank accounts (accounts kept for bookkeeping only, with no bank behind them) and
 * virtual bank categories.
 */
public class VisibleVirtualAcctHelper {

    private VisibleVirtualAcctHelper() {
    }

    /** Selects the virtual accounts among bd_accountbanks. */
    public static QFilter virtualAcctQf() {
        return new QFilter("isvirtual", "=", "1");
    }

    /** Selects the real (not virtual) accounts among bd_accountbanks. */
    public static QFilter virtualAcctQfNew() {
        return new QFilter("isvirtual", "=", "0");
    }

    /** Selects the bill rows whose bank account is not virtual. */
    public static QFilter notVirtualAcctToBillQf() {
        return new QFilter("accountbank.isvirtual", "=", "0");
    }

    /** Whether the bank category (bd_bankcate) is a virtual one. */
    public static Boolean checkVirtualAcct(Long bankCateId) {
        if (bankCateId == null || bankCateId == 0L) {
            return Boolean.FALSE;
        }
        DynamicObject bankCate = BusinessDataServiceHelper.loadSingleFromCache(bankCateId, "bd_bankcate", "isvirtual");
        return bankCate != null && bankCate.getBoolean("isvirtual");
    }
}
