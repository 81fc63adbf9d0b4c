package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * What the payment bill list (cas_paybill) opens and what it does when those forms close.
 */
public class PayBillListPlugnHelper {

    private static final String PAY_BILL = "cas_paybill";
    private static final String CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
    private static final String CALLBACK_SELECTDRAFT = "CALLBACK_SELECTDRAFT";
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";

    private PayBillListPlugnHelper() {
    }

    /**
     * The bills the fund control center hands over: those of its org (0 for any) in the given
     * statuses (comma-separated; empty for any).
     */
    public static QFilter getFcaFilter(String status, Long orgId) {
        QFilter filter = orgId == null || orgId == 0L ? new QFilter("id", "!=", 0L) : new QFilter("org", "=", orgId);
        if (status != null && !status.trim().isEmpty()) {
            filter.and(new QFilter("billstatus", "in", status.trim().split("\\s*,\\s*")));
        }
        return filter;
    }

    /** The bills an app home opens the list on: those of the orgs where the current user may view the bill form in that app. */
    public static QFilter getListFilter(String billFormId, String appId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, billFormId, "47150e89000000ac")) {
            orgIds.add(org.getLong("id"));
        }
        return new QFilter("org", "in", orgIds);
    }

    /** The options of a multi-select parameter as one text, the same for the same options. */
    public static String setParamToString(Set<String> options) {
        return options == null ? "" : String.join(",", new TreeSet<>(options));
    }

    /**
     * Acts on what a form opened from the list returns: the charge-back reason runs chargebackwrite
     * on the bills, the chosen drafts and the confirm-payment values run pay again with them, and
     * the change mode opens the receipt-info change bill (A) or saves the change at once (B, C).
     * A form closed without data does nothing.
     */
    @SuppressWarnings("unchecked")
    public static void closeCallBack(String actionId, IFormView view, Object returnData) {
        if (returnData == null) {
            return;
        }
        OperateOption option = OperateOption.create();
        if (CALLBACK_CHARGEBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            Object billIds = data.get("billid");
            option.setVariableValue("billid", billIds instanceof String ? (String) billIds : JSON.toJSONString(billIds));
            option.setVariableValue("reason", String.valueOf(data.get("reason")));
            option.setVariableValue("entityname", PAY_BILL);
            option.setVariableValue("operateKey", String.valueOf(data.get("operateKey")));
            view.invokeOperation("chargebackwrite", option);
        } else if (CALLBACK_SELECTDRAFT.equals(actionId)) {
            List<Object> draftIds = new ArrayList<>();
            for (Object row : (Collection<Object>) returnData) {
                draftIds.add(row instanceof ListSelectedRow ? ((ListSelectedRow) row).getPrimaryKeyValue() : row);
            }
            if (!draftIds.isEmpty()) {
                option.setVariableValue("draftids", JSON.toJSONString(draftIds));
                view.invokeOperation("pay", option);
            }
        } else if (KEY_DIFFPAY_CALLBACK.equals(actionId)) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) returnData).entrySet()) {
                if (e.getValue() != null) {
                    option.setVariableValue(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            option.setVariableValue("payConfirm", "true");
            view.invokeOperation("pay", option);
        } else if (KEY_CHANGECHG_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            String btnGroup = (String) data.get("btnGroup");
            if ("A".equals(btnGroup)) {
                payInfoChg(PAY_BILL, "recAction", "cas_paychgbill_recchg", (String) data.get("changeCause"), view);
            } else if ("B".equals(btnGroup) || "C".equals(btnGroup)) {
                PayInfoChgHelper.saveChangeChg(view, btnGroup, data);
            }
        }
    }

    /** Opens a new change bill for the bill selected in the list. */
    public static void payInfoChg(String sourceType, String sourceAction, String openFormId, String changeCause, IFormView view) {
        Object sourceId = ((BillList) view.getControl(BillList.KEY)).getSelectedRows().get(0).getPrimaryKeyValue();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(openFormId);
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("changeCause", changeCause);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(showParameter);
    }

    /** Opens the list of the payable settle records. */
    public static void viewSettle(Set<Long> settleIds, IFormView view) {
        showList("ap_settlerecord", settleIds, view);
    }

    /** Opens the list of the drafts. */
    public static void viewDrafBill(Set<Long> draftIds, IFormView view) {
        showList("cdm_draftbillf7", draftIds, view);
    }

    /** Opens the picker of the drafts the bill may pay with (more than one may be chosen). */
    public static void showSelectDraftForm(CloseCallBack closeCallBack, IFormView view, Object payBillPk) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("cdm_payandrecdraft_f7");
        showParameter.setMultiSelect(true);
        showParameter.setCustomParam("paybillid", payBillPk);
        showParameter.getListFilterParameter().setFilter(new QFilter("availableamount", ">", 0));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /** Opens the form that confirms the payment of one bill with its amounts, rates and pay date. */
    public static void showDiffPayForm(CloseCallBack closeCallBack, IFormView view, DynamicObject payBill) {
        FormShowParameter showParameter = modal("cas_paybill_diffpay", closeCallBack);
        showParameter.setCustomParam("billid", payBill.getPkValue());
        showParameter.setCustomParam("isdiffcur", payBill.getBoolean("isdiffcur"));
        showParameter.setCustomParam("dpcurrency", pk(payBill.getDynamicObject("dpcurrency")));
        showParameter.setCustomParam("payamount", payBill.getBigDecimal("actpayamt"));
        showParameter.setCustomParam("dpamt", payBill.getBigDecimal("dpamt"));
        showParameter.setCustomParam("agreedrate", payBill.getBigDecimal("agreedrate"));
        showParameter.setCustomParam("agreedquotation", payBill.getString("agreedquotation"));
        showParameter.setCustomParam("dpexchangerate", payBill.getBigDecimal("dpexchangerate"));
        showParameter.setCustomParam("paydate", payBill.getDate("paydate"));
        view.showForm(showParameter);
    }

    /** Opens the form that takes one payment rate for the foreign-currency bills of a batch. */
    public static void showDiffPayRateForm(CloseCallBack closeCallBack, IFormView view, DynamicObject payBill) {
        FormShowParameter showParameter = modal("cas_paybill_diffpayrate", closeCallBack);
        showParameter.setCustomParam("dpcurrency", pk(payBill.getDynamicObject("dpcurrency")));
        showParameter.setCustomParam("basecurrency", pk(payBill.getDynamicObject("basecurrency")));
        showParameter.setCustomParam("dpexchangerate", payBill.getBigDecimal("dpexchangerate"));
        showParameter.setCustomParam("dppayquotation", payBill.getString("dppayquotation"));
        view.showForm(showParameter);
    }

    /** Opens the form that takes one pay date for the bills of a batch. */
    public static void showDiffPayDateForm(CloseCallBack closeCallBack, IFormView view) {
        view.showForm(modal("cas_paybill_diffpaydate", closeCallBack));
    }

    private static FormShowParameter modal(String formId, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    private static void showList(String billFormId, Set<Long> ids, IFormView view) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(billFormId);
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }

    private static Object pk(DynamicObject object) {
        return object == null ? null : object.getPkValue();
    }
}
