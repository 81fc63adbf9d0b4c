/*
 * Checks counterparty matching for a pay bill made from bank transaction detail TD-1, whose
 * counterparty name 甲供应商 belongs to two suppliers with different bank accounts. seed saves the
 * org, both suppliers (used by that org, enabled and in status C) and the detail with counterparty
 * account 6222002. ValidAndSetMatchInfoHelper is expected to pick the supplier by that account and
 * set it as payee. ValidMatchInfoHelper only checks that a record of the name exists, and throws
 * when none does.
 */
package kd.fi.cas.business.opservice.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Counterparty of a bill made from a bank transaction detail, found by the detail's counterparty name. */
public class MatchInfoHelperTest {

    @Before
    public void seed() {
        Store.reset();
        DynamicObject org = record("bos_org", "name", "总部");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject a = supplier("6222001", org);
        DynamicObject b = supplier("6222002", org);
        DynamicObject detail = record("bei_transdetail_cas", "billno", "TD-1");
        detail.set("oppunit", "甲供应商");
        detail.set("oppbanknumber", "6222002");
        detail.set("company", org);
        SaveServiceHelper.save(new DynamicObject[]{a, b, detail});
    }

    private static DynamicObject record(String entity, String key, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        return o;
    }

    /**
     * Every supplier gets the same name and differs only by the account in its entry_bank row.
     */
    private static DynamicObject supplier(String account, DynamicObject useOrg) {
        DynamicObject s = record("bd_supplier", "name", "甲供应商");
        s.getDynamicObjectCollection("useorg").addNew().set("fbasedataid", useOrg);
        s.set("enable", "1");
        s.set("status", "C");
        s.getDynamicObjectCollection("entry_bank").addNew().set("bankaccount", account);
        return s;
    }

    /**
     * Loads the only saved detail and builds an unsaved pay bill that points at it through
     * sourcebillid.
     */
    private static DynamicObject payBill() {
        DynamicObject detail = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", null)[0];
        return record("cas_paybill", "sourcebillid", detail.getPkValue());
    }

    @Test
    public void twoSuppliersOfTheNameAreToldApartByTheDetailsBankAccount() {
        DynamicObject payBill = payBill();
        ValidAndSetMatchInfoHelper.validAndSetMatchInfo(payBill, "bd_supplier", "pay");
        // Index 1 is the supplier created second, which holds 6222002, the account on the detail.
        DynamicObject second = BusinessDataServiceHelper.load("bd_supplier", "id", null)[1];
        assertEquals(second.getPkValue(), payBill.get("payee"));
    }

    /**
     * A supplier of that name exists, so the first check passes; no customer of that name exists,
     * so the second check throws with a message naming TD-1 and the name.
     */
    @Test
    public void existenceCheckRejectsANameWithoutRecord() {
        DynamicObject payBill = payBill();
        ValidMatchInfoHelper.validMatchInfo(payBill, "bd_supplier", "pay");
        try {
            ValidMatchInfoHelper.validMatchInfo(payBill, "bd_customer", "rec");
            fail("no customer of that name");
        } catch (KDBizException e) {
            assertEquals("交易明细（编号：TD-1）入账失败，“甲供应商”客户基础数据不存在。", e.getMessage());
        }
        // Neither check sets payee, so it stays at 0.
        assertEquals(0L, payBill.getLong("payee"));
    }
}
