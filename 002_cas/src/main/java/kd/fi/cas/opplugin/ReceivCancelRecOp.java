/*
 * Cancels the receipt of receipt bills ("cas_recbill") by returning each one to audited status and
 * undoing what receiving created. Before the transaction, settlement-center collection bills are
 * cancelled through a remote "ifm" service. Inside the transaction, vouchers named in the
 * operation options are reversed; downstream bills, links and journal books are removed; the bills
 * are saved; and write-back tasks are queued. Later hooks notify the expense module, write back
 * accumulated amounts, undo voucher checks, register a batch write-back global session, and
 * release locked drafts. The same journal adapter is used by the validator and the cancel step,
 * and the same draft lock helper is used for draft locks and for rollback.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecBillCancelRecForIfmValidator;
import kd.fi.cas.validator.RecBillCancelRecValidator;

/**
 * 取消收款
 */
public class ReceivCancelRecOp extends AbstractOperationServicePlugIn {
    /**
     * Key of the operation option variable that holds a JSON list of voucher ids; the trailing
     * colon is part of the key, and beginOperationTransaction reads it.
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";
    /**
     * One adapter per plugin instance: the cancel validator gets it in onAddValidators, and
     * cancelProcess uses it to cancel the journal books.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    private static final Log logger = LogFactory.getLog(ReceivCancelRecOp.class);
    /**
     * Kept as a field so that rollbackOperation works on the same helper instance that
     * draftBillHandle used to release or lock drafts.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billno");
        lst.add("biztype");
        lst.add("bizdate");
        lst.add("billstatus");
        lst.add("txt_description");
        lst.add("receivingtype");
        lst.add("payertype");
        lst.add("org");
        lst.add("accountbank");
        lst.add("payeebank");
        lst.add("payer");
        lst.add("payerformid");
        lst.add("payeracctbank");
        lst.add("payeraccformid");
        lst.add("payername");
        lst.add("payeracctbanknum");
        lst.add("f7_payerbank");
        lst.add("cashier");
        lst.add("payeedate");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("isagent");
        lst.add("isrefund");
        lst.add("accountcash");
        lst.add("actrecamt");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("localamt");
        lst.add("settletype");
        lst.add("settletnumber");
        lst.add("isvoucher");
        lst.add("confirmlogo");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("realreccompany");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("confirmlogo");
        lst.add("sourcetype");
        lst.add("e_settleorg");
        lst.add("e_dividestatus");
        lst.add("recorg");
        lst.add("e_orgsdividebatch");
        lst.add("issupplecontract");
        lst.add("isorgsdivide");
        lst.add("openorg");

        lst.add("draftbill");
        lst.add("hotaccount");
        lst.add("isused");

        // Nested path to the ids of the drafts in the draftbill multi-value field; draftBillHandle
        // reads fbasedataid.id from each row.
        lst.add(String.join(".", "draftbill", "fbasedataid", "id"));
        // Loads every property of the "entry" entry, including e_corebilltype and
        // e_sourcebillentryid, which the filter in afterExecuteOperationTransaction tests.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        lst.add("acctstatus");
        lst.add("sourcebilltype");
        // Comma-separated draft log ids: getDraftIdLogIdMap parses them, and updateLogIds rewrites
        // them after drafts are released.
        lst.add("logids");
        lst.add("txt_description");
        lst.add("txt_description_tag");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new RecBillCancelRecValidator(journalServiceAdapter));
        validators.add(new RecBillCancelRecForIfmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        for (DynamicObject info : e.getDataEntities()) {//只有是资金归集方式的内部账户-收，才会调用该服务
           if(info.getDynamicObject("receivingtype").get("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
               DispatchServiceHelper.invokeBizService("tmc",
                       "ifm", "InnerAcctCancelRecService", "cancelRec", new Object[] { info.getPkValue() });
           }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String voucheridstr = this.getOption().getVariables().get(PARA_VOUCHERIDS);
        // Voucher ids arrive as a JSON string in the option variables; the Set drops duplicate ids
        // before they are reversed and, on failure, deleted.
        Set<Long> voucherIds = new HashSet<>(SerializationUtils.fromJsonStringToList(voucheridstr, Long.class));
        List<DynamicObject> recDtList = new ArrayList<>(10);
        // 反写凭证
        this.cancelRecReverseVoucher(voucherIds);
        List<WriteBackTaskInfo> refundTaskInfos = new ArrayList<WriteBackTaskInfo>(e.getDataEntities().length);
        List<WriteBackTaskInfo> repayTaskInfos = new ArrayList<WriteBackTaskInfo>(e.getDataEntities().length);

        for (DynamicObject info : e.getDataEntities()) {
            recDtList.add(info);
            // A bill with an empty sourcebilltype gets no write-back task at all.
            if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                // Splits bills by source type: "cfm_loanbill" goes to the REFUND list, and any
                // other non-empty type, for example "ar_finarbill", goes to the CANCELRECEIVE
                // list.
                if ("cfm_loanbill".equals(info.getString("sourcebilltype"))) {// 退回借款
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity(info.getString("sourcebilltype"));// 来源单据类型
                    refundTaskInfos.add(taskInfo);
                } else {// 其他的是还款的
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity(info.getString("sourcebilltype"));// 来源单据类型
                    repayTaskInfos.add(taskInfo);
                }
            }
        }

        // If cancelProcess throws, the method stops here, so no write-back task is queued and no
        // log is written.
        cancelProcess(recDtList, voucherIds);
        // 添加回写任务
        WriteBackTaskHelper.batchAddRealtimeTaskList(refundTaskInfos, WriteBackOperateEnum.REFUND,
                RecWriteBackConsumer.class);// 退回借款
        WriteBackTaskHelper.batchAddRealtimeTaskList(repayTaskInfos, WriteBackOperateEnum.CANCELRECEIVE,
                RecWriteBackConsumer.class);// 还款

        // Operation-log errors are only logged at info level, so a log failure never fails the
        // cancellation.
        try {
            IRecBillOpLog recBillOpLog = new OpLogFactory()
                    .getRecBillOpLogImpl("cancelRecOp");
            recBillOpLog.doRecOpLog(e.getDataEntities());
        } catch (Exception exception) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));//异常吞掉，不影响交易主流程
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Reloads the bills by pk as full cas_recbill objects and indexes them by pk.
        List<Object> recIdList = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getPkValue()).collect(Collectors.toList());
        DynamicObject[] recDts = BusinessDataServiceHelper.load(recIdList.toArray(new Object[]{}), MetadataServiceHelper.getDataEntityType("cas_recbill"));
        Map<Object, DynamicObject> recDtsMap = Arrays.stream(recDts).collect(Collectors.toMap(dataEntity -> dataEntity.getPkValue(), Function.identity()));

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Keeps a bill when its source type is er_dailyloanbill or er_repaymentbill, or when any
        // entry row has core bill type er_repaymentbill and a non-empty e_sourcebillentryid. Since
        // && binds tighter than ||, the er_repaymentbill test stands alone. Example: a bill with
        // no source type but one row of core type er_repaymentbill and source entry id "88" is
        // kept.
        DynamicObject[] reInfos = Arrays.stream(dataEntities).filter(dy ->
                !CasHelper.isEmpty(dy)
                        &&
                        (

                                    (
                                            !CasHelper.isEmpty(dy.getString("sourcebilltype")) && "er_dailyloanbill".equals(dy.getString("sourcebilltype"))
                                            ||
                                            "er_repaymentbill".equals(dy.getString("sourcebilltype"))
                                    )
                                    ||
                                    dy.getDynamicObjectCollection("entry").stream().anyMatch(d ->
                                            "er_repaymentbill".equals(d.getString("e_corebilltype"))
                                                    && !CasHelper.isEmpty(d.getString("e_sourcebillentryid"))
                                    )
                        )
        ).toArray(DynamicObject[]::new);
        if (reInfos.length > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataEntities",reInfos);
            param.put("operate",operationKey);
            param.put("billType","cas_recbill");
            try {
                // Sends the filtered bills, the operation key and the bill type "cas_recbill" to
                // the expense module's write-back service in one call.
                DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{param});
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        for (DynamicObject info : e.getDataEntities()) {

            try {
                if (!CasHelper.isEmpty(info.getString("sourcebilltype"))
                        && !"lc_present".equals(info.getString("sourcebilltype"))) {

                    WriteBackOperateEnum operation = WriteBackOperateEnum.CANCELRECEIVE;
                    if ("cfm_loanbill".equals(info.getString("sourcebilltype"))) {
                        operation = WriteBackOperateEnum.REFUND;
                    }
                }
            } catch (Exception error) {
                logger.error("ReceivCancelRecOp SourceBillWriteBack error : ", error);
            }
            // 反写收款单累计金额
            if (ReceServiceHelper.isNeedWriteBack(info)) {
                RecBillOverAmountHelper.getWriteBackVad(info,
                        WriteBackOperateEnum.CANCELRECEIVE, false);
            }

            // Reads only billstatus from the database, which is the status cancelProcess saved,
            // not the copy in the operation arguments.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPkValue(),
                    info.getDataEntityType().getName(), "billstatus");
            // 单据为已审核状态时取消凭证核对
            if (BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                VoucherCheckHepler.doCancelCoucherCheck(info);
            }


        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), false);

        // Bill ids from the "id" field feed both RecParam and the business info of the global
        // session.
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());

        logger.info("begin RecBillListener : " + recIdList);
        RecParam param = new RecParam();
        param.setIds(recIdList);
        param.setOperate("cancelRec");


        // The call order is needed: begin opens the "cas_batchwriteback" session on the cas route,
        // then business type and the ids as strings are set, then BatchWriteRecTxService is
        // registered with the cancelRec parameters for ar_finarbill.
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("batchwrite");//设置一级业务对象类型
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        ECGlobalSession.setBusinessInfo(recIdStrList);
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", param, "ar_finarbill", "");

        // Releases or updates the draft locks for the bills, and then stores the returned log ids
        // on each bill.
        List<DynamicObject> recDyList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
        //更新票据锁定信息
        draftBillHandle(recDyList);
    }

    /**
     * Reverses the given vouchers using the "voucerOp" option variable; the caller ignores the
     * returned id list.
     */
    private List<Long> cancelRecReverseVoucher(Set<Long> voucherIds) {
        Object voucerOp = this.getOption().getVariables().get("voucerOp");
        return VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
    }

