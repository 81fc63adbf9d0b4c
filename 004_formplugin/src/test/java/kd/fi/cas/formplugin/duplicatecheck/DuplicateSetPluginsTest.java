/*
 * Tests run DuplicateSetEditPlugin on a rule FormView and DuplicateSetListPlugin on a ListView
 * over the in-memory Store. fillRule() sets each combo after its parent because every choice list
 * is rebuilt from the parent's value. Saving numbers the rule and gives it a version, counting up
 * for rules with the same source and target fields. A stored rule counts as used when a pay bill's
 * header or entry row carries a duplicatesetnumber built from its fields and version, and the list
 * then refuses to modify, delete or open it.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The duplicate-check rule form and list run through the stand-in view. */
public class DuplicateSetPluginsTest {
    private static final String RULE = "cas_duplicateset";
    /**
     * The order matches the values array in storeRule, index by index, so both lists change
     * together.
     */
    private static final String[] COMBOS = {"sbilltype", "spushentity", "stotalfield", "spushfield", "tbilltype",
            "tpusedentity", "tpusedfield", "tsentryidfield", "tsidpos", "tsidfield", "tstypepos", "tstypefield"};

    @Before
    public void seed() {
        Store.reset();
    }

    private static String choices(FormView view, String field) {
        // Each combo item prints as key=caption, so the joined list reads like
        // "head=代发单,entry=代发明细".
        return ((ComboEdit) view.getControl(field)).getComboItems().stream().map(Object::toString).collect(Collectors.joining(","));
    }

    /** Fills a new rule form the way a user does; each choice list follows its parent. */
    private static FormView fillRule() {
        FormView view = new FormView(RULE, new BillShowParameter(), new DuplicateSetEditPlugin());
        view.open(null);
        // The order matters: a bill type must be set before its entity, and the entity before its
        // field, or the child has no choices to take the value from.
        view.getModel().setValue("sbilltype", "cas_agentpaybill");
        view.getModel().setValue("spushentity", "head");
        view.getModel().setValue("tbilltype", "cas_paybill");
        view.getModel().setValue("tpusedentity", "entry");
        view.getModel().setValue("tsidpos", "head");
        view.getModel().setValue("tstypepos", "head");
        for (String[] v : new String[][]{{"spushfield", "totalamount"}, {"tpusedfield", "actpayamt"},
                {"tsidfield", "sourcebillid"}, {"tstypefield", "sourcebilltype"}}) {
            view.getModel().setValue(v[0], v[1]);
        }
        return view;
    }

    @Test
    public void ruleFormCascadesChoicesAndSavesWithVersion() {
        FormView view = fillRule();
        assertEquals("head=代发单,entry=代发明细", choices(view, "spushentity"));
        // These are the fields of the head entity chosen for spushentity; the entry's fields are
        // not offered.
        assertEquals("dpamt=dpamt,payamount=payamount,totalamount=总金额", choices(view, "spushfield"));
        // the used entry is the entry: its amount field, and its source-entry id field
        assertEquals("e_actamt=明细实付金额", choices(view, "tpusedfield"));
        assertEquals("e_sourcebillentryid=明细源单分录ID", choices(view, "tsentryidfield"));
        assertEquals("head=付款单,entry=付款明细", choices(view, "tsidpos"));
        assertEquals("head=付款单", choices(view, "tstypepos"));
        assertEquals("sourcebillid=源单ID", choices(view, "tsidfield"));
        assertEquals("sourcebilltype=源单类型", choices(view, "tstypefield"));
        view.takeRecords();

        view.invokeOperation("save");
        // Save records verid before billno; subList(0, 2) ignores any later records.
        assertEquals(Arrays.asList("value verid = 1", "value billno = " + view.getModel().getValue("billno")),
                view.takeRecords().subList(0, 2));
        DynamicObject saved = Store.get().loadById(RULE, view.getModel().getDataEntity().getPkValue());
        assertEquals(1, saved.getInt("verid"));
        assertTrue(saved.getString("billno").startsWith("BillNo_"));

        // a second rule with the same source and target fields is the next version; resaving keeps the version
        FormView second = fillRule();
        second.invokeOperation("save");
        assertEquals(2, second.getModel().getValue("verid"));
        second.invokeOperation("save");
        assertEquals(2, second.getModel().getValue("verid"));
    }

    @Test
    public void ruleFormRefusesMissingFieldsAndOtherOperations() {
        FormView view = new FormView(RULE, new BillShowParameter(), new DuplicateSetEditPlugin());
        view.open(null);
        view.getModel().setValue("sbilltype", "cas_agentpaybill");
        view.takeRecords();
        view.invokeOperation("save");
        // With only the bill type set, save is refused with an error and cancelled, any other
        // operation such as close is cancelled too, and nothing reaches the store.
        assertEquals(Arrays.asList("error: 必录项没有录，不能保存。", "operation save cancelled"), view.takeRecords());
        view.invokeOperation("close");
        assertEquals(Collections.singletonList("operation close cancelled"), view.takeRecords());
        assertTrue(Store.get().records(RULE).isEmpty());
    }

