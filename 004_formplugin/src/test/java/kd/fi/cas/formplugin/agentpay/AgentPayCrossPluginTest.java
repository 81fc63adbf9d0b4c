/*
 * Tests drive AgentPayCrossPlugin through a FormView over the in-memory Store: seed() saves linked
 * reference records, open() saves a bill with two recipient rows in China and opens it, and each
 * test then sets header fields and checks the values, enable or disable records, tips and picker
 * filters that follow. Store.reset() must run before any rec() call so each test starts from only
 * the seeded ids. takeRecords() drains the view's recorded actions, so each assertion sees only
 * what happened since the previous drain.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The agent-pay bill's cross-border supplement run through the stand-in bill view. */
public class AgentPayCrossPluginTest {
    private static final String BILL = "cas_agentpaybill";

    @SuppressWarnings("unchecked")
    private static Object rec(String entity, Object... kv) {
        // Reads kv as alternating name and value: a List value is appended to that multi-valued
        // collection rather than set, so rec("bd_country", "id", 1L, "number", "CN") sets two
        // fields, then the record is saved and its key returned.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof List) {
                o.getDynamicObjectCollection((String) kv[i]).addAll((List<DynamicObject>) kv[i + 1]);
            } else {
                o.set((String) kv[i], kv[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getPkValue();
    }

    private static DynamicObject multi(String entity, long id) {
        // Wraps a loaded record in a row under fbasedataid, the shape the multi-valued currency
        // and bankcategory collections hold, so the referenced id must be seeded earlier in
        // seed().
        DynamicObject row = new DynamicObject();
        row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, entity));
        return row;
    }

    @Before
    public void seed() {
        Store.reset();

        // The ids are picked to relate: institution 41 is in country 2 with category 31, and 42 is
        // in country 1 with no category; cross type 51 is category 31's default and 52 is not;
        // account 71 is multi-currency defaulting to 62, while 72 holds only 61; business type 81
        // allows category 31 and currency 62, 82 allows only 61, and 83 restricts neither.
        rec("bos_org", "id", 100L);
        rec("bd_country", "id", 1L, "number", "CN");
        rec("bd_country", "id", 2L, "number", "US");
        rec("bd_bankcate", "id", 31L);
        rec("bd_finorginfo", "id", 41L, "country", 2L, "bank_cate", 31L);
        rec("bd_finorginfo", "id", 42L, "country", 1L);
        rec("bd_currency", "id", 61L, "enable", true);
        rec("bd_currency", "id", 62L, "enable", true);
        rec("bei_crosstrantype", "id", 51L, "enable", true, "isdefault", true, "bankcate", 31L);
        rec("bei_crosstrantype", "id", 52L, "enable", true, "isdefault", false, "bankcate", 31L);
        rec("bd_accountbanks", "id", 71L, "company", 100L, "acctstatus", "normal", "ismulcurrency", true, "defaultcurrency", 62L,
                "currency", Arrays.asList(multi("bd_currency", 61L), multi("bd_currency", 62L)));
        rec("bd_accountbanks", "id", 72L, "company", 100L, "ismulcurrency", false, "defaultcurrency", 61L);
        rec("bei_transtype", "id", 81L, "enable", true, "bankcategory", Collections.singletonList(multi("bd_bankcate", 31L)),
                "currency", Collections.singletonList(multi("bd_currency", 62L)));
        rec("bei_transtype", "id", 82L, "enable", true, "currency", Collections.singletonList(multi("bd_currency", 61L)));
        rec("bei_transtype", "id", 83L, "enable", true);
    }

    /** A bill in the store with two rows (recipients in China, the first with a business type), opened. */
    private static FormView open(Object... kv) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        for (int i = 0; i < kv.length; i += 2) {
            bill.set((String) kv[i], kv[i + 1]);
        }
        // Set after the kv loop, so both currencies are 62 whatever the caller passes.
        bill.set("currency", 62L);
        bill.set("dpcurrency", 62L);
        bill.getDynamicObjectCollection("entry").addNew().set("reccountry", 1L);
        bill.getDynamicObjectCollection("entry").get(0).set("transtype", 81L);
        bill.getDynamicObjectCollection("entry").addNew().set("reccountry", 1L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        Object id = bill.getPkValue();
        FormView view = new FormView(BILL, new BillShowParameter(), new AgentPayCrossPlugin());
        view.open(id);
        // Drains the records made while opening, so tests only see what their own changes cause.
        view.takeRecords();
        return view;
    }