    /**
     * Resets each bill, removes the bills it generated and the links to them, cancels journal
     * books, and saves. On any exception it deletes the reversal vouchers and rethrows as
     * KDBizException, so nothing is saved.
     */
    private void cancelProcess(List<DynamicObject> recDtList, Set<Long> reverVouIds) {
        try {
            List<Long> recBillIdList = new ArrayList<>(10);
            Set<Object> recSet = new HashSet<>(10);
            Set<Object> paySet = new HashSet<>(10);
            Set<Object> apSet = new HashSet<>(10);
            List<Object> cdmRecCon = new ArrayList<>(10);
            for (DynamicObject recBill : recDtList) {
                recBillIdList.add(recBill.getLong("id"));
                // Puts the bill back to audited and clears the cashier and payee date that
                // receiving filled in.
                recBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                recBill.set("cashier", null);
                recBill.set("payeedate", null);
                // Looks up downstream bills of this one, keyed by entity name; each matched type
                // is collected for deletion and its link from this bill is removed.
                Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findTargetBills("cas_recbill", new Long[]{recBill.getLong("id")});
                if (map != null) {
                    for (Map.Entry<String, HashSet<Long>> entry : map.entrySet()) {
                        String targetKey = entry.getKey();
                        HashSet<Long> targetPks = entry.getValue();
                        if ("cas_recbill".equals(targetKey)) {
                            // The tracker result can list the bill itself under cas_recbill, so
                            // its own id is removed to keep it from being deleted.
                            targetPks.remove(recBill.getLong("id"));//排除自己
                            recSet.addAll(targetPks);
                            CasBotpHelper.deleteRation(recBill.getPkValue(), new String[]{targetKey});

                        }
                        if ("cas_paybill".equals(targetKey)) {
                            paySet.addAll(targetPks);
                            CasBotpHelper.deleteRation(recBill.getPkValue(), new String[]{targetKey});

                        }
                        if ("ap_finapbill".equals(targetKey)) {
                            apSet.addAll(targetPks);
                            CasBotpHelper.deleteRation(recBill.getPkValue(), new String[]{targetKey});

                        }
                        if ("cdm_receivablebill".equals(targetKey)) {
                            // Only receivable drafts with source "cas" count; if at least one
                            // exists, the bill loses its settlement number and drafts, and every
                            // target id of that key is queued for casdel.
                            DynamicObject[] draftbills = BusinessDataServiceHelper.load(targetKey, "id", new QFilter[]{new QFilter("id", "in", targetPks).and("source", "=", "cas")});
                            if (draftbills != null && draftbills.length > 0) {
                                // 来源对象模型清空
                                recBill.set("settletnumber", null);
                                recBill.set("draftbill", null);
                                cdmRecCon.addAll(targetPks);
                            }
                        }
                    }
                }
            }
            // Deletes the collected downstream receipt bills, payment bills and payable bills; the
            // sets merge ids that several bills share.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_recbill"), recSet.toArray(new Long[0]));
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_paybill"), paySet.toArray(new Long[0]));
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("ap_finapbill"), apSet.toArray(new Long[0]));

            if (cdmRecCon.size() > 0) {
                // Receivable drafts are removed through the "casdel" operation, not a direct
                // delete, and only when at least one was found.
                OperateServiceHelper.execOperate("casdel", "cdm_receivablebill",
                        cdmRecCon.toArray(), OperateOption.create(), true);
            }

            // Runs in a requires-new transaction, so these link deletions commit apart from the
            // outer operation transaction.
            try (TXHandle tx = TX.requiresNew()) {
                for (DynamicObject recBill : recDtList) {
                    // 来源单据不是应收票据时，删除与应收票据的关联
                    String sourcebilltype = recBill.getString("sourcebilltype");
                    // For a bill not sourced from a receivable draft, removes its links to
                    // cdm_receivablebill on the TMC route and clears its settlement number and
                    // draft fields.
                    if (!"cdm_receivablebill".equals(sourcebilltype)) {
                        CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0], recBill.getLong("id"));
                        // 来源对象模型清空
                        recBill.set("settletnumber", null);
                        recBill.set("draftbill", null);
                    }
                }
            }

            // Cancels the journal entries of all the bills in one call, after downstream cleanup.
            journalServiceAdapter.cancelBooks(recBillIdList);
        } catch (Exception e) {
            // Deletes the reversal vouchers that beginOperationTransaction created, so a failed
            // cancel leaves no reversal behind; the new exception carries only the message.
            if (reverVouIds != null && reverVouIds.size() > 0) {
                OperateServiceHelper.execOperate("delete", "gl_voucher",
                        reverVouIds.toArray(), OperateOption.create());
            }
            throw new KDBizException(e.getMessage());
        }

        // Reached only when cleanup succeeded; it saves the status, cashier, payee date and draft
        // fields set above.
        SaveServiceHelper.save(recDtList.toArray(new DynamicObject[]{}));

    }

    /**
     * Builds one lock record per bill for its draft ids and sends all the records to the draft
     * lock service in one batch. The log ids it returns are then merged into each bill.
     */
    private void draftBillHandle(List<DynamicObject> recDtList) {
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        for (DynamicObject recBillData : recDtList) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBillData.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            // Skips a bill whose settle type is neither draft nor check, whose source is
            // cdm_drafttradebill, or whose description equals the localized text ReceivRecOp_1.
            if ((!typeDraft && !checkDraft) || isFromcdm || isAlloc) {
                logger.info("is not draftType or from cdm" + recBillData.getString("billno"));
                continue;
            }

            DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
            // A bill with no draft rows adds nothing to the batch.
            if (draftDataColl == null || draftDataColl.size() <= 0) {
                continue;
            }
            //查询票据信息
            Set<Long> draftBillIds = draftDataColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount", new QFilter[]{new QFilter("id", "in", draftBillIds)});
            // On duplicate ids the first amount is kept; drafts that were not found have no entry
            // here and fall back to zero below.
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));

            // Maps each draft id to the id of its draft log among the bill's stored logids.
            HashMap<Long, Long> draftIdLogIdMap = getDraftIdLogIdMap(recBillData.getString("logids"), draftBillIds);


            //组装票据锁定信息
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            List<DraftAmountLockSubInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
            draftLockInfo.setSourceBillType(recBillData.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(recBillData.getString("billno"));
            draftLockInfo.setSourceBillId(recBillData.getLong("id"));
            draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
            // The parent record marks an endorsement trade with a cancel-complete operation for
            // this source bill.
            draftLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());

            for (Long lockDraftId : draftBillIds) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // Example: draft 1001 with an available amount of 500 gets a deal amount of 500
                // and is sent; draft 1002 with no amount record gets 0 and is skipped by the check
                // below.
                BigDecimal availableAmount = (draftIdAvailableAmountMap.get(lockDraftId) == null) ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(availableAmount);
                // A draft with no matching log gets log id 0.
                Long billLogId = (draftIdLogIdMap.get(lockDraftId) == null) ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
                if (availableAmount.compareTo(BigDecimal.ZERO) > 0) {
                    saveDraftAmountLockInfos.add(draftAmountLockInfo);
                }
            }
            // A bill becomes a lock record only if at least one of its drafts has a positive
            // available amount.
            if (EmptyUtil.isNoEmpty(saveDraftAmountLockInfos) && saveDraftAmountLockInfos.size() > 0) {
                draftLockInfo.getLockSubInfoList().addAll(saveDraftAmountLockInfos);
                lockInfoList.add(draftLockInfo);
            }
        }

        try {
            List<LockResult> lockResults = new ArrayList<>(10);

            // With an empty batch the service is not called, lockResults stays empty, and no
            // bill's logids are touched.
            if (!CollectionUtils.isEmpty(lockInfoList)) {
                logger.info("ReceivCancelRecOp lockBillsByLog is start," + JSON.toJSONString(lockInfoList));
                lockResults = draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
                logger.info("ReceivCancelRecOp lockBillsByLog is end," + JSON.toJSONString(lockResults));
            }

            // update draft bill logids
            if (!EmptyUtil.isEmpty(lockResults)) {
                // Every bill in the list is passed to updateLogIds, which finds its own successful
                // result by source bill id.
                DynamicObject[] dataEntities = recDtList.toArray(new DynamicObject[0]);
                for (DynamicObject data : dataEntities) {
                    updateLogIds(lockResults, data);
                }
            }
        } catch (Exception e) {
            logger.error("ReceivCancelRecOp tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            // Logs the full stack trace and rethrows the same exception, so the operation fails.
            throw e;
        }
    }

    /**
     * Parses the comma-separated log ids, where a non-numeric item throws NumberFormatException,
     * loads those cdm_draftbill_log rows, and maps each draft that has a log to the log id. If
     * several logs point to one draft, the last one loaded wins. Example: "7,8" with log 7 for
     * draft 1001 and log 8 for draft 1002 gives {1001=7, 1002=8}.
     */
    private HashMap<Long, Long> getDraftIdLogIdMap(String logIds, Set<Long> lockedDaftIds) {
        HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
        // An empty logids string or an empty draft id set returns an empty map without a query.
        if (EmptyUtil.isNotEmpty(logIds) && !EmptyUtil.isEmpty(lockedDaftIds)) {
            String[] logIdsArr = logIds.split(",");
            List<Long> logIdList = new ArrayList<>(10);
            for (String logId : logIdsArr) {
                logIdList.add(Long.parseLong(logId));
            }
            QFilter qFilter = new QFilter("id", "in", logIdList);
            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid", qFilter.toArray());
            for (DynamicObject draftBillLog : draftBillLogs) {
                for (long lockedDaftId : lockedDaftIds) {
                    if (lockedDaftId == draftBillLog.getLong("draftid")) {
                        draftIdLogIdMapDB.put(lockedDaftId, draftBillLog.getLong("id"));
                    }
                }
            }
        }
        return draftIdLogIdMapDB;
    }

    /**
     * Merges the log ids from this bill's successful lock result into the ids already stored in
     * logids, then saves the field at once.
     */
    private void updateLogIds(List<LockResult> lockResults, DynamicObject data) {
        if (!EmptyUtil.isEmpty(lockResults) && EmptyUtil.isNoEmpty(data)) {
            String logIdsDB = data.getString("logids");
            Set<Long> logIdsDBSet = new HashSet<>();
            StringBuilder updateLogIdsStr = new StringBuilder();
            if (EmptyUtil.isNotEmpty(logIdsDB)) {
                String[] logIdsDBArr = logIdsDB.split(",");
                logIdsDBSet = Arrays.stream(logIdsDBArr).map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            }
            Map<Long, Long> billIdLogIdMap = new HashMap<>(10);
            for (LockResult lockResult : lockResults) {
                boolean isSuccess = lockResult.isSuccess();
                if (isSuccess) {
                    // Only successful results whose source bill id matches this bill count; if
                    // several match, the last one's map is used.
                    if (lockResult.getSourceBillId() == data.getLong("id")) {
                        billIdLogIdMap = lockResult.getBillIdLogIdMap();
                    }
                }
            }
            Collection<Long> logIdsColl = billIdLogIdMap.values();
            // The union drops duplicates; HashSet order decides the order of the ids in the
            // written string.
            logIdsDBSet.addAll(logIdsColl);
            for (Long logId : logIdsDBSet) {
                updateLogIdsStr.append(logId).append(",");
            }
            // Trims the trailing comma; for example ids {7, 9} build "7,9," and become "7,9",
            // while an empty set leaves "".
            if (EmptyUtil.isNotEmpty(updateLogIdsStr.toString())) {
                updateLogIdsStr = new StringBuilder(updateLogIdsStr.substring(0, updateLogIdsStr.length() - 1));
            }
            data.set("logids", updateLogIdsStr.toString());
            // Updates each bill on its own, after the bill save done in cancelProcess.
            SaveServiceHelper.update(new DynamicObject[]{data});
        }
    }

    /**
     * Creates a reversing copy of oldRecBill through RecBillHepler and links it as a target of
     * recBill. It returns null when oldRecBill is null or no reversal is produced.
     */
    private DynamicObject redOrderOffset(DynamicObject recBill, DynamicObject oldRecBill) {
        if (oldRecBill == null) {
            return null;
        }
        DynamicObject newRecBill = RecBillHepler.dealReverse(oldRecBill);
        if (newRecBill == null) {
            return null;
        }
        CasBotpHelper.saveRelation("cas_recbill", recBill.getLong("id"), "cas_recbill", newRecBill.getLong("id"));
        return newRecBill;
    }

    /**
     * 事务回滚
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Rolls back through the draft lock helper instance that draftBillHandle used for this
        // operation.
        this.draftLockServiceHelper.rollback();
    }
}
