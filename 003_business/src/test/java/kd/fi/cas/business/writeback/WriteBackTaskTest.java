/*
 * Checks WriteBackTaskHelper against three cas_writebackconfig records with target cas_paybill:
 * pay and cancelPay from cas_payapplybill, and cancelPay from lc_arrival. seed also saves a pay
 * bill and a finished task (result "1") whose lastexecutetime is DateUtils.getLastDay of now and
 * 200. It then redirects System.out so the printed service calls can be read, and restore puts the
 * console back after each test. The test dispatches one realtime task and then a batch of two, and
 * checks both the calls made and the tasks kept.
 */
package kd.fi.cas.business.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.DateUtils;

/** Write-back tasks recorded and dispatched by WriteBackConfigInvoker to the service cas_writebackconfig names. */
public class WriteBackTaskTest {
    /**
     * Collects everything printed during a test, and is reset between the two dispatches.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private DynamicObject payBill;

    @Before
    public void seed() {
        Store.reset();
        config("cas_payapplybill", "pay", "fi.cas.PayApplyWriteBackService.pay");
        config("cas_payapplybill", "cancelPay", "fi.cas.PayApplyWriteBackService.cancelPay");
        config("lc_arrival", "cancelPay", "tmc-lc.lc.ArrivalWriteBackService.writeBack");
        payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        DynamicObject oldTask = BusinessDataServiceHelper.newDynamicObject("cas_writebacktask");
        oldTask.set("result", "1");
        oldTask.set("lastexecutetime", DateUtils.getLastDay(new Date(), 200));
        SaveServiceHelper.save(new DynamicObject[] {payBill, oldTask});
        console = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    /**
     * Saves an enabled configuration with one entry holding the operation, the service and isnew
     * false.
     */
    private static void config(String source, String operation, String service) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cas_writebackconfig");
        config.set("targetentity", "cas_paybill");
        config.set("sourceentity", source);
        config.set("enable", "1");
        DynamicObject entry = config.getDynamicObjectCollection("entry").addNew();
        entry.set("operation", operation);
        entry.set("isnew", false);
        entry.set("service", service);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /**
     * Builds a task for the cas_paybill bill from a source entity; billId must be a Long or the
     * cast throws.
     */
    private static WriteBackTaskInfo info(Object billId, String source) {
        WriteBackTaskInfo info = new WriteBackTaskInfo();
        info.setBillId((Long) billId);
        info.setDataEntity("cas_paybill");
        info.setSourceEntity(source);
        return info;
    }

    @Test
    public void dispatchesTasksToTheConfiguredService() {
        Object id = payBill.getPkValue();
        // A realtime task runs at once, so its service call has been printed by the time this line
        // returns.
        WriteBackTaskHelper.addRealtimeTask(payBill, "cas_payapplybill", WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        String calls = out.toString();
        // the pay apply bill's entry for this operation, with the pay bill's ids
        assertTrue(calls, calls.contains("service call: fi.cas.PayApplyWriteBackService.cancelPay[cas_paybill, [" + id + "], cancelPay, {}]"));
        assertFalse(calls.contains("PayApplyWriteBackService.pay["));
        // the old finished task was cleared; this one is recorded as done
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cas_writebacktask", "billid,result,operation", new QFilter[0]);
        assertEquals(1, tasks.length);
        assertEquals("1", tasks[0].getString("result"));
        assertEquals("cancelPay", tasks[0].getString("operation"));

        // Cleared so that the batch's calls are counted on their own.
        out.reset();
        WriteBackTaskHelper.batchAddRealtimeTaskList(Arrays.asList(info(id, "lc_arrival"), info(id, "ap_finapbill")),
                WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        calls = out.toString();
        // a cloud with "-" goes through invokeService; no configuration, no call
        assertTrue(calls, calls.contains("service call: tmc.lc.lc.ArrivalWriteBackService.writeBack[cas_paybill, [" + id + "], cancelPay, {}]"));
        // Splitting on the marker yields one more piece than there are matches, so this asserts
        // exactly one call.
        assertEquals(1, calls.split("service call").length - 1);
        // Tasks are kept for both batch entries, including the source with no configuration: 1 + 2
        // = 3.
        assertEquals(3, BusinessDataServiceHelper.load("cas_writebacktask", "id", new QFilter[0]).length);
    }
}
