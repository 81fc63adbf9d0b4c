/*
 * Drives the payment bill list page: it narrows the list query according to the page that opened
 * it, hides toolbar buttons, and checks list operations before and after they run. Toolbar clicks
 * go through itemClick to private methods that open forms or start operations. beforeDoOperation
 * loads the selected bills, validates them and may cancel, sometimes opening a dialog instead.
 * afterDoOperation reacts to results with notifications, refreshes and follow-up forms. Dialog
 * answers come back by callback id through confirmCallBack, closedCallBack and signCallback, which
 * re-invoke operations with option flags. The page cache carries state between calls: paymentType
 * and formId written by addNew and read in beforeShowBill, and the selected org id list written by
 * the filter events and read by fillToolBar.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.PriorityEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 付款单列表对应插件
 *
 */
public class PaymentBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {
    /**
     * Close-callback id for the change-mode selection dialog opened by openChangeChg; like every
     * close callback here, its return data is handed to PayBillListPlugnHelper.closeCallBack.
     */
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
    /**
     * Toolbar item key that itemClick routes to viewDiagram.
     */
    private static final String BAR_VIEWDIAGRAM = "barviewdiagram";
    /**
     * Callback id for the chargeback form opened by chargeBack. afterDoOperation also passes it
     * directly to the helper for the chargebacknoreason operation, so both paths reach the same
     * handler.
     */
    private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
    /**
     * Serves as a confirm-dialog id and as an operate-option variable name. When the invalid
     * operation carries this variable, the user has already confirmed, so beforeDoOperation lets
     * it run.
     */
    private static final String KEY_CANCELLATION = "cancellation";
    /**
     * Confirm id for deleting bills generated from receipt bills. On Yes, confirmCallBack
     * re-invokes delete with the delrecpay option set to "1".
     */
    private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
    /**
     * Shared close-callback id for the three pay-supplement forms (batch rate, batch pay date,
     * single bill) that the pay branch of beforeDoOperation may open.
     */
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
    /**
     * 选择票据回调Id
     */
    private static final String KEY_CALLBACK_SELECTDRAFT = "CALLBACK_SELECTDRAFT";
    /**
     * Toolbar item key that opens the batch input form through viewBatchInput.
     */
    private static final String BAR_BATCH_INPUT = "batchinput";
    /**
     * Kept from the first filterContainerInit call so filterContainerSearchClick can run the same
     * initialisation again after the org selection changes.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Shared by all instances because it is static.
     */
    private static Log logger = LogFactory.getLog(PaymentBillList.class);
    /**
     * Settlement types for which trackdown sets botp_track_edit_status to "true", allowing the
     * tracked target bills to open in edit status.
     */
    private List<String> settleTypes = Arrays.asList(SettleMentTypeEnum.PROMISSORY.getValue()
            , SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue()
            , SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()
    );