    private static long id(FormView view, String field) {
        DynamicObject o = (DynamicObject) view.getModel().getValue(field);
        // An empty field reads as 0, which lets a test assert that nothing was filled.
        return o == null ? 0L : o.getLong("id");
    }

    private static Object rowValue(FormView view, String field, int row) {
        return view.getModel().getEntryRowEntity("entry", row).get(field);
    }

    private static ListShowParameter pick(FormView view, String field, String entity) {
        return ((BasedataEdit) view.getControl(field)).select(entity);
    }

    @Test
    public void payerBankFillsPayerCountryAndDefaultCrossType() {
        FormView view = open();
        view.getModel().setValue("payerbank", 41L);
        // Institution 41 is in country 2, which turns cross-border pay on, fills category 31's
        // default type 51, and clears row 0's business type 81.
        assertEquals(2L, id(view, "paycountry"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("iscrosspay"));
        assertEquals(51L, id(view, "crosstrantype"));
        assertNull(rowValue(view, "transtype", 0));
    }

    @Test
    public void anyCountryOutsideChinaMakesTheBillCrossBorder() {
        FormView view = open("paycountry", 2L, "iscrosspay", true);
        // Row 1's recipient in country 2 keeps the bill cross-border after the payer returns to
        // country 1; once every country is 1 the flag drops to false.
        view.getModel().setValue("reccountry", 2L, 1);
        view.getModel().setValue("paycountry", 1L);
        assertEquals(Boolean.TRUE, view.getModel().getValue("iscrosspay"));
        view.getModel().setValue("reccountry", 1L, 1);
        assertEquals(Boolean.FALSE, view.getModel().getValue("iscrosspay"));
        assertTrue(view.takeRecords().contains("enable [iscrosspay]"));
    }

    @Test
    public void currencyChangeClearsEntryBusinessTypes() {
        FormView view = open();
        // Changing the pay currency from 62 to 61 clears business type 81 on row 0.
        view.getModel().setValue("dpcurrency", 61L);
        assertNull(rowValue(view, "transtype", 0));
    }

    @Test
    public void tickingCrossPayTakesTheBankCategoryDefault() {
        FormView view = open("payerbank", 41L);
        view.getModel().setValue("iscrosspay", true);
        assertEquals(51L, id(view, "crosstrantype"));
        // Institution 42 has no bank category, so ticking cross-border pay leaves the type empty.
        FormView noCategory = open("payerbank", 42L);
        noCategory.getModel().setValue("iscrosspay", true);
        assertEquals(0L, id(noCategory, "crosstrantype"));
    }

    @Test
    public void feeAccountFillsFeeCurrencyEditableOnlyForMultiCurrency() {
        FormView view = open();
        // Account 71 is multi-currency, so its default 62 is filled and left editable;
        // single-currency 72 fills 61 and locks the field.
        view.getModel().setValue("feeactbank", 71L);
        assertEquals(62L, id(view, "feecurrency"));
        assertTrue(view.takeRecords().contains("enable [feecurrency]"));
        view.getModel().setValue("feeactbank", 72L);
        assertEquals(61L, id(view, "feecurrency"));
        assertTrue(view.takeRecords().contains("disable [feecurrency]"));
    }

    @Test
    public void pickersNeedTheirFieldsAndFilterByThem() {
        FormView view = open();
        // Without an org the account picker is refused, and without a payer bank the business type
        // picker is refused; each refusal adds one tip, in call order.
        assertNull(pick(view, "feeactbank", "bd_accountbanks"));
        assertNull(pick(view, "transtype", "bei_transtype"));
        assertEquals(Arrays.asList("tip: 请先选择付款人", "tip: 请选择银行账户"), view.takeRecords());
        view.getModel().setValue("org", 100L);
        assertTrue(pick(view, "feeactbank", "bd_accountbanks").toString().contains("(company = 100"));
        view.getModel().setValue("payerbank", 41L);
        assertTrue(pick(view, "crosstrantype", "bei_crosstrantype").toString().contains("(bankcate = 31)"));
        // the payer bank's category and the pay currency (62) match 81; 83 names neither; 82 only another currency
        String transtypes = pick(view, "transtype", "bei_transtype").toString();
        assertTrue(transtypes, transtypes.contains("(id in [81, 83])"));
        // Institution 42 has no bank category, so the business type picker is refused with a tip.
        view.getModel().setValue("payerbank", 42L);
        assertNull(pick(view, "transtype", "bei_transtype"));
        assertTrue(view.takeRecords().contains("tip: 付款银行对应的银行类别为空,请选择正确的银行账户"));
    }
}
