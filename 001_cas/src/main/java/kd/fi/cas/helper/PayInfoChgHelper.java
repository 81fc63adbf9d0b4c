package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Change bills (cas_paychgbill) of payment information, saved straight from a bill list without
 * opening the change form.
 */
public class PayInfoChgHelper {

    private static final String PAY_CHG_BILL = "cas_paychgbill";

    private PayInfoChgHelper() {
    }

    /**
     * Saves a change bill for the bill selected in the list: change mode "B" changes the payment
     * information (chgtype paychg), "C" the bank-link payment status (chgtype bestatuschg). The
     * change cause and chosen entry rows come from the change-mode dialog's data.
     */
    public static void saveChangeChg(IFormView view, String btnGroup, Map<String, Object> data) {
        String sourceType = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        Object sourceId = ((BillList) view.getControl(BillList.KEY)).getSelectedRows().get(0).getPrimaryKeyValue();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        DynamicObject chgBill = BusinessDataServiceHelper.newDynamicObject(PAY_CHG_BILL);
        chgBill.set("sourcebillid", sourceId);
        chgBill.set("sourcetype", sourceType);
        chgBill.set("sourcebillno", source.getString("billno"));
        chgBill.set("org", source.get("org"));
        chgBill.set("chgtype", "B".equals(btnGroup) ? "paychg" : "bestatuschg");
        chgBill.set("changecause", data.get("changeCause"));
        Object entryRows = data.get("selectEntryRows");
        chgBill.set("selectentryrows", entryRows == null ? "" : JSON.toJSONString(entryRows));
        chgBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        chgBill.set("creator", RequestContext.get().getCurrUserId());
        chgBill.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{chgBill});
        view.showSuccessNotification(ResManager.loadKDString("变更单保存成功。", "PayInfoChgHelper_0", "fi-cas-common", new Object[0]));
    }
}