    /**
     * True only when the isUnTreated custom parameter is present and non-empty; a missing or empty
     * value gives false, otherwise the value is cast to Boolean.
     */
    public boolean isFromControlCenter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isUnTreated = formShowParameter.getCustomParam("isUnTreated");
        return EmptyUtil.isEmpty(isUnTreated) ? false : (Boolean) isUnTreated;
    }

    /**
     * Reads the isTrack custom parameter with the same rule as isFromControlCenter.
     * filterContainerInit uses it to clear the default filter values.
     */
    public boolean isTrack() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return EmptyUtil.isEmpty(isTrack) ? false : (Boolean) isTrack;
    }

    /**
     * Adds filters according to the page that opened the list: the control-center index in
     * control-center mode, or one of the app home pages when not opened for tracking. Any other
     * parent keeps only the base filters.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String parentFormId = listShowParameter.getParentFormId();
        Object isFromTrack = listShowParameter.getCustomParams().getOrDefault("isFromTrack", null);
        // Applied to the event's filter list before any branch adds its own filters, so it sees
        // only the base filters.
        PaymentQueryHelper.enhanceNumFilterToIdFilter(e.getQFilters());
        // Logs the parent form id and the control-center flag for every list query.
        logger.info("付款单-调度中心 parentFormId ："+parentFormId+"; === "+isFromControlCenter());
        // Both conditions are needed: the isUnTreated flag and a parent form of fca_control_index.
        // With the flag alone, the app-home branch below is tried instead.
        if (isFromControlCenter() && "fca_control_index".equals(parentFormId)) {
            //如果是从资金会计调度中心进入,则会计主体过滤条件让其部分失效,根据调度中心指定的会计主体过滤
            if (e.getMainOrgQFilter() != null) {
                // Clears the nested conditions of the main-org filter, so the org restriction
                // comes from the authorised org added below.
                e.getMainOrgQFilter().clearNests();
            }
            //取从调度中心带入的授权组织
            Object authOrgIds = listShowParameter.getCustomParam("authOrgIds");
            // The authOrgIds parameter may arrive as an Integer, a Long or a numeric String; for
            // example "1024" becomes 1024L. A null or any other type leaves 0L. A non-numeric
            // string throws NumberFormatException from Long.valueOf.
            Long authOrgId = 0L;
            if (authOrgIds instanceof Integer) {
                authOrgId = Long.valueOf((Integer) authOrgIds);
            } else if (authOrgIds instanceof Long) {
                authOrgId = (Long) authOrgIds;
            } else if (authOrgIds instanceof String) {
                authOrgId = Long.valueOf(authOrgIds.toString());
            }
            // The status custom parameter and the authorised org id together build the
            // control-center filter.
            e.getQFilters().add(PayBillListPlugnHelper.getFcaFilter((String) listShowParameter.getCustomParam("status"), authOrgId));
        } else if (("cas_apphome_grid".equals(parentFormId) || "fca_apphome".equals(parentFormId) || "fs_apphome".equals(parentFormId))
                && (null == isFromTrack || isFromTrack.toString().trim().equals(""))) {
            // Reached only for the three app home parents, and only when isFromTrack is null or
            // blank. The extra filter depends on the bill form id and the appid parameter.
            e.getQFilters().add(PayBillListPlugnHelper.getListFilter(listShowParameter.getBillFormId(), (String) listShowParameter.getCustomParam("appid")));
        }
    }


    /**
     * In control-center mode, the status parameter decides which action stays visible. SAVE keeps
     * submit and hides check. SUBMIT keeps check and hides submit. Any other status hides both and
     * keeps pay. New, copy, info change, the baritemap2 item and print are always hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.isFromControlCenter()) {
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (BillStatusEnum.SAVE.getValue().equals(status)) {
                this.getView().setVisible(false, new String[]{"tblnew", "tblcheck", "tblcopy", "tblpay", "barinfochg", "baritemap2", "tblprint"});
            } else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
                this.getView().setVisible(false, new String[]{"tblnew", "tblsubmit", "tblcopy", "tblpay", "barinfochg", "baritemap2", "tblprint"});
            } else {
                this.getView().setVisible(false, new String[]{"tblnew", "tblsubmit", "tblcopy", "tblcheck", "barinfochg", "baritemap2", "tblprint"});
            }
        }
    }

    /**
     * Runs before a toolbar item's operation and may cancel it. Delete asks for confirmation on
     * collaboration-generated bills. Pay blocks certain settlement types. Commitbe may first
     * require a signature.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        // Every branch reads the selection from the billlistap list control; an empty selection
        // skips all three branches.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        // 由收付协同生成的单据删除前需确认
        if ("delete".equals(opKey) && selectRows.size() > 0) {
            // Only selected bills that are not hot-account bills and whose source bill type is
            // cas_recbill trigger the confirmation. When none match, delete proceeds without a
            // prompt.
            Set<Object> selectRowsPks = selectRows.parallelStream().map(row -> {
                return row.getPrimaryKeyValue();
            }).collect(Collectors.toSet());
            QFilter[] delFilters = new QFilter[]{new QFilter("id", "in", selectRowsPks), new QFilter("hotaccount", "!=", HotAccountEnum.HOTBILL.getValue()), new QFilter("sourcebilltype", "=", "cas_recbill")};
            DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "billno", delFilters);
            if (EmptyUtil.isNoEmpty(paybills)) {
                // Cancels first and asks afterwards. Confirming re-invokes delete from
                // confirmCallBack; declining leaves nothing deleted.
                evt.setCancel(true);
                String billnoStr = Arrays.stream(paybills).parallel().map(d -> d.getString("billno")).collect(Collectors.joining("、"));
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s付款单由内部收付协同业务自动生成，是否确认删除？", "PaymentBillEdit_23", "fi-cas-formplugin"), billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DEL_CALLBACK, this));
            }
        } else if ("pay".equals(opKey) && selectRows.size() > 0) {
            Set<Object> selectRowsPks = selectRows.parallelStream().map(row -> {
                return row.getPrimaryKeyValue();
            }).collect(Collectors.toSet());
            QFilter[] payFilters = new QFilter[]{new QFilter("id", "in", selectRowsPks)};
            DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "billno,org,settletype", payFilters);
            if (EmptyUtil.isNoEmpty(paybills)) {
                boolean hasErrorData = false;
                for (DynamicObject dataEntity : paybills) {
                    // The org of each loaded bill is dereferenced directly, so every selected bill
                    // must have an org.
                    long orgId = dataEntity.getDynamicObject("org").getLong("id");
                    // 汇票拆分使用
                    boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(orgId, "cs122");
                    // Settlement types that DraftHelper maps to none of isdraft, ischeck and
                    // ispromissorynote, or to an empty key, pass without checks.
                    String settleTypeKey = DraftHelper.getKey(dataEntity.get("settletype"));
                    logger.info("selectDraftFlag is:" + selectDraftFlag + ",key:" + settleTypeKey);
                    // 启用票据参数且未启用票据拆分时，对应结算方式类别不允许确认付款
                    boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
                    // The three note-type switches are read from the cdm parameters of the bill's
                    // own org, so bills of different orgs are judged separately.
                    boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
                    boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
                    // Example: key isdraft, org parameter isdraft on and cs122 off gives a warning
                    // and a cancel. With cs122 on, the same bill passes. The loop goes on after a
                    // warning, so every offending bill shows its own tip.
                    if (!CasHelper.isEmpty(settleTypeKey)) {
                        switch (settleTypeKey) {
                            case "isdraft":
                                if (isdraft && !selectDraftFlag) {
                                    String typeName = ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common");
                                    cancelAndWarn(evt, dataEntity, typeName);
                                }
                                break;
                            case "ischeck":
                                if (ischeck && !selectDraftFlag) {
                                    String typeName = ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common");
                                    cancelAndWarn(evt, dataEntity, typeName);
                                }
                                break;
                            case "ispromissorynote":
                                if (ispromissorynote && !selectDraftFlag) {
                                    String typeName = ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common");
                                    cancelAndWarn(evt, dataEntity, typeName);
                                }
                                break;
                        }
                    }
                }
            }
        }
        // 收付协同：提交银企前校验，需要签名时先签名
        if ("commitbe".equals(opKey) && selectRows.size() > 0) {
            // The ishasright option is passed to the server-side beforecommitbe check and is set
            // again when that check is repeated after signing.
            OperateOption op = OperateOption.create();
            op.setVariableValue("ishasright", Boolean.TRUE.toString());

            Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
            // This selection comes from the plugin's getSelectedRows rather than the billlistap
            // control used above.
            OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe", "cas_paybill", selectedRowPks, op);
            // Only a failure that asks for a signature is handled here. Any other failure leaves
            // the event uncancelled, so commitbe itself still runs.
            if (!operationResult.isSuccess() && operationResult.isNeedSign()) {
                SignOperateCallback signOperate = new SignOperateCallback(this.getView(),
                        this, op, ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
                // Starts a secondary client signature. Its result arrives in signCallback under
                // signbeforecommitbe, which repeats the check and then invokes commitbe.
                OperationResult ops = signOperate.sign(operationResult);
                // Commitbe is always cancelled here because signCallback re-invokes it after a
                // successful signature.
                evt.setCancel(true);
                if (!ops.isSuccess()) {
                    logger.info(" beforecommitbe sign error ");
                    if (ops.isShowMessage() && EmptyUtil.isNoEmpty(ops.getMessage())) {
                        this.getView().showTipNotification(ops.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Builds one warning from the bill number and the localised note type name, cancels the click,
     * and shows the warning as a tip. Repeated calls only add more tips.
     */
    private void cancelAndWarn(BeforeItemClickEvent evt, DynamicObject dataEntity, String typeName) {
        String msg = String.format(ResManager.loadKDString("%1$s :结算方式类别为%2$s的付款单不支持确认付款"
                , "DraftHelper_7_1", "fi-cas-common"), dataEntity.getString("billno"), typeName);
        evt.setCancel(true);
        this.getView().showTipNotification(msg);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys are lower-cased with Locale.ENGLISH, so matching is case-insensitive and does not
        // depend on the default locale. Every case label must therefore be lower case, including
        // the two constants.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            // Each "new" button only records a payment type and a target form through addNew. The
            // form actually opens in beforeShowBill.
            case "tblnew4ap":
                this.addNew(PaymentTypeEnum.AP, "cas_paybill");
                break;
            case "tblnew4er":
                this.addNew(PaymentTypeEnum.ER, "cas_paybill");
                break;
            case "tblnew4otr":
                this.addNew(PaymentTypeEnum.OTR, "cas_paybill");
                break;
            case "tblnew4syn":
                this.addNew(PaymentTypeEnum.SYN, "cas_paybill_synonym");
                break;
            case "tblnew4cash":
                this.addNew(PaymentTypeEnum.CASH, "cas_paybill_cash");
                break;
            case "tblbeforesubmit":
                this.beforeSubmit();
                break;
            case BAR_VIEWDIAGRAM:
                this.viewDiagram();
                break;
            case "viewsettle":
                this.viewSettle();
                break;
            case "tblcancelpay":
                this.cancelPay();
                break;
            case "viewdrafbill"://查看开票单
                this.viewDrafBill();
                break;
            case "tblnewspan":
                addNew(PaymentTypeEnum.SPAN,"cas_paybill_spanmainpart");
                break;
            case BAR_BATCH_INPUT:
                this.viewBatchInput();
                break;
        }
    }

    /**
     * 打开补充合同编辑界面
     *
     * @param opName
     */
    private void openEditView(String opName) {
        // Opens the supplementary-contract form for exactly one bill. It runs from
        // afterDoOperation after supplecontract succeeds. The bill must be in none of five
        // statuses, and its payment type must take part in payable settlement.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if (selectedRowPks.length != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "PaymentBillList_22", "fi-cas-formplugin"));
            return;
        }
        ListSelectedRow currentSelectedRowInfo = selectedRows.get(0);
        // 以下单据状态不能进行此操作
        String billStatus = currentSelectedRowInfo.getBillStatus();
        // Save, refund-note, bank-chargeback, refund and dead statuses are rejected here; every
        // other status continues.
        if (!BillStatusEnum.RENOTE.getValue().equals(billStatus)
                && !BillStatusEnum.CHARGEBANK.getValue().equals(billStatus)
                && !BillStatusEnum.REFUND.getValue().equals(billStatus)
                && !BillStatusEnum.DEAD.getValue().equals(billStatus)
                && !BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            // 付款类型须参与应付结算
            DynamicObject paybillDO = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_paybill", "paymenttype");
            // Only paymenttype is loaded, and it is dereferenced directly, so a bill without a
            // payment type cannot pass this check.
            DynamicObject paymenttype = paybillDO.getDynamicObject("paymenttype");
            boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            if (!ispartpayment) {
                this.getView().showErrorNotification(ResManager.loadKDString("此单据付款类型没有参与应付结算,不能进行此操作", "PaymentBillList_24", "fi-cas-formplugin"));
                return;
            }
            // 补充合同
            BillShowParameter showParameter = new BillShowParameter();
            // The operation name goes to the contract form as op_supplecontract, and the bill is
            // opened by its primary key in a new main tab.
            showParameter.setCustomParam("op_supplecontract", opName);
            showParameter.setPkId(primaryKeyValue);
            showParameter.setCaption(ResManager.loadKDString("付款单", "PaymentBillList_25", "fi-cas-formplugin"));
            showParameter.setFormId("cas_paybill_contract");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("单据状态不符合,不能进行此操作", "PaymentBillList_23", "fi-cas-formplugin"));
        }
    }

    /**
     * Opens the change-mode selection dialog, 700 by 400, in ADDNEW status, for the first selected
     * bill. The only caller runs it after payInfoChgvaild has limited the selection to one row.
     * The source id, type and action are passed as custom parameters.
     */
    private void openChangeChg(String sourceType, String sourceAction) {
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The primary key is cast to Long, which assumes a long key for cas_paybill.
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // 设置窗体大小
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        // 设置标识
        showParameter.setFormId("cas_changemodeselection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Stores the payment type name and target form id in the page cache, then invokes new. The
     * framework then raises beforeShowBill with ADDNEW status, where both values are read.
     * Example: tblnew4cash stores CASH and cas_paybill_cash, so the cash form opens.
     */
    private void addNew(PaymentTypeEnum paymentType, String formId) {
        this.getPageCache().put("paymentType", paymentType.name());
        this.getPageCache().put("formId", formId);
        this.getView().invokeOperation("new");
    }

    /**
     * Every close callback of this page, including draft selection, pay supplement, change mode
     * and chargeback, is passed with its action id and return data to the helper.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        PayBillListPlugnHelper.closeCallBack(e.getActionId(), this.getView(), e.getReturnData());
    }

    // 重提提交
    private void beforeSubmit() {
        // Needs at least one selected row. The beforesubmit operation runs first, and
        // afterDoOperation invokes submit when any bill succeeds.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
        } else {
            this.getView().invokeOperation("beforesubmit");
        }
    }

    /**
     * 审批流程图
     */
    private void viewDiagram() {
        // Requires exactly one selected row and shows the same tip for none and for several. The
        // bill id goes to wf_viewflowchart as a client parameter, in a new window.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if (selectedRowPks.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
            return;
        }
        //行选其一
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long billId = (Long) selectedRow.getPrimaryKeyValue();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("wf_viewflowchart");
        showParameter.setClientParam("billId", billId);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看结算记录表
     */
    private void viewSettle() {
        // Exactly one row is required. The tip differs for an empty selection and for a multiple
        // one.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if (selectedRowPks.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "PaymentBillList_3", "fi-cas-formplugin"));
        } else if (selectedRowPks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "PaymentBillList_4", "fi-cas-formplugin"));
        } else {
            Object primaryKey = selectedRowPks[0];
            // 查询单据作为主方和辅方的结算记录
            List<Long> mainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ap_settlerecord", "cas_paybill", new Object[]{primaryKey});
            // Settlement records are looked up in ap_settlerecord with the bill both as main party
            // and as assistant party. The HashSet merges records that appear in both lists, so
            // each is shown once.
            List<Long> asstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", "cas_paybill", new Object[]{primaryKey});
            Set<Long> settleRecordIds = new HashSet<>();
            settleRecordIds.addAll(mainSettleIds);
            settleRecordIds.addAll(asstSettleIds);
            if (settleRecordIds.size() > 0) {
                PayBillListPlugnHelper.viewSettle(settleRecordIds, this.getView());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin"));
            }
        }
    }

    /**
     * Handles each operation key with its own checks, any of which may cancel. Afterwards, for
     * unaudit, chargeback, delete, pay and a confirmed invalid, a shared check cancels when a
     * selected bill already has settlement records.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Only the first selected row is inspected. Its settlement type decides whether tracked
        // target bills open editable.
        if ("trackdown".equals(key)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            list.getSelectedRows();
            ListSelectedRowCollection idList = list.getSelectedRows();
            DynamicObject info = BusinessDataServiceHelper.loadSingle(idList.get(0).getPrimaryKeyValue(), "cas_paybill", "id,settletype");//获取所选的列数据
            DynamicObject settleType = info.getDynamicObject("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype) && this.settleTypes.contains(settlementtype)) {
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        } else if ("chargeback".equals(key)) {
            // Chargeback and payschback both run with strict validation enabled through the
            // strictvalidation option.
            FormOperate operate = (FormOperate) args.getSource();
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
        } else if ("invalid".equals(key)) {
            // tryGetVariableValue reports whether the cancellation variable exists. It is absent
            // on the first pass and set by confirmCallBack after the user confirms.
            boolean result = op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject());
            if (!result) {
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection lstCollection = list.getSelectedRows();
                // The first pass is always cancelled. More than one row gives a tip and no
                // confirmation. Otherwise the OK/Cancel confirmation starts the second pass.
                args.cancel = true;

                if (CasHelper.getSelectedRowSize(lstCollection) > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_8", "fi-cas-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("作废选中记录后,将无法恢复,确认要作废该记录吗？", "PaymentBillList_9", "fi-cas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_CANCELLATION, this));
            }
        } else if ("endorse".equals(key)) {
            // Endorsement works on one bill at a time. Zero rows passes through this branch with
            // no checks.
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection idList = list.getSelectedRows();
            if (CasHelper.getSelectedRowSize(idList) > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("背书仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_20", "fi-cas-formplugin"));
                args.cancel = true;
                return;
            }
            // Checks run in this order: audited, not frozen, org initialised, payee not frozen, a
            // note settlement type with drafts, at least one receivable draft and no payable
            // draft, the draft parameter on, and a payer account that is not internal. The first
            // failure cancels and stops.
            if (idList.size() == 1) {
                DynamicObject info = BusinessDataServiceHelper.loadSingle(idList.get(0).getPrimaryKeyValue(), "cas_paybill");//获取所选的列数据
                DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
                String billStatus = info.getString("billstatus");
                if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许背书。", "PaymentBillDraftEditPlugin_2", "fi-cas-formplugin"));
                    args.cancel = true;
                    return;
                }
                if (PriorityEnum.DEFER.getValue().equals(info.getString("priority"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据已冻结，不支持该操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin"));
                    args.cancel = true;
                    return;
                }
                if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), info.getDynamicObject("org"))) {
                    args.setCancel(true);
                    return;
                }
                //收款人已冻结的单据不支持背书处理
                if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(info))) {
                    // The payee freeze message comes from PaymentErrorCode instead of a localised
                    // string in this file.
                    this.getView().showTipNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                    args.setCancel(true);
                    return;
                }
                // The settlement type and the draft collection are loaded once and reused by the
                // parameter check and the allocation call below.
                DynamicObject settletype = info.getDynamicObject("settletype");
                DynamicObjectCollection draftbills = info.getDynamicObjectCollection("draftbill");
                // Passes only when the settlement type is the BUSINESS or BANK value and at least
                // one draft is selected. The null checks come first, so getString is never called
                // on a null settlement type.
                if (settletype == null || draftbills == null || !(settletype.getString("settlementtype").equals(SettleMentTypeEnum.BUSINESS.getValue()) || settletype.getString("settlementtype").equals(SettleMentTypeEnum.BANK.getValue()))
                        || draftbills.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("背书仅适应结算方式类型是承兑汇票、支票或本票且结算号选择了库存票据的付款单，你所选单据不支持背书"
                            , "PaymentBillDraftEditPlugin_3", "fi-cas-formplugin"));
                    args.cancel = true;
                    return;
                }
                // At least one receivable draft is required, and no payable draft is allowed.
                if (!DraftHelper.isHasRecDrafBill(draftbills)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("背书仅适用选择了库存应收票据的付款单，你所选单据不支持背书"
                            , "PaymentBillDraftEditPlugin_10", "fi-cas-formplugin"));
                    return;
                }
                if (DraftHelper.isHasPayDrafBill(draftbills)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("存在应付票据不能确认背书，请在确认付款环节选择需要关联付款的应付票据和已背书的应收票据"
                            , "PaymentBillDraftEditPlugin_10_1", "fi-cas-formplugin"));
                    return;
                }
                //系统参数是否启用判断
                if (!DraftHelper.isParameterDraftOn((Long) idList.get(0).getPrimaryKeyValue(), "cas_paybill")) {
                    // The draft parameter is checked using the bill's id and entity name, so the
                    // org is resolved from the stored bill.
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数！", "PaymentBillDraftEditPlugin_4"
                            , "fi-cas-formplugin"));
                    return;
                }

                // Unlike the other checks, an internal bank account throws KDBizException instead
                // of cancelling with a tip.
                if (payerAcctBank != null) {
                    if (PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
                        throw new KDBizException(ResManager.loadKDString("内部账户请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business"));
                    }
                }
                // Repeats the settlement-type condition checked above, then calls the cdm draft
                // allocation service with the full bill.
                if (settletype != null && draftbills != null && draftbills.size() > 0 && Arrays.asList(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).contains(settletype.getString("settlementtype"))) {
                    // The service returns a Pair with a status code on the left and messages on
                    // the right. A null result lets endorse go on.
                    Pair<String, List<String>> result = (Pair<String, List<String>>) DispatchServiceHelper.invokeBizService("tmc", "cdm", "EBDraftAllocationService", "doDraftAllocationService", new Object[]{info});
                    if (result != null) {
                        // "ING" cancels endorse, saves the bill in DRAFTING status and refreshes
                        // the list. "S" lets endorse run. Any other code cancels and shows the
                        // messages one per line.
                        if ("ING".equals(result.getLeft())) {
                            args.cancel = true;
                            //修改付款单状态为票据关联中
                            info.set("billstatus", BillStatusEnum.DRAFTING.getValue());
                            SaveServiceHelper.save(new DynamicObject[]{info});
                            this.getView().showSuccessNotification(BillStatusEnum.DRAFTING.getName());
                            this.getView().invokeOperation("refresh");
                        } else if (!"S".equals(result.getLeft())) {
                            args.cancel = true;
                            this.getView().showErrorNotification(String.join("\n", result.getRight()));
                        }
                    }
                }
            }
        } else if ("recbook".equals(key)) {
            // Draft registration works on one bill. The bill must be audited, not frozen, in an
            // initialised org, have an unfrozen payee, use a note settlement type, have no draft
            // selected and have the draft parameter on. It must also have no live downstream
            // payable note and a payer account that is neither closed nor internal.
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据！", "ReceivingBillList_10", "fi-cas-formplugin"));
            } else {
                // With one row, the first selected key is cast to Long and the full bill is loaded
                // for the checks below.
                Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_paybill");
                if (!BillStatusEnum.AUDIT.getValue().equals(payBill.getString("billstatus"))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许开票登记。", "PaymentBillDraftEditPlugin_5", "fi-cas-formplugin"));
                    return;
                }
                if (PriorityEnum.DEFER.getValue().equals(payBill.getString("priority"))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("单据已冻结，不支持该操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin"));
                    return;
                }
                if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), payBill.getDynamicObject("org"))) {
                    args.setCancel(true);
                    return;
                }
                //收款人已冻结的单据不支持开票登记
                if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(payBill))) {
                    this.getView().showTipNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                    args.setCancel(true);
                    return;
                }
                //结算方式类型须为票据
                if (!DraftHelper.isDraftBill(primaryKeyValue, "cas_paybill")) {
                    // This is DraftHelper's settlement-type check by id, not the private
                    // isDraftBill below, which only tests whether drafts are selected.
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("开票登记仅适用结算方式类型是承兑汇票、支票或本票的付款单，你所选单据不支持开票登记！", "PaymentBillDraftEditPlugin_6", "fi-cas-formplugin"));
                    return;
                }
                //已选择票据的付款单不能开票登记
                if (isDraftBill(payBill)) {
                    // A bill with drafts already selected cannot be registered. The tip points to
                    // endorsement when a receivable draft is among them, and to pay confirmation
                    // otherwise.
                    args.setCancel(true);
                    if (DraftHelper.isHasRecDrafBill((DynamicObjectCollection) payBill.get("draftbill"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("付款单已选择相关应收票据，请进行背书处理！", "PaymentBillDraftEditPlugin_7", "fi-cas-formplugin"));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("付款单已选择相关应付票据，请进行确认付款处理！", "PaymentBillDraftEditPlugin_11", "fi-cas-formplugin"));
                    }
                    return;
                }
                //系统参数是否启用判断
                if (!DraftHelper.isParameterDraftOn(primaryKeyValue, "cas_paybill")) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数！"
                            , "PaymentBillDraftEditPlugin_4", "fi-cas-formplugin"));
                    return;
                }
                //开票登记，是否存在未作废的下游应付票据
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{primaryKeyValue});
                // findTargetBills returns downstream bill ids keyed by entity name. Only the
                // cdm_payablebill entry is checked, and a missing key counts as no downstream
                // bills.
                HashSet<Long> pkValues = botpMap.get("cdm_payablebill");
                // Set when any downstream payable note is in a status other than DEAD; example:
                // notes in DEAD and AUDIT states set it.
                boolean isExistNotDeadFlag = false;
                if (null != pkValues && pkValues.size() > 0) {
                    DynamicObject[] payableBills = BusinessDataServiceHelper.load("cdm_payablebill", "id,billstatus", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                    for (DynamicObject payableBill : payableBills) {
                        if (!BillStatusEnum.DEAD.getValue().equals(payableBill.getString("billstatus"))) {
                            isExistNotDeadFlag = true;
                        }
                    }
                }
                // Cancels with a tip, but the payer account checks below still run.
                if (isExistNotDeadFlag) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("付款单已进行开票登记！", "PaymentBillDraftEditPlugin_8", "fi-cas-formplugin"));
                }
                // A closed payer account throws with the account number in the message. An
                // internal account throws the same error as in endorse.
                DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
                if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business"), accountBank.getString("number")));
                }
                if (accountBank != null) {
                    if (PayBillCrossHelper.isIfmBankAcc(accountBank)) {
                        throw new KDBizException(ResManager.loadKDString("内部账户请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business"));
                    }
                }
            }
        } else if ("submit".equals(key)) {
            // Before submit, entry rows whose e_payableamt is empty are removed, and only the
            // bills that lost rows are saved. Example: three entries, one with an empty amount,
            // leaves two and saves that bill; a bill with all amounts filled is not saved.
            BillList billList = (BillList) this.getControl("billlistap");
            Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks != null && selectedRowPks.length > 0) {
                // Full bills are loaded by primary key with the cas_paybill metadata, so the entry
                // collection is available.
                DynamicObject[] payBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType("cas_paybill"));
                List<DynamicObject> updateBills = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    boolean isRemove = false;
                    DynamicObjectCollection collection = payBill.getDynamicObjectCollection("entry");
                    Iterator<DynamicObject> iterator = collection.iterator();
                    // Rows are removed through the iterator because removing from the collection
                    // while looping would fail with a ConcurrentModificationException.
                    while (iterator.hasNext()) {
                        DynamicObject object = iterator.next();
                        if (CasHelper.isEmpty(object.get("e_payableamt"))) {
                            iterator.remove();
                            isRemove = true;
                        }
                    }
                    // The flag keeps unchanged bills out of the save call, and one batch save
                    // covers all changed bills.
                    if (isRemove) {
                        updateBills.add(payBill);
                    }
                }
                if (updateBills.size() > 0) {
                    SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
                }
            }
        } else if ("payschback".equals(key)) {
            // Same strictvalidation setting as chargeback, applied to payschback.
            FormOperate operate = (FormOperate) args.getSource();
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
        } else if ("pay".equals(key)) {
            // Decides whether pay runs directly or first opens a form: draft selection for one
            // bill, a rate or date form for several, or a supplement form for one. Each form
            // cancels pay; its result comes back under a callback id.
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Set<Object> selectRowsPks = new HashSet<>();
            selectedRows.forEach(listSelectedRow -> {
                selectRowsPks.add(listSelectedRow.getPrimaryKeyValue());
            });

            CloseCallBack closeCallBack;
            // A non-empty draftids option skips both the draft selection and all pay-confirmation
            // checks below.
            String draftIds = op.getOption().getVariableValue("draftids", "");
            // Only a single bill without draftids is checked for draft selection. It needs cs122
            // on for its org, a draft required by PaymentBillPluginHelper and AUDIT status.
            if (selectRowsPks.size() == 1 && StringUtils.isEmpty(draftIds)) {
                DynamicObject dbData = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("cas_paybill"));
                DynamicObject orgData = (DynamicObject) dbData.get("org");
                Long orgId = (Long) orgData.getPkValue();
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(orgId, "cs122");
                // A single AUDIT bill needing a draft, whose org has cs122 on, opens the draft
                // selection form and cancels pay. The result comes back under
                // KEY_CALLBACK_SELECTDRAFT.
                if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(dbData) && BillStatusEnum.AUDIT.getValue().equals(dbData.getString("billstatus"))) {
                    // 单条付款单需要选择票据时，打开选择票据界面，否则为正常确认付款
                    closeCallBack = new CloseCallBack(this, KEY_CALLBACK_SELECTDRAFT);
                    PayBillListPlugnHelper.showSelectDraftForm(closeCallBack, this.getView(), selectedRows.get(0).getPrimaryKeyValue());
                    args.setCancel(true);
                    return;
                }
            }
            //未选择票据
            if (StringUtils.isEmpty(draftIds)) {
                // A non-empty payConfirm option likewise skips the checks, so only a first, plain
                // pay goes through them.
                String payConfirm = op.getOption().getVariableValue("payConfirm", "");
                if (StringUtils.isEmpty(payConfirm)) {
                    // An empty selection throws instead of showing a tip, which aborts the
                    // operation with the localised message.
                    if (selectedRows.size() <= 0) {
                        throw new KDBizException(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
                    }
                    //cs 1046
                    Object[] pkArray = selectRowsPks.toArray(new Object[0]);
                    QFilter pkFilter = new QFilter("id", "in", pkArray);
                    // Only org and the currency fields are loaded, enough for the cs1046 and
                    // currency consistency checks.
                    DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "org,dpcurrency,basecurrency,isdiffcur", new QFilter[]{pkFilter});
                    //组织集合
                    Set<Long> orgIds = new HashSet<>(10);
                    //本位币是否一致
                    boolean isSameCurrency = true;
                    //付款币别是否一致
                    boolean isSameDpCurrency = true;
                    //是否存在外币付款的单据
                    boolean isForeignCurrency = false;
                    //各组织参数是否一致
                    boolean isSameParam = true;
                    // Zero is the unset marker: the first bill's currency ids replace it, and
                    // later bills are compared against the first.
                    Long preDpCurrencyId = 0L;
                    Long preBasecurrencyId = 0L;
                    //统计根据组织查询cs1046结果集
                    String param = null;
                    // Caches each org's cs1046 values, so the parameter is read once per distinct
                    // org.
                    Map<Long, Set<String>> cs1046Params = new HashMap<>(10);
                    if (payBills != null && payBills.length > 0) {
                        //循环判断组织
                        for (DynamicObject payBill : payBills) {
                            // For a new org, its cs1046 set is turned into a string and compared
                            // with the first org's. Example: org A gives "X" and org B gives
                            // "X,Y", so isSameParam becomes false, and the loop ends before the
                            // throw below.
                            long orgId = (long) payBill.getDynamicObject("org").getPkValue();
                            Set<String> cs1046 = new HashSet<>(1);
                            if (!orgIds.contains(orgId)) {
                                cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                                String setParamToString = PayBillListPlugnHelper.setParamToString(cs1046);
                                if (param == null) {
                                    param = setParamToString;
                                } else if (!param.equals(setParamToString)) {
                                    isSameParam = false;
                                }
                                cs1046Params.put(orgId, cs1046);
                            } else {
                                cs1046 = cs1046Params.get(orgId);
                            }
                            orgIds.add(orgId);
                            //存在异币别需要确认付款的单据，不能批量确认付款。
                            if (payBill.getBoolean("isdiffcur") && cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size() > 1) {
                                // Thrown inside the loop: one different-currency bill with the
                                // DIFF option, in a selection of more than one bill, stops the
                                // whole batch.
                                throw new KDBizException(ResManager.loadKDString("存在异币别需要确认付款的单据，不能批量确认付款。", "PaymentBillList_26", "fi-cas-formplugin"));
                            }
                            //从单据头字段查询数据
                            Long dpcurrencyId = payBill.getDynamicObject("dpcurrency").getLong("id");
                            // A payment currency that differs from the first bill's clears
                            // isSameDpCurrency. The base currency is tracked the same way just
                            // below.
                            if (preDpCurrencyId == 0L) {
                                preDpCurrencyId = dpcurrencyId;
                            } else if (!preDpCurrencyId.equals(dpcurrencyId)) {
                                isSameDpCurrency = false;
                            }
                            Long basecurrencyId = payBill.getDynamicObject("basecurrency").getLong("id");
                            if (preBasecurrencyId == 0L) {
                                preBasecurrencyId = basecurrencyId;
                            } else if (!preBasecurrencyId.equals(basecurrencyId)) {
                                isSameCurrency = false;
                            }
                            // A bill counts as foreign currency when its base and payment
                            // currencies differ, even if all bills share them.
                            if (!basecurrencyId.equals(dpcurrencyId)) {
                                isForeignCurrency = true;
                            }
                        }
                    }
                    // Differing cs1046 settings across orgs always block a batch, even if no bill
                    // would need the setting.
                    if (!isSameParam) {
                        throw new KDBizException(ResManager.loadKDString("所选单据存在多个付款资金组织系统参数“允许确认付款环节更新/补充信息”选项不一致，不能批量确认付款，请重新选择。"
                                , "PaymentBillList_34", "fi-cas-formplugin"));
                    }
                    //各组织参数一致，取第一个组织的cs1046
                    Set<String> cs1046 = cs1046Params.get(orgIds.iterator().next());
                    // Because all orgs share one setting, any org's set stands for all. With
                    // FOREIGN on, mixed payment or base currencies block the batch.
                    if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue()) && (!isSameDpCurrency || !isSameCurrency)) {
                        throw new KDBizException(ResManager.loadKDString("开启了系统参数确认付款环节更新外币业务的付款汇率，但所选存在付款币别、业务主币别不一致的单据，不能批量确认付款，请重新选择。"
                                , "PaymentBillList_35", "fi-cas-formplugin"));
                    }
                    // For several bills, the FOREIGN rate form takes priority over the PAYDATE
                    // date form. With neither, pay runs without a form.
                    if (selectRowsPks.size() > 1) {
                        //存在多个付款币别或存在多个付款日期，展示确认提示界面
                        if (isForeignCurrency && cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                            // 若开启外币汇率，则输入组织外币业务付款汇率，统一应用于所选单据
                            Object pk = selectedRows.get(0).getPrimaryKeyValue();
                            // The rate form is built from the first selected bill only, and the
                            // rate entered there is applied to every selected bill.
                            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill");
                            closeCallBack = new CloseCallBack(this, KEY_DIFFPAY_CALLBACK);
                            PayBillListPlugnHelper.showDiffPayRateForm(closeCallBack, this.getView(), payBill);
                            args.setCancel(true);
                        } else if (cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
                            //选择付款日期
                            closeCallBack = new CloseCallBack(this, KEY_DIFFPAY_CALLBACK);
                            // The pay-date form needs no bill; the date chosen there is applied to
                            // the whole selection.
                            PayBillListPlugnHelper.showDiffPayDateForm(closeCallBack, this.getView());
                            args.setCancel(true);
                        }
                    } else {
                        //单条更新补充信息
                        Object pk = selectedRows.get(0).getPrimaryKeyValue();
                        // A single bill is loaded in full so PaymentBillPluginHelper can decide
                        // from it and cs1046 whether a confirmation form is needed.
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill");
                        // When the form applies, bills whose drafts are all payable drafts and
                        // fee-payment bills skip it and pay runs. Other bills are validated, then
                        // get the form and pay is cancelled.
                        if (PaymentBillPluginHelper.isShowPayConfirm(payBill, cs1046)) {
                            //如果全部是应付票据或为费用付款则不需要处理
                            if (!DraftHelper.isAllPayDrafBill(payBill.getDynamicObjectCollection("draftbill")) && !payBill.getBoolean("feepay")) {
                                //检查关联是否选满，或者存在外币确认的情况，需要补充信息
                                new PaymentPayImpl().validate(payBill);
                                // PaymentPayImpl.validate runs before the form opens, so the bill
                                // is checked before any supplement is entered.
                                closeCallBack = new CloseCallBack(this, KEY_DIFFPAY_CALLBACK);
                                PayBillListPlugnHelper.showDiffPayForm(closeCallBack, this.getView(), payBill);
                                args.setCancel(true);
                            }
                        } else {
                            // Without the form, the bill is only validated and pay continues.
                            new PaymentPayImpl().validate(payBill);
                        }
                    }
                }
            }
        }
        // Invalid counts only on its second, confirmed pass, when the cancellation variable is
        // present; the other four keys count on every pass.
        if (Arrays.asList("unaudit", "chargeback", "invalid", "delete", "pay")
                .contains(key)
                && (!"invalid".equals(key) || "invalid".equals(key) && op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject()))) {
            // Full bills are loaded so PayBillHepler can find their settlement records.
            BillList billList = (BillList) this.getControl("billlistap");
            Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks != null && selectedRowPks.length > 0) {
                DynamicObject[] payBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType("cas_paybill"));
                for (DynamicObject payBill : payBills) {
                    // The first bill with settlement records shows an error, cancels, and stops.
                    // Bills after it are not checked.
                    if (PayBillHepler.getViewSettle(payBill).size() > 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。", "PaymentBillList_36", "fi-cas-formplugin"), String.join(payBill.getString("billno"), "【", "】")));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns TRUE only when draftbill is a non-empty collection. An empty value, as judged by
     * CasHelper, or a zero-size collection gives FALSE.
     */
    private Boolean isDraftBill(DynamicObject payBill) {
        if (CasHelper.isEmpty(payBill.get("draftbill")) || ((DynamicObjectCollection) payBill.get("draftbill")).size() == 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 支付信息变更校验
     *
     * @param chgtype
     * @return
     */
    private boolean payInfoChgvaild(String chgtype) {
        // Checks that one bill can start a payment-info change of the given type. It must still
        // exist, be AUDIT, have matchflag NONE and no open change bill of that type. It must also
        // have neither an entrusting org nor an applying org. Returns true only if every check
        // passes.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行支付信息变更！", "PaymentBillList_10", "fi-cas-formplugin"));
            return false;
        }
        // The status and match flag are read from the database instead of the list row. An empty
        // result means the bill no longer exists, so the list is refreshed.
        DynamicObjectCollection query = QueryServiceHelper.query("cas_paybill", "billstatus,matchflag", new QFilter[]{new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue())});
        if (query.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行支付信息变更！", "PaymentBillList_10", "fi-cas-formplugin"));
            this.getView().invokeOperation("refresh");
            return false;
        }
        // Only AUDIT passes; any other current status is rejected.
        Object newStatus = query.get(0).getString("billstatus");
        if (!newStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有已审核的单据才能进行支付信息变更。", "PaymentBillList_11", "fi-cas-formplugin"));
            return false;
        }
        // Only the NONE match flag may start a change; any other flag value blocks it.
        String matchFlag = query.get(0).getString("matchflag");
        if (!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)) {
            this.getView().showTipNotification(ResManager.loadKDString("已匹配的单据不允许发起变更", "PaymentBillList_50", "fi-cas-formplugin"));
            return false;
        }
        Object selectPk = selectedRows.get(0).getPrimaryKeyValue();
        // A change bill for this source with the same change type, whose iscashconfirm is not "1",
        // counts as a change still in progress. Change bills of the other type do not block.
        Boolean ischangepaych = QueryServiceHelper.exists("cas_paychgbill", new QFilter[]{new QFilter("sourcebillid", "=", selectPk), new QFilter("sourcetype", "=", "cas_paybill"),
                new QFilter("chgtype", "=", chgtype), new QFilter("iscashconfirm", "!=", "1")});
        if (ischangepaych) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据正在变更支付信息流程中，无法再次变更。", "PaymentBillList_12", "fi-cas-formplugin"));
            return false;
        }
        //委托付款、申请付款组织 不支持支付变更
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,entrustorg,applyorg", new QFilter[]{new QFilter("id", "=", selectPk)});
        // Entrusted payments and payments with an applying org cannot change their payment info.
        // An empty org field is taken as absent.
        if (!CasHelper.isEmpty(casPayBill)) {
            if (!CasHelper.isEmpty(casPayBill.get("entrustorg"))) {
                this.getView().showTipNotification(ResManager.loadKDString("委托付款业务不支持支付信息变更。", "PaymentBillList_20", "fi-cas-formplugin"));
                return false;
            }
            if (!CasHelper.isEmpty(casPayBill.get("applyorg"))) {
                this.getView().showTipNotification(ResManager.loadKDString("申请付款组织业务不支持支付信息变更。", "PaymentBillList_21", "fi-cas-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the confirmation dialogs: two steps for cancel pay, then invalid and delete. Any
     * answer other than Yes does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // After the voucher warning, the selection is reloaded and the settlement check runs.
        // cancelpay is invoked only when there are no settlement records; otherwise a second
        // confirmation appears.
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                List<Long> paymentBillPks = new LinkedList<>();
                Iterator iterator = selectedRows.iterator();
                while (iterator.hasNext()) {
                    ListSelectedRow selectedRow = (ListSelectedRow) iterator.next();
                    paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
                }
                QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
                DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_paybill", "id,billno", new QFilter[]{payPidFilter});
                // 校验：结算记录不允许直接操作
                if (!cancelPayCheckSettle(paymentBillPks, payobjs)) {
                    this.getView().invokeOperation("cancelpay");
                }
            }
        }
        // 反结算确认后
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            // Confirming the settlement warning invokes cancelpay directly, with no further checks
            // from this page.
            this.getView().invokeOperation("cancelpay");
        }
        // Sets the cancellation variable on a new option and re-invokes invalid. beforeDoOperation
        // then skips its confirmation and runs the shared settlement-record check.
        if (StringUtils.equals(id, KEY_CANCELLATION) && MessageBoxResult.Yes.equals(res)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(KEY_CANCELLATION, "yes");
            this.getView().invokeOperation("invalid", operateOption);

        }
        // Only Yes re-invokes delete, with delrecpay "1". The option is created either way but
        // used only then.
        if (id.equals(CONFIRM_DEL_CALLBACK)) {
            OperateOption option = OperateOption.create();
            if (MessageBoxResult.Yes.equals(res)) {
                option.setVariableValue("delrecpay", "1");
                this.getView().invokeOperation("delete", option);
            }
        }
    }

    /**
     * Runs after every operation. Successful chargeback or payschback opens the reason form for
     * the successful bills. It also refreshes the list for most keys and chains follow-up actions
     * such as submit after beforesubmit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // The nested negations skip a successful pay or cancelpay. The remaining keys are then
        // checked in order.
        if (!"pay".equals(key) || !operationResult.isSuccess()) {
            if (!"cancelpay".equals(key) || !operationResult.isSuccess()) {
                // The merged bank submission reports success only when it succeeded.
                if ("unitecommitbe".equals(key) && operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("合并提交银企成功！", "PaymentBillList_16", "fi-cas-formplugin"));
                } else if (!"chargeback".equals(key) && !"payschback".equals(key) || !operationResult.isSuccess()) {
                    // Reached for any key except a successful chargeback or payschback, which fall
                    // to the else branch below. Tracking change bills needs success;
                    // chargebacknoreason runs whatever the result.
                    if ("trackdownchgbill".equals(key) && operationResult.isSuccess()) {
                        this.trackdownChgBill();
                    } else if ("chargebacknoreason".equals(key)) {
                        // 针对单据消息提醒自动退单场景类型
                        final String reason = ResManager.loadKDString("自动退单", "PaymentBillList_37", "fi-cas-formplugin");
                        // Sends the successful ids, a fixed localised reason and the chargeback
                        // key to the helper under KEY_CALLBACK_CHARGEBACK. This is the same
                        // handler the chargeback form's close callback reaches.
                        List<Object> successPkIds = operationResult.getSuccessPkIds();
                        Map<String, Object> data = new HashMap<>(16);
                        data.put("billid", successPkIds);
                        data.put("reason", reason);
                        data.put("operateKey", "chargeback");
                        PayBillListPlugnHelper.closeCallBack(KEY_CALLBACK_CHARGEBACK, this.getView(), data);
                    }
                } else {
                    // Example: chargeback succeeds for ids 11 and 12, so chargeBack opens
                    // cas_chargeback with billid "[11,12]" and operateKey chargeback. Without
                    // successful ids, no form opens.
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (!CollectionUtils.isEmpty(successPkIds)) {
                        this.chargeBack(successPkIds, key);
                    }
                }
            }
        }
        // The list view is refreshed after every operation except these five keys, whatever the
        // result.
        boolean refreshFlg = !"refresh".equals(key) && !"exportbylist".equals(key) && !"paypushchg".equals(key) && !"recpushchg".equals(key) && !"modify".equals(key);
        if (refreshFlg) {
            ((ListView) this.getView()).refresh();
        }
        //重提提交
        if ("beforesubmit".equals(key)) {
            // When beforesubmit succeeds for any bill, its own message is hidden and submit is
            // invoked. Submit then passes through the empty-entry removal in beforeDoOperation.
            List<Object> pks = operationResult.getSuccessPkIds();
            if (pks != null && pks.size() > 0) {
                operationResult.setShowMessage(false);
                this.getView().invokeOperation("submit");
            }
        }
        //增加刷新操作
        else if ("chargebackwrite".equals(key) && operationResult.isSuccess()) {
            ((IEntityOperate) e.getSource()).setCancelRefresh(false);
        }
        //补充合同
        else if ("supplecontract".equals(key) && operationResult.isSuccess()) {
            // The contract form opens for the selection only after the supplecontract operation
            // itself succeeded.
            this.openEditView("supplecontract");
        } else if ("paypushchg".equals(key) && operationResult.isSuccess()) {
            boolean flag = this.payInfoChgvaild("paychg");
            if (flag) {
                PayBillListPlugnHelper.payInfoChg("cas_paybill", "payAction", "cas_paychgbill_paychg", null, this.getView());
            }
        } else if ("recpushchg".equals(key) && operationResult.isSuccess()) {
            boolean flag = this.payInfoChgvaild("recchg");
            if (flag) {
                this.openChangeChg("cas_paybill", "recAction");
            }
        } else if ("urgentpay".equals(key) && operationResult.isSuccess()) {
            // Urgent and cancel-urgent show a success tip only when at least one bill succeeded.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("加急成功", "PaymentBillList_38", "fi-cas-formplugin"));
            }
        } else if ("cancelurgentpay".equals(key) && operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消加急成功", "PaymentBillList_39", "fi-cas-formplugin"));
            }
        }
        // Besides the view refresh above, these three keys also invoke the refresh operation after
        // success. The null check guards the result.
        if (Arrays.asList("pay", "cancelpay", "syncbankbillstatus").contains(key) && operationResult != null && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Saves the args, fills the org cache from the org.id filter defaults when it is empty, and
     * clears or replaces default filter values in control-center or track mode. It then sets
     * toolbar visibility from the cached orgs.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String status = (String) listShowParameter.getCustomParam("status");
        String parentFormId = listShowParameter.getParentFormId();
        //获取锁定的组织
        if (null == this.getCachedOrgList()) {
            // The org cache is filled only when it is empty, so later calls from
            // filterContainerSearchClick keep the org list they cached.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    List<Object> defaultValues = filterColumn.getDefaultValues();
                    if (null != defaultValues && defaultValues.size() > 0) {
                        // Blank defaults are dropped and the rest parsed as Long; example:
                        // defaults "100" and "" give the list [100].
                        List<Long> selectedOrgIdList = defaultValues.stream().filter(t -> StringUtils.isNotEmpty(t.toString())).map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
                        this.cacheSelectedOrgIdList(selectedOrgIdList);
                    }
                }
            }
        }
        //如果资金工作台页面进入
        if ((this.isFromControlCenter() && "fca_control_index".equals(parentFormId)) || this.isTrack()) {
            // The control-center condition matches setFilter's; track mode alone also qualifies.
            // Org and bizdate defaults are cleared.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
                if ("billstatus".equals(filterColumn.getFieldName())) {
                    if (EmptyUtil.isNoEmpty(status)) {
                        // A comma-separated status parameter becomes several billstatus defaults;
                        // example: "A,B" becomes ["A", "B"]. An empty status becomes a single
                        // empty default.
                        List defaultValues = Arrays.asList(status.split(","));
                        filterColumn.setDefaultValues(defaultValues);
                    } else {
                        filterColumn.setDefaultValues(new Object[]{""});
                    }
                }
                if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
        // Runs on every initialisation, including the re-run after an org change, so toolbar
        // visibility follows the current org selection.
        this.fillToolBar();
    }

    /**
     * When the searched orgs differ from the cached ones, the new list is cached and
     * filterContainerInit is run again with the saved args, which updates the toolbar.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //获取已经选择的组织
        List<Long> selectedOrgIdList = args.getSelectMainOrgIds();
        // An empty org selection keeps the previous cache and toolbar unchanged.
        if (selectedOrgIdList.size() > 0) {
            //不相等
            List<Object> cachedOrgIdList = this.getCachedOrgList();
            // The lists are compared by their string form, because the cached list comes back from
            // JSON and its number types may differ from Long. Example: a cached [100] and a
            // selected [100] are equal.
            if (null == cachedOrgIdList || !cachedOrgIdList.toString().equals(selectedOrgIdList.toString())) {
                this.cacheSelectedOrgIdList(selectedOrgIdList);
                this.filterContainerInit(this.initArgs);
            }
        }
    }

    /**
     * The list is stored as a JSON string under selectedOrgIdList; null stores a null entry.
     */
    private void cacheSelectedOrgIdList(List<Long> selectedOrgIdList) {
        if (selectedOrgIdList != null) {
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            this.getPageCache().put("selectedOrgIdList", null);
        }
    }

    /**
     * Returns the deserialized list, or null when nothing is cached. Callers convert each element
     * through toString instead of casting it to Long.
     */
    protected List<Object> getCachedOrgList() {
        if (this.getPageCache().get("selectedOrgIdList") != null) {
            return (List) SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
        } else {
            return null;
        }
    }

    /**
     * recbook and endorse are hidden first. They are shown when no orgs are cached, or when any
     * cached org has the draft, check or promissory-note parameter on. If every cached org has all
     * three off, they stay hidden.
     */
    private void fillToolBar() {
        getView().setVisible(false, new String[]{"recbook", "endorse"});
        List<Object> cachedOrgIdList = this.getCachedOrgList();
        if (cachedOrgIdList == null || cachedOrgIdList.size() == 0) {
            getView().setVisible(true, new String[]{"recbook", "endorse"});
            return;
        }
        // The cache is read and parsed a second time; each element is converted through its string
        // form to Long.
        List<Long> cachedOrgList = getCachedOrgList().stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
        for (Long orgId : cachedOrgList) {
            boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
            boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
            boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
            // Example: cached orgs 1 and 2, where only org 2 has ischeck on, shows the buttons
            // when the loop reaches org 2.
            if (false != isdraft || false != ischeck || false != ispromissorynote) {
                getView().setVisible(true, new String[]{"recbook", "endorse"});
                return;
            }
        }
    }

    /**
     * Adjusts the bill form before it opens. Copies get an operate parameter. Existing bills open
     * in the form of their bill type. New bills use the payment type and form id saved by addNew.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        Object billId = showParameter.getPkId();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        OperationStatus operationStatus = showParameter.getStatus();
        // 修改、查看、複製，根据单据类型进入
        if (billId != null) {
            // A primary key together with ADDNEW status means a copy. The operate value comes from
            // the page cache when present, otherwise COPY.
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                //复制状态
                String operate = getPageCache().get("operate");
                if (operate != null) {
                    showParameter.getCustomParams().put("operate", operate);
                } else {
                    showParameter.getCustomParams().put("operate", OperateTypeEnum.COPY);
                }
            } else {
                // Only the bill type is loaded, to choose between the same-name transfer,
                // cross-entity and cash forms. Any other type keeps the default form.
                DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "cas_paybill", "id, billtype");
                DynamicObject billtype = info.getDynamicObject("billtype");
                if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
                    showParameter.setFormId("cas_paybill_synonym");
                    showParameter.setCaption(ResManager.loadKDString("同名转账", "PaymentBillEdit_24", "fi-cas-formplugin"));
                } else if(billtype != null && BillTypeConstants.PAYBILL_SPAN.equals(billtype.getPkValue())){
                    showParameter.setFormId("cas_paybill_spanmainpart");
                    showParameter.setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin"));
                }
                else if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
                    showParameter.setFormId("cas_paybill_cash");
                    showParameter.setCaption(ResManager.loadKDString("现金存取", "PaymentBillEdit_25", "fi-cas-formplugin"));
                }
                // showConer is set for every existing bill opened here, whatever its bill type.
                showParameter.setCustomParam("showConer", true);
            }
        } else if (BillOperationStatus.ADDNEW == billStatus) {
            // 新增根据选择的付款类型操作
            showParameter.getCustomParams().put("paymentType", this.getPageCache().get("paymentType"));
            // 现金存取和同名转账
            String formId = this.getPageCache().get("formId");
            // A blank cached form id keeps the default form. The paymentType parameter is passed
            // even when no type was cached.
            if (!StringUtils.isBlank(formId)) {
                showParameter.setFormId(formId);
            }
            // The adjusted parameter is shown explicitly here; the other branches only modify it.
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 支付变更单联查
     */
    private void trackdownChgBill() {
        // 获取选中行
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Needs exactly one selected bill. One change bill opens directly, in the payee-change
        // form for RECCHG and the payment-change form otherwise. Several change bills open as a
        // read-only list.
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        if (selectedIds.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作！", "AgentPayBillList_20", "fi-cas-formplugin"));
            return;
        }
        // Change bills are found only by sourcebillid, without filtering on source type or change
        // type.
        DynamicObject[] paychgbill = BusinessDataServiceHelper.load("cas_paychgbill", "id,chgtype", new QFilter[]{new QFilter("sourcebillid", "=", selectedIds[0])});
        if (EmptyUtil.isEmpty(paychgbill) || paychgbill.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("此单无变更单", "AgentPayBillList_21", "fi-cas-formplugin"));
            return;
        }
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
            this.getView().showForm(showParameter);
        } else {
            // The list opens in view status, with rights granted, no org isolation, no filter
            // panels and no toolbar. It is filtered to the ids of the change bills found.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setHasRight(true);
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("cas_paychgbill");
            List<QFilter> qFilters = new ArrayList<>();
            Set<Object> pks = new HashSet<>(paychgbill.length);
            for (DynamicObject targetBill : paychgbill) {
                pks.add(targetBill.get("id"));
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // 不显示过滤界面
            showParameter.setShowFilter(false);
            //不显示快捷过滤界面
            showParameter.setShowQuickFilter(false);
            //不显示工具条按钮控制
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.setCustomParam("istmctracebillop", "yes");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 取消付款：检查单据是否已生成凭证及是否存在结算记录
     */
    private void cancelPay() {
        // Builds voucher warnings from the selected bills. It asks for confirmation when any
        // exist, and otherwise goes straight to the settlement check, invoking cancelpay only if
        // that check does not block.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
        } else {
            List<Long> paymentBillPks = new LinkedList<>();
            Iterator iterator = selectedRows.iterator();
            while (iterator.hasNext()) {
                ListSelectedRow selectedRow = (ListSelectedRow) iterator.next();
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            // Only id, number, voucher flag, status and org are loaded. The same array is reused
            // by the settlement check.
            DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_paybill", "id,billno,isvoucher,billstatus,org", new QFilter[]{payPidFilter});
            // 判断凭证是否存在
            StringBuilder sb = new StringBuilder();
            int flag = 0;
            for (DynamicObject obj : payobjs) {
                //不勾选--1勾选未审核--2审核了--3
                int cs116 = SystemParameterHelper.getParameterInteger(obj.getDynamicObject("org").getLong("id"), "cs116");
                //单据没审核--2，不需要删除凭证
                if (3 == cs116) {
                    // Vouchers are checked only for bills whose org has cs116 equal to 3. Other
                    // values skip the check and add no warning.
                    if (VoucherBookHelper.checkVoucherExist(obj.getPkValue(), "cas_paybill")) {
                        flag++;
                        String billno = obj.getString("billno");
                        sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "PaymentBillList_17", "fi-cas-formplugin"), billno));
                    }
                }
            }
            // With one voucher bill, the line break ("\r\n") of its line is dropped and the
            // question is appended. With several, the count goes in the title and
            // the per-bill lines go in the detail. With none, the flow moves straight to the
            // settle check.
            if (flag == 1) {
                this.getView().showConfirm(new StringBuilder(sb.substring(0, sb.length() - 2)).append(ResManager.loadKDString(",是否继续取消付款？", "PaymentBillList_18", "fi-cas-formplugin"))
                        .toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else if (flag > 0) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "PaymentBillList_19", "fi-cas-formplugin"), flag), sb.toString()
                        , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                // With no voucher warnings, a settlement check that finds nothing lets cancelpay
                // run at once.
                if (!cancelPayCheckSettle(paymentBillPks, payobjs)) {
                    this.getView().invokeOperation("cancelpay");
                }
            }
        }
    }

    /**
     * 打开退单界面
     *
     * @param billid 单据列表
     */
    private void chargeBack(List<Object> billid, String operateKey) {
        // Opens the chargeback form as a non-modal window. The bill ids go as a fastjson array
        // string, and the form reports back under KEY_CALLBACK_CHARGEBACK.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_chargeback");
        // JSON.toJSONString turns the list into a single string such as "[11,12]", since the
        // parameter carries one value.
        showParameter.setCustomParam("billid", JSON.toJSONString(billid));
        showParameter.setCustomParam("operateKey", operateKey);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_CHARGEBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 反结算校验
     *
     * @param paymentBillPks
     * @return
     */
    private Boolean cancelPayCheckSettle(List<Long> paymentBillPks, DynamicObject[] payobjs) {
        // Returns TRUE when settlement records exist, after showing a confirmation; the caller
        // then does not invoke cancelpay. A Yes answer invokes it from confirmCallBack. Returns
        // FALSE when none exist.
        Boolean result = Boolean.FALSE;
        // 判断结算记录是否存在
        List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), null);
        // Both queries return bill ids, as main and as assistant party. Their union is matched
        // against the loaded bills' primary keys.
        List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), null);
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainBillIds);
        settleRecordIds.addAll(asstBillIds);
        // Example: three bills, two of them settled, gives a title with the count 2 and one detail
        // line per bill. A single settled bill gets its line trimmed and the question appended
        // instead.
        if (settleRecordIds.size() > 0) {
            StringBuilder settleSb = new StringBuilder();
            int settleFlag = 0;
            for (DynamicObject obj : payobjs) {
                if (settleRecordIds.contains(obj.getPkValue())) {
                    settleFlag++;
                    String billno = obj.getString("billno");
                    settleSb.append(String.format(ResManager.loadKDString("(%s)单据已经完成结算\r\n", "PaymentBillList_28", "fi-cas-formplugin"), billno));
                }
            }
            if (settleFlag == 1) {
                this.getView().showConfirm(new StringBuilder(settleSb.substring(0, settleSb.length() - 1)).append(ResManager.loadKDString("，如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_29", "fi-cas-formplugin"))
                        .toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            } else if (settleFlag > 1) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已经完成结算的单据，如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_30", "fi-cas-formplugin"), settleFlag), settleSb.toString()
                        , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            }
            // 阻断下续操作
            result = Boolean.TRUE;
        }
        // The result is TRUE whenever the id set is non-empty.
        return result;
    }

    /**
     * 查看开票单
     */
    private void viewDrafBill() {
        // Exactly one row is required. The ids of the drafts linked through draftbill, taken from
        // each entry's fbasedataid, are collected and passed to the helper.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if (selectedRowPks.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "PaymentBillList_3", "fi-cas-formplugin"));
        } else if (selectedRowPks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "PaymentBillList_4", "fi-cas-formplugin"));
        } else {
            Object primaryKey = selectedRowPks[0];
            // Only id and draftbill are loaded. A missing or empty draft collection shows a tip
            // and stops.
            DynamicObject paybill = BusinessDataServiceHelper.loadSingle(primaryKey, "cas_paybill", "id,draftbill");
            DynamicObjectCollection draftBills = paybill.getDynamicObjectCollection("draftbill");
            if (draftBills == null || draftBills.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin"));
                return;
            }
            // The HashSet removes duplicate draft ids before they go to the helper.
            Set<Long> idSet = new HashSet<>();
            for (DynamicObject draftBill : draftBills) {
                idSet.add(((DynamicObject) draftBill.get("fbasedataid")).getLong("id"));
            }
            PayBillListPlugnHelper.viewDrafBill(idSet, this.getView());
        }
    }

    /**
     * 打开批量录入界面
     */
    private void viewBatchInput() {
        // Opens cas_batchpaybill as a modal form in edit status under the cas app, with no
        // selection or parameters.
        FormShowParameter showPage = new FormShowParameter();
        //弹出界面设置
        showPage.setFormId("cas_batchpaybill");
        showPage.setAppId("cas");
        showPage.setStatus(OperationStatus.EDIT);
        showPage.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showPage);
    }

    /**
     * Finishes the signature started in beforeItemClick for commitbe. Other callback ids are
     * ignored.
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        // 收付协同：签名成功后重新校验并提交银企
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            // A failed client signature is only logged; commitbe was already cancelled and stays
            // so.
            ClientMethodResult ret = evt.getResult();
            if (ret.getSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                operateOption.setVariableValue("signCallbackFlag", Boolean.TRUE.toString());
                operateOption.setVariableValue("signFirstSave", Boolean.FALSE.toString());
                operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                // Repeats beforecommitbe with the signature result and the clear text, plus flags
                // for a sign callback and no first save. Success invokes commitbe; failure shows
                // the message when there is one.
                OperationResult operationResult = this.getView().invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("commitbe");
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

}
