/*
 * Drives the agent-pay bill list (cas_agentpaybill) by reacting to toolbar clicks and operations
 * on the "billlistap" list control. Clicks and beforeDoOperation check how many rows are selected
 * and prepare data: they strip empty-amount entries before submit and mark repays in an app cache.
 * They then invoke platform operations. afterDoOperation shows result messages and chains
 * follow-up steps such as beforesubmit to submit, chargeback to its dialog, and the payment and
 * receipt change flows. Dialog results come back through confirmCallBack, closedCallBack and
 * signCallback, which re-invoke operations with OperateOption variables. The page cache key
 * "itemclickkey" is written on the fee/salary click and read in beforeShowBill.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.business.opservice.impl.AgentPayPayImpl;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代发单列表插件
 **/
public class AgentPayBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {
    private static final Log logger = LogFactory.getLog(AgentPayBillList.class);

    /**
     * Callback ids pair each dialog this class opens with the branch in closedCallBack or
     * changeChg that handles its result; changing one side without the other silently drops the
     * result.
     */
    private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
    /**
     * Serves two roles: the confirm-box callback id for voiding, and the OperateOption variable
     * name that beforeDoOperation looks for to let the second "invalid" run through.
     */
    private static final String KEY_CANCELLATION = "cancellation";
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
    private static final String KEY_CHOOSEENTRY_CALLBACK = "KEY_CHOOSEENTRY_CALLBACK";