    private static Object storeRule(String usedEntity, String usedField) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(RULE);
        String[] values = {"cas_agentpaybill", "head", "totalamount", "totalamount", "cas_paybill", usedEntity,
                usedField, "", "head", "sourcebillid", "head", "sourcebilltype"};
        for (int i = 0; i < values.length; i++) {
            rule.set(COMBOS[i], values[i]);
        }
        rule.set("verid", 1);
        rule.set("billno", "BillNo_" + usedField);
        // Returns the saved key, which the list tests use to select and click rows.
        return SaveServiceHelper.save(new DynamicObject[]{rule})[0];
    }

    @Test
    public void ruleListShowsCaptionsAndRefusesChangesToUsedRule() {
        Object used = storeRule("head", "actpayamt");
        // No bill names the entry field e_sourcebillentryid, so this rule stays unused and
        // deletable.
        Object unused = storeRule("entry", "e_sourcebillentryid");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("actpayamt", new BigDecimal("600"));
        // The number is sbilltype|spushentity|spushfield|tbilltype|tpusedentity|tpusedfield#verid
        // of the first stored rule, which marks that rule as used.
        bill.set("duplicatesetnumber", "cas_agentpaybill|head|totalamount|cas_paybill|head|actpayamt#1");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        ListView list = new ListView(RULE, new ListShowParameter(), new DuplicateSetListPlugin());
        // The list opens with the used rule selected; both stored rules show as rows, with
        // captions in place of keys.
        list.open(Collections.singletonList(used));
        List<String> rows = list.takeRecords();
        assertEquals("rows 2", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).contains("spushentity=代发单, spushfield=总金额")
                && rows.get(1).contains("tpusedfield=实付金额") && rows.get(1).contains("tsidfield=源单ID"));

        // Modify and delete of the selected used rule both throw the same business exception.
        for (String op : new String[]{"modify", "delete"}) {
            try {
                list.invokeOperation(op);
                fail(op + " of a used rule ran");
            } catch (KDBizException e) {
                assertEquals("当前记录已经被下推过，不能修改或者删除。", e.getMessage());
            }
        }
        try {
            list.clickLink("billno", used);
            fail("the used rule opened");
        } catch (KDBizException e) {
            assertEquals("当前记录已经被下推过，不能修改或者删除。", e.getMessage());
        }
        // With two rows selected, delete is refused for the count alone, before any row is checked
        // for use.
        list.select(Arrays.asList(used, unused));
        try {
            list.invokeOperation("delete");
            fail("two rows deleted at once");
        } catch (KDBizException e) {
            assertEquals("每次只能处理一条数据。", e.getMessage());
        }
        // Deleting the single unused row succeeds, and the used rule stays in the store.
        list.select(Collections.singletonList(unused));
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertTrue(Store.get().has(RULE, used));
        assertFalse(Store.get().has(RULE, unused));
    }

    @Test
    public void ruleListChecksTheClickedRowAndEntryReferences() {
        Object used = storeRule("head", "actpayamt");
        Object entryUsed = storeRule("entry", "e_actamt");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("duplicatesetnumber", "cas_agentpaybill|head|totalamount|cas_paybill|head|actpayamt#1");
        // The reference sits on an entry row, not the header, and it still marks the entry-based
        // rule as used.
        bill.getDynamicObjectCollection("entry").addNew()
                .set("duplicatesetnumber", "cas_agentpaybill|head|totalamount|cas_paybill|entry|e_actamt#1");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        ListView list = new ListView(RULE, new ListShowParameter(), new DuplicateSetListPlugin());
        // Nothing is selected, so a refused click can only come from checking the clicked row
        // itself.
        list.open(Collections.emptyList());
        // the clicked row is checked, whatever is selected (here nothing), and so are the entry rows' references
        for (Object clicked : new Object[]{used, entryUsed}) {
            try {
                list.clickLink("billno", clicked);
                fail("a used rule opened");
            } catch (KDBizException e) {
                assertEquals("当前记录已经被下推过，不能修改或者删除。", e.getMessage());
            }
        }
        list.select(Collections.singletonList(entryUsed));
        try {
            list.invokeOperation("delete");
            fail("a rule used by entry rows was deleted");
        } catch (KDBizException e) {
            // Only the outcome is checked here: the rule referenced from entry rows survives the
            // failed delete.
            assertTrue(Store.get().has(RULE, entryUsed));
        }
    }
}