    /**
     * When the list is opened with the isTrack custom param set, the org, status and business-date
     * common filters start empty instead of their defaults, so those filters do not narrow the
     * list.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (isTrack()) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                } else if ("billstatus".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValues(new Object[]{""});
                } else if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    /**
     * 自定义按钮功能实现
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // "fee" and "salary" both start the same "new" operation; the clicked key is kept in the
        // page cache because beforeShowBill reads it back and passes it to the new bill as its
        // "billtype" custom param.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("fee".equals(itemKey) || "salary".equals(itemKey)) {
            getPageCache().put("itemclickkey", itemKey);
            getView().invokeOperation("new");
        } else if ("tblbeforesubmit".equalsIgnoreCase(itemKey)) {
            beforeSubmit();
        } else if ("tblcanclepay".equalsIgnoreCase(itemKey)) {
            cancelPay();
        }
    }

    /**
     * 取消付款
     */
    private void cancelPay() {
        // 获得当前单据界面对象
        BillList billList = (BillList) getView().getControl("billlistap");
        // 得到选中的行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // An empty selection stops here with a tip, so the load below always has at least one id
        // to filter on.
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // Primary keys are cast to Long, so this assumes the list's key type is Long.
        List<Long> paymentBillPks = new LinkedList<Long>();
        for (ListSelectedRow selectedRow : selectedRows) {
            paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
        }
        QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
        //支持多选
        DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_agentpaybill",
                "id,billno,isvoucher,billstatus", new QFilter[]{payPidFilter});
        List<DynamicObject> bills = new LinkedList<DynamicObject>();
        for (DynamicObject payobj : payobjs) {
            bills.add(payobj);
        }
        // sb collects one "(billno) ..." line per bill that already has a voucher, each ending in
        // \r\n, and flag counts them. For example, selecting bills A (voucher) and B (no voucher)
        // gives flag = 1 and one line for A.
        StringBuffer sb = new StringBuffer();
        int flag = 0;
        for (DynamicObject obj : bills) {
            if (obj.getBoolean("isvoucher")) {
                flag++;
                String billno = obj.getString("billno");
                sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "PaymentBillList_17", "fi-cas-formplugin",
                        new Object[0]), billno));
            }
        }
        // With exactly one bill that has a voucher, its line goes straight into the question; the
        // last two characters are dropped so the line break does not end the sentence. With two or
        // more, the title shows the count and the lines go in the detail. With none, cancel-pay
        // runs without asking.
        if (flag == 1) {
            this.getView().showConfirm(
                    new StringBuilder(sb.substring(0, sb.length() - 2)).append(ResManager
                            .loadKDString(",是否继续取消付款？", "PaymentBillList_18", "fi-cas-formplugin", new Object[0]))
                            .toString(),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else if (flag > 0) {
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "PaymentBillList_19",
                            "fi-cas-formplugin", new Object[0]), flag),
                    sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else {
            // Bills without vouchers go straight to the operation; in the confirm branches above,
            // confirmCallBack runs this same "cancelpay" when the user answers Yes.
            getView().invokeOperation("cancelpay");
        }

    }

    /**
     * 提交前检查是否选择了数据，再执行提交前操作
     */
    private void beforeSubmit() {
        // Only guards against an empty selection; the actual checks run in the "beforesubmit"
        // operation, and afterDoOperation then chains "submit" when that operation reports
        // successful ids.
        BillList billList = ((BillList) this.getControl("billlistap"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据!", "AgentPayBillList_1", "fi-cas-formplugin", new Object[0]));
        } else {
            this.getView().invokeOperation("beforesubmit");
        }
    }

    /**
     * 操作前校验选择范围并做预处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Branches on the operation key. chargeback, invalid, repay and receipt may cancel the
        // operation through args.cancel. submit is a separate if, so its cleanup runs
        // independently of the branches above it.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        boolean result;
        // Only more than one row is refused; with zero rows the operation is not cancelled here.
        if ("chargeback".equals(key)) {
            BillList list = (BillList) getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("退单仅支持对单张单据处理，请修改选择范围。",
                                "AgentPayBillList_5", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }
        } else if ("invalid".equals(key)) {
            // The first "invalid" run carries no cancellation variable, so it is always cancelled
            // here and a tip or a confirm box is shown instead. On confirmation, confirmCallBack
            // re-invokes "invalid" with the variable set, tryGetVariableValue then returns true,
            // and the operation proceeds.
            result = op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject<Object>());
            if (!result) {
                BillList list = (BillList) getView().getControl("billlistap");
                Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
                args.cancel = true;
                if (selectedRowPks.length > 1) {
                    getView().showTipNotification(
                            ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。",
                                    "AgentPayBillList_6", "fi-cas-formplugin", new Object[0]));
                } else {
                    getView().showConfirm(ResManager.loadKDString("作废选中记录后,将无法恢复,确认要作废该记录吗？",
                            "AgentPayBillList_7", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(KEY_CANCELLATION, this));
                }
            }
        } else if ("repay".equals(key)) {
            BillList list = (BillList) getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。",
                        "AgentPayBillList_15", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
                // Returning skips the submit and receipt checks below, which do not apply to repay
                // anyway.
                return;
            }
            //来源为报销单时在缓存中标记失败重付
            DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(
                    selectedRowPks[0], "cas_agentpaybill");
            // Only bills whose source is a daily reimbursement bill get the marker. The key uses
            // the first entry's sourcebillid, so sourcebillid 1001 gives the key
            // "cas_agentpaybill_repay_1001" with value "true" in the "fi.cas.app.cache" app cache.
            if ("er_dailyreimbursebill".equals(agentBill.getString("sourcebilltype"))) {
                DynamicObjectCollection entry = agentBill
                        .getDynamicObjectCollection("entry");
                if (CasHelper.isNotEmpty(entry) && entry.size() > 0) {
                    DynamicObject object = entry.get(0);
                    String repayId = String.format("cas_agentpaybill_repay_%s",
                            object.getString("sourcebillid"));
                    IAppCache appCache = AppCache.get("fi.cas.app.cache");
                    appCache.put(repayId, "true");
                }
            }
        }
        // Before submit, entries that have no amount are deleted from the selected bills, and only
        // the bills that actually lost an entry are saved back.
        if ("submit".equals(key)) {
            BillList list = (BillList) getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            //判断是否为空
            if (selectedRowPks != null && selectedRowPks.length > 0) {
                //删除金额为空的分录并保存
                DynamicObject[] agentBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
                List<DynamicObject> updateBills = new ArrayList<>(agentBills.length);
                for (DynamicObject agentBill : agentBills) {
                    boolean isRemove = false;
                    //金额是否加密
                    boolean isEncryption = agentBill.getBoolean("isencryption");
                    // For encrypted bills only the decoded e_encryptamount decides. An entry whose
                    // decoded amount is empty is removed, whatever e_amount holds.
                    if (isEncryption) {
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject object = iterator.next();

                            if(CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))) {
                                // Removing through the iterator keeps the loop valid while the
                                // entry collection shrinks; removing through the collection during
                                // a for-each would break the iteration.
                                iterator.remove();
                                isRemove = true;
                            }
                        }
                    }else {
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()){
                            DynamicObject object = iterator.next();
                            // For plain bills an entry is removed only when both e_amount and the
                            // decoded encrypted amount are empty, so an entry with a value in
                            // either one is kept.
                            if (CasHelper.isEmpty(object.get("e_amount"))&&CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))) {
                                    iterator.remove();
                                    isRemove = true;
                            }
                        }
                    }
                    if (isRemove) {
                        updateBills.add(agentBill);
                    }
                }

                // Skips the save call entirely when no bill changed, so untouched bills are not
                // rewritten.
                if (updateBills.size() > 0) {
                    SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
                }

            }
        }
        if ("receipt".equalsIgnoreCase(key)) {
            BillList billList = ((BillList) this.getControl("billlistap"));
            Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
            // 选中为1
            if (selectedRowPks.length != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查回单操作！",
                        "AgentPayBillList_0", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }
        }
    }

    /**
     * 功能描述: <br> 打开选择分录模态框
     */
    private void openChooseEntryModel(String billFormId) {
        // Opens the entry-picker modal for the first selected bill. Its result returns under
        // KEY_CHOOSEENTRY_CALLBACK, and changeChg then opens the change-mode selection with the
        // chosen entries.
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long chooseBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // 设置页面宽高
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("billFormId", billFormId);
        showParameter.setCustomParam("chooseBillId", chooseBillId);
        showParameter.setFormId("cas_chooseagententry");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHOOSEENTRY_CALLBACK));
        getView().showForm(showParameter);
    }

    /**
     * 功能描述: <br> 是否可以支付信息变更
     */
    private boolean payInfoChgvaild(String billType, String chgtype) {
        // Returns true only if four checks pass: exactly one row is selected, it still exists, its
        // status suits the change type, and no unconfirmed change bill of that type is already
        // open for it. Every failure shows a tip and returns false.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择单条数据进行支付信息变更！", "PaymentBillList_10", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection query = QueryServiceHelper.query(billType, "id,billstatus",
                new QFilter[]{new QFilter("id", "=", selectedIds[0])});
        // The query re-reads the bill from the database. If the selected row no longer matches
        // exactly one record, the list is refreshed so the user sees current data.
        if (query.size() != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择单条数据进行支付信息变更！", "PaymentBillList_10", "fi-cas-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return false;
        }
        DynamicObject agtbillDO = query.get(0);
        //需要加上失败重付生成的单据
        Object newStatus = agtbillDO.getString("billstatus");
        List<String> statusList = Arrays.asList(BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue());
        //付款信息变更
        if ("paychg".equals(chgtype) && !BillStatusEnum.AUDIT.getValue().equals(newStatus) && !isARepayAgt(agtbillDO)) {
            getView().showTipNotification(ResManager.loadKDString(
                    "已审核状态或者失败重付生成暂存的单据才能进行付款信息变更。",
                    "AgentPayBillList_22", "fi-cas-formplugin", new Object[0]));
            return false;
        } else if ("recchg".equals(chgtype) && (!statusList.contains(newStatus) && !isARepayAgt(agtbillDO))) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂存、已提交、已审核状态或者失败重付生成暂存的单据才能进行收款信息变更。",
                            "AgentPayBillList_23", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        // 需要判断选择的单据是否正在进行支付变更
        boolean ischangepaych = QueryServiceHelper.exists("cas_paychgbill",
                new QFilter[]{new QFilter("sourcebillid", "=", selectedIds[0]),
                        new QFilter("sourcetype", "=", billType),
                        new QFilter("chgtype", "=", chgtype), new QFilter("iscashconfirm", "!=", "1")});
        if (ischangepaych) {
            getView().showTipNotification(ResManager.loadKDString(
                    "该单据正在变更支付信息流程中，无法再次变更。",
                    "PaymentBillList_12", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * A bill counts as a repay copy only if it is in SAVE status and was pushed from another
     * cas_agentpaybill whose entries include at least one with e_isrepaid set. Any other status,
     * or having no such source bill, returns false without loading anything.
     */
    private boolean isARepayAgt(DynamicObject agtbillDO) {
        // 是否是是失败重付的情况
        if (!BillStatusEnum.SAVE.getValue().equals(agtbillDO.getString("billstatus"))) {
            return false;
        }

        Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(agtbillDO.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
        if (EmptyUtil.isEmpty(setLongs)) {
            return false;
        }
        logger.info("失败重付的代发单id" + setLongs);
        DynamicObject[] srcAgentPayBills = BusinessDataServiceHelper.load(setLongs.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));

        for (DynamicObject srcAgtABill : srcAgentPayBills) {
            DynamicObjectCollection entry = srcAgtABill.getDynamicObjectCollection("entry");
            if (entry.stream().anyMatch(e -> e.getBoolean("e_isrepaid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 功能描述: <br> 打开支付信息变更单
     */
    private void payInfoChg(String sourceType, String sourceAction, String openView, String changeCause, List<Object> selectEntryRows) {
        // Opens the payment-information change bill in a new main tab in add-new mode for the
        // first selected row. changeCause and selectEntryRows are null on the "paychg" path and
        // come from the mode-selection dialog on the receipt path.
        BillShowParameter showParameter = new BillShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("changeCause", changeCause);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setFormId(openView);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        getView().showForm(showParameter);
    }

    /**
     * 功能描述: <br> 收款信息变更
     */
    private void openChangeChg(String sourceType, String sourceAction, Set<Object> selectEntryRows, Set<Object> selectEntrySourceId) {
        // Opens the change-mode selection modal. Its close result carries btnGroup, changeCause
        // and selectEntryRows, and changeChg handles it under KEY_CHANGECHG_CALLBACK. Both sets
        // may be null when the bill has a single entry.
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // 设置页面宽高
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setCustomParam("selectEntrySourceId", selectEntrySourceId);
        showParameter.setFormId("cas_changemodeselection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
        getView().showForm(showParameter);
    }

    /**
     * 功能描述: <br> 判断分录是否只有一条
     */
    private boolean isOnlyOneEntryNums(String billType) {
        // Loads the first selected bill in full and returns true only when it has exactly one
        // entry. A bill with zero entries also returns false, which sends afterDoOperation to the
        // entry picker.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedIds[0],
                MetadataServiceHelper.getDataEntityType(billType));
        DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
        if (entry.size() != 1) {
            return false;
        }
        return true;
    }

    /**
     * Runs before the button's operation. For "pay" and "commitbe" it can block the click by
     * throwing KDBizException or by setting evt cancel; other keys pass through untouched.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        // 点击付款按钮
        if ("pay".equals(opKey)) {
            // Throwing here aborts the click and shows the message, where the other actions in
            // this class only show a tip.
            if (selectRows.size() <= 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择要执行的数据!", "AgentPayBillList_1", "fi-cas-formplugin", new Object[0]));
            }
            // The set removes duplicate keys, so its size is the number of distinct selected bills
            // used in the batch check below.
            Set<Object> selectRowsPks = new HashSet<>();
            selectRows.forEach(listSelectedRow -> selectRowsPks.add(listSelectedRow.getPrimaryKeyValue()));
            Object[] pkArray = selectRowsPks.toArray(new Object[0]);
            QFilter pkFilter = new QFilter("id", "in", pkArray);
            QFilter isDiffFilter = new QFilter("isdiffcur", "=", Boolean.TRUE);

            // Loads only the selected bills flagged isdiffcur, with just the org field needed for
            // the parameter lookup.
            DynamicObject[] agentPayBills = BusinessDataServiceHelper.load("cas_agentpaybill", "org", new QFilter[]{pkFilter, isDiffFilter});
            // 业务单元是否挂异币种非零,并选中多条异币种单据
            if (agentPayBills != null && agentPayBills.length > 0) {
                for (DynamicObject agentPayBill : agentPayBills) {
                    long orgId = (Long) agentPayBill.getDynamicObject("org").getPkValue();
                    Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                    // If any of those bills belongs to an org whose cs1046 parameter includes the
                    // DIFF value, paying more than one bill at once is refused. For example, two
                    // selected bills with one such foreign-currency bill throws; the same bill
                    // selected alone passes.
                    if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size() > 1) {
                        // 存在异币种需要确认付款的单据， 不支持多张单据批量确认付款
                        throw new KDBizException(
                                ResManager.loadKDString("存在异币种需要确认付款的单据，不能批量确认付款。", "AgentPayBillList_16", "fi-cas-formplugin", new Object[0]));
                    }
                }
            }

            // 业务单元是否挂异币种非零
            Object pk = selectRows.get(0).getPrimaryKeyValue();
            // The foreign-currency path is then decided by the first selected bill alone. After
            // the batch check above, this point is reached either with one bill or with bills that
            // do not need the confirmation.
            DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(pk, "cas_agentpaybill");
            boolean isDiffPay = agentPayBill.getBoolean("isdiffcur");
            long orgId = (Long) agentPayBill.getDynamicObject("org").getPkValue();
            Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
            // 是异币种, 且业务单元挂系统参数cs1046系统参数
            if (isDiffPay && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
                // Runs the pay operation's validation up front, so an invalid bill fails before
                // the modal opens. The click is then cancelled, and closedCallBack re-invokes
                // "pay" with the rate, amount, fee and quotation returned from the modal.
                new AgentPayPayImpl().validate(agentPayBill);
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_agentpaybill_diffpay");
                para.setCloseCallBack(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("dpcurrency", agentPayBill.getDynamicObject("dpcurrency").getPkValue());
                para.setCustomParam("payamount", agentPayBill.getBigDecimal("payamount"));
                para.setCustomParam("payamt", agentPayBill.getBigDecimal("dpamt"));
                para.setCustomParam("agreedrate", agentPayBill.getBigDecimal("agreedrate"));
                para.setCustomParam("agreedquotation", agentPayBill.getString("agreedquotation"));
                getView().showForm(para);
                evt.setCancel(true);
            }
        }
        //点击提交 并审核按钮  
        if ("commitbe".equals(opKey)) {
            // With no selected rows nothing happens here and the operation proceeds on its own.
            if (selectRows.size() > 0) {
                OperateOption op = OperateOption.create();
                op.setVariableValue("ishasright", "true");
                Object[] selectedRowPks = getSelectedRows().getPrimaryKeyValues();
                // "beforecommitbe" runs on the server first. Only when it fails and reports that a
                // signature is needed is the click cancelled and a secondary signature started. If
                // it succeeds, or fails without needing a signature, "commitbe" continues
                // normally.
                OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe", "cas_agentpaybill", selectedRowPks, op);
                if (!operationResult.isSuccess() && operationResult.isNeedSign()) {
                    // The callback id "signbeforecommitbe" must match the id checked in
                    // signCallback, which repeats beforecommitbe with the signature and then runs
                    // commitbe.
                    SignOperateCallback signOperate = new SignOperateCallback(getView(), this, op, ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
                    OperationResult ops = signOperate.sign(operationResult);
                    evt.setCancel(true);
                    if (!ops.isSuccess()) {
                        logger.info(" beforecommitbe sign error ");
                        if (ops.isShowMessage() && EmptyUtil.isNoEmpty(ops.getMessage())) {
                            getView().showTipNotification(ops.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 功能描述:收款信息变更和付款信息变更
     */
    private void changeChg(ClosedCallBackEvent e) {
        // Called for every dialog close from closedCallBack. It acts only on the change-mode and
        // entry-picker callback ids and ignores all others.
        String actionId = e.getActionId();
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = lsp.getBillFormId();
        // 收款信息变更
        if (KEY_CHANGECHG_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (null == data) {
                return;
            }
            String btnGroup = (String) data.get("btnGroup");
            String changeCause = (String) data.get("changeCause");
            Object selectEntryRowStr = data.get("selectEntryRows");
            List<Object> selectEntryRows = null;
            // selectEntryRows is parsed only when the dialog returned a fastjson JSONArray; any
            // other value leaves it null.
            if (!EmptyUtil.isEmpty(selectEntryRowStr) && selectEntryRowStr instanceof JSONArray) {
                selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
            }
            // Group "A" opens the receipt-change bill with the chosen entries. Groups "B" and "C"
            // hand the whole returned map to PayInfoChgHelper.saveChangeChg. Unknown groups do
            // nothing.
            switch (btnGroup) {
                // 收款信息变更
                case "A":
                    payInfoChg(billFormId, "recAction", "cas_paychgbill_recchg", changeCause,
                            selectEntryRows);
                    break;
                // 支付信息变更
                case "B":
                    PayInfoChgHelper.saveChangeChg(getView(), btnGroup, data);
                    break;
                // 银企互联支付状态变更
                case "C":
                    PayInfoChgHelper.saveChangeChg(getView(), btnGroup, data);
                    break;
                default:
                    break;
            }
        }
        // 选择分录后打开收款信息变更
        else if (KEY_CHOOSEENTRY_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (null == data) {
                return;
            }
            Set<Object> selectEntryRows = (Set<Object>)data.get("selectEntryRows");
            Set<Object> selectEntrySourceId =(Set<Object>)data.get("selectEntrySourceId");
            // An empty or missing entry set opens nothing, so closing the picker without a choice
            // ends the receipt-change flow.
            if (!CollectionUtils.isEmpty(selectEntryRows)) {
                logger.info("====代发单收款信息变更接收回来的分录id为" + selectEntryRows);
                openChangeChg(billFormId, "recAction", selectEntryRows,selectEntrySourceId);
            }
        }
    }

    /**
     * 按钮执行确认框回调函数处理代码
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Both branches only act on a Yes result. Voiding re-invokes "invalid" with the
        // cancellation variable so that beforeDoOperation lets it through; cancel-pay simply runs
        // "cancelpay".
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, KEY_CANCELLATION) && MessageBoxResult.Yes.equals(res)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(KEY_CANCELLATION, "yes");
            getView().invokeOperation("invalid", operateOption);
        }

        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            getView().invokeOperation("cancelpay");
        }
    }

    /**
     * 操作后处理事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // First picks whether and what to toast for the operation key, then runs key-specific
        // follow-ups, then refreshes for a few payment keys.
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        //操作成功后是否需要提示
        boolean showSuccess = true;
        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        String billFormId = lsp.getBillFormId();
        String successMessage = ResManager.loadKDString("操作成功", "AgentPayBillList_9", "fi-cas-formplugin", new Object[0]);
        switch (key) {
            case "trackdownchgbill": {
                if (result != null && result.isSuccess()) {
                    trackdownChgBill();
                }
                break;
            }
            case "pay":
                showSuccess = false;
                successMessage = ResManager.loadKDString("付款成功！", "AgentPayBillList_10", "fi-cas-formplugin", new Object[0]);
                break;
            case "cancelpay":
                showSuccess = false;
                successMessage = ResManager.loadKDString("取消付款成功！", "AgentPayBillList_11", "fi-cas-formplugin", new Object[0]);
                break;
            case "payagain":
                successMessage = ResManager.loadKDString("失败重付成功！", "AgentPayBillList_13", "fi-cas-formplugin", new Object[0]);
                break;
            default:
                showSuccess = false;
                break;
        }
        if (result != null) {
            boolean isSuccess = result.isSuccess();
            if (isSuccess && showSuccess) {
                getView().showSuccessNotification(successMessage);
            }
        }
        // beforesubmit counts as passed when it reports at least one successful id. Its own
        // message is hidden so that only submit's result is shown.
        if (result != null && "beforesubmit".equals(key)) {
            List<Object> pks = result.getSuccessPkIds();
            // 不为空则选择提交按钮
            if (pks != null && pks.size() > 0) {
                result.setShowMessage(false);
                getView().invokeOperation("submit");
            }
        }
        // 退单回写
        if (result != null && result.isSuccess() && "chargeback".equals(key)) {
            BillList list = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (null != selectedRows && selectedRows.size() > 0) {
                chargeBack(selectedRows.get(0).getPrimaryKeyValue());
            }
        } else if (result != null && result.isSuccess() && "chargebackwrite".equals(key)) {
            ((IEntityOperate) args.getSource()).setCancelRefresh(false);
        }
        // 功能描述: <br> 付款信息变更
        else if (result != null && result.isSuccess() && "paypushchg".equals(key)) {
            // The change operations must succeed on the server before the client checks run.
            // paychg then opens the change bill directly, without a cause or entries.
            boolean flag = payInfoChgvaild(billFormId, "paychg");
            if (flag) {
                payInfoChg(billFormId, "payAction", "cas_paychgbill_paychg", null, null);
            }
        }
        // 功能描述: <br> 收款信息变更
        else if (result != null && result.isSuccess() && "recpushchg".equals(key)) {
            // A single-entry bill goes straight to mode selection. Bills with zero or several
            // entries first open the entry picker.
            boolean flag = payInfoChgvaild(billFormId, "recchg");
            if (flag) {
                boolean oneEntry = isOnlyOneEntryNums(billFormId);
                // 多条分录时先选择分录
                if (oneEntry) {
                    openChangeChg(billFormId, "recAction", null,null);
                } else {
                    openChooseEntryModel(billFormId);
                }
            }
        } else if ("urgentpay".equals(key) && result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("加急成功", "PaymentBillList_38", "fi-cas-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
            }
        } else if ("cancelurgentpay".equals(key) && result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("取消加急成功", "PaymentBillList_39", "fi-cas-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
            }
        }
        //操作附加刷新功能
        if (Arrays.asList("pay", "cancelpay","syncbankbillstatus").contains(key) && result != null && result.isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 跟踪支付信息变更单
     */
    private void trackdownChgBill() {
        // Requires exactly one selected row, then finds change bills by sourcebillid and opens
        // either the single bill or a filtered list.
        BillList list = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        if (selectedIds.length != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作！",
                    "AgentPayBillList_20", "fi-cas-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] paychgbill = BusinessDataServiceHelper.load("cas_paychgbill", "id,chgtype",
                new QFilter[]{new QFilter("sourcebillid", "=", selectedIds[0])});
        if (EmptyUtil.isEmpty(paychgbill) || paychgbill.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("此单无变更单", "AgentPayBillList_21", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // 只有一张变更单时直接打开单据，否则打开列表
        if (paychgbill.length == 1) {
            String formId = "";
            if (ChgTypeEnum.RECCHG.getValue().equals(paychgbill[0].getString("chgtype"))) {
                formId = "cas_paychgbill_recchg";
            } else {
                formId = "cas_paychgbill_paychg";
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(paychgbill[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            getView().showForm(showParameter);
        } else {
            // 显示列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setHasRight(true);
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("cas_paychgbill");
            // The list is limited to the found change-bill ids and opened read-only, with the
            // filter panel and quick filter hidden. The two custom params are passed to the list
            // as they stand.
            List<QFilter> qFilters = new ArrayList<QFilter>();
            // 设置多选的值
            Set<Object> pks = new HashSet<>(paychgbill.length);
            for (DynamicObject targetBill : paychgbill) {
                pks.add(targetBill.get("id"));
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.setCustomParam("istmctracebillop", "yes");
            getView().showForm(showParameter);
        }
    }

    /**
     * 回调函数，退单的页面，点击确定后监听方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Lets changeChg handle the change callbacks first, then checks the other action ids.
        // Returns from changeChg do not stop the checks below.
        super.closedCallBack(e);
        // 代发单两个收款和支付信息变更回调
        changeChg(e);
        if ("beforesubmit".equals(e.getActionId())) {
            String con = (String) e.getReturnData();
            // The "beforesubmit" dialog must return exactly the string "ok" for submit to run; any
            // other value or null does nothing.
            if (con != null && con.equals("ok")) {
                getView().invokeOperation("submit");
            }
        } else {
            if (StringUtils.equals(e.getActionId(), KEY_CALLBACK_CHARGEBACK)) {
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (null != data) {
                    OperateOption option = OperateOption.create();
                    // billid and reason go through String.valueOf, so a missing key becomes the
                    // text "null" rather than failing.
                    option.setVariableValue("billid", String.valueOf(data.get("billid")));
                    option.setVariableValue("reason", String.valueOf(data.get("reason")));
                    option.setVariableValue("entityname", "cas_agentpaybill");
                    getView().invokeOperation("chargebackwrite", option);
                }
                // Returning keeps the chargeback result from reaching the foreign-currency pay
                // check below.
                return;
            }
            if (StringUtils.equals(e.getActionId(), KEY_DIFFPAY_CALLBACK)) {
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (data != null) {
                    OperateOption option = OperateOption.create();
                    // Each of the four values uses toString, so the modal must return all of
                    // agreedrate, dpamt, fee and agreedquotation for "pay" to be invoked with
                    // them.
                    option.setVariableValue("agreedrate", data.get("agreedrate").toString());
                    option.setVariableValue("dpamt", data.get("dpamt").toString());
                    option.setVariableValue("fee", data.get("fee").toString());
                    option.setVariableValue("agreedquotation", data.get("agreedquotation").toString());
                    getView().invokeOperation("pay", option);
                }
            }
        }
    }

    /**
     * 打开单据前处理：新增时传入单据类型，有审批记录时打开审批页面
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // New bills get the button key saved by itemClick as "billtype" and are shown here. An
        // existing bill with any approval record is redirected to the approval page; one without
        // records opens normally.
        BillShowParameter parameter = (BillShowParameter) e.getParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();

        // 新增跳转，动态显示
        if (BillOperationStatus.ADDNEW == billStatus) {
            String itemKey = getPageCache().get("itemclickkey");
            parameter.getShowParameter().setCustomParam("billtype", itemKey);
            this.getView().showForm(parameter);
            return;
        }

        Map<String, Object> customParam = new HashMap<>();
        // 单据formId
        customParam.put("EntityName", parameter.getFormId());
        // 单据主键
        if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            // PkId is only added when the show parameter is not in add-new status, so the approval
            // page receives just EntityName for a new bill.
            customParam.put("PkId", parameter.getPkId());
        }
        formShowParameter.setCustomParams(customParam);
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
                .getAllApprovalRecord(parameter.getPkId().toString());
        // A non-empty approval history cancels the normal opening. The approval page opens in a
        // new main tab with the bill's status and caption, and the list page as its parent.
        if (workflowlist.size() > 0) {
            formShowParameter.setFormId("cas_dailyapprove_pc");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getShowParameter().setCloseCallBack(new CloseCallBack(this, ""));
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setStatus(parameter.getStatus());
            formShowParameter.setCaption(parameter.getCaption());
            e.setCancel(true);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 功能描述: <br> 退单界面传递单据id
     */
    private void chargeBack(Object billid) {
        // Opens the chargeback reason dialog without blocking the list. Its close result is turned
        // into the "chargebackwrite" operation in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_chargeback");
        showParameter.setCustomParam("billid", billid);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_CHARGEBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 自定义过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 设置排序规则
        e.setOrderBy("bizdate desc,org.id desc,id desc");
    }

    /**
     * 重写签名回调方法
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        // Handles only the "signbeforecommitbe" signature started in beforeItemClick. On success
        // it repeats beforecommitbe with the signature result and clear text, then runs commitbe
        // only if that second check passes.
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
            //签名成功
            if (ret.getSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("signCallbackFlag", "true");
                operateOption.setVariableValue("signFirstSave", "false");
                operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                OperationResult operationResult = getView().invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("commitbe");
                } else {
                    logger.info(" signcallback fail ");
                    if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
                        evt.getView().showTipNotification(operationResult.getMessage());
                    }
                }
            } else {
                logger.info(" signbeforecommitbe SignCallbackEvent fail ");
            }
        }
    }

    /**
     * 判断是否是从支付中心跳转过来的
     */
    public boolean isTrack() {
        // Reads the isTrack custom param. A missing or empty value means false; otherwise the
        // value is cast to boolean, so it must be a Boolean when present.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return EmptyUtil.isEmpty(isTrack) ? false : (boolean) isTrack;
    }
}
