/*
 * Checks a batch of receipt bills (cas_recbill) before a "cancel receipt" operation. Failing bills
 * get error messages, and a blocking downstream bill throws an exception. validate first collects
 * ids and checks transaction locks and closed accounts. It then loads status, refund and
 * red-reversal flags, vouchered settlement records and journal cancel-book errors in batches, so
 * the per-bill loop can use lookups. Inside the loop, settleValidate asks the AP service about
 * unsettling, and validataVoucher adds each bill's voucher ids to a shared list. That list is
 * written as JSON into the option variable "voucherIds:" for later steps, and
 * billReverseOpValidate then checks the tracked downstream bills.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单取消收款操作校验器
 */
public class RecBillCancelRecValidator extends AbstractValidator {
    /**
     * Option variable key under which the voucher ids gathered during validate are stored as a
     * JSON string for the steps that run after validation.
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";
    private static final Log logger = LogFactory.getLog(RecBillCancelRecValidator.class);
    /**
     * Set by the constructor; validate calls it unconditionally to collect cancel-book errors per
     * bill id, so it must not be null.
     */
    private JournalServiceAdapter journalServiceAdapter = null;

    public RecBillCancelRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    /**
     * Errors are attached with addMessage/addErrorMessage rather than thrown, so one bill can
     * collect several messages. Only billReverseOpValidate at the end throws, which stops the
     * whole batch.
     */
    @Override
    public void validate() {

        // Bill primary keys in dataEntities order, passed as arrays to the settlement-record
        // voucher queries.
        List<Long> recBillPks = new LinkedList();
        // Operation variables. Only "byfca" is read here, and the voucher ids are written back
        // into the same option at the end.
        Map<String, String> param = getOption().getVariables();

        //排除分布式事务中的数据源
        List<String> ids = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getString("id"))
                .collect(Collectors.toList());
        // Returns the subset of ids still held by a distributed transaction. Such a bill gets an
        // error but is still added to recBillPks and run through every later check.
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        for (ExtendedDataEntity data : dataEntities) {
            //排除分布式事务中的数据源
            if (lockedIds.contains(data.getDataEntity().getString("id"))) {
                String error = ResManager.loadKDString("还在分布式事务中，不能操作.", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, error, ErrorLevel.Error);
            }
            // The cast requires the bill primary key to be a Long; the same value is later used to
            // look up infoMap and errorResult.
            recBillPks.add((Long) data.getBillPkId());
            DynamicObject accountbank = data.getDataEntity().getDynamicObject("accountbank");
            // Only a present bank account whose acctstatus is exactly "closed" blocks the bill; a
            // bill with no account passes this check.
            if (CasHelper.isNotEmpty(accountbank) && "closed".equals(accountbank.getString("acctstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("收款账户状态是已销户状态不允许操作取消收款", "RecBillCancelRecValidator_5",
                        "fi-cas-opplugin", new Object[0]));
            }

        }


        Set<Long> recPksWithSettleRecordsVouchered = new HashSet<Long>();
        //根据结算记录调用结算管理的结算记录查询接口，判断该收款单是否存在已生成凭证的结算记录。
        QFilter otherFilter = new QFilter("isvoucher", "=", "1");
        // Bills whose settlement records have isvoucher = 1 are found both where the receipt is
        // the main bill and where it is the assistant bill. Both lists go into one Set, so a bill
        // found both ways appears once.
        List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ar_settlerecord", "cas_recbill", recBillPks.toArray(), otherFilter);
        List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ar_settlerecord", "cas_recbill", recBillPks.toArray(), otherFilter);
        recPksWithSettleRecordsVouchered.addAll(mainBillIds);
        recPksWithSettleRecordsVouchered.addAll(asstBillIds);

        // Primary-key set used as the "id in" filter for every batch query below.
        Set<Object> recIdSet = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getPkValue())
                .collect(Collectors.toSet());

        //批量获取信息
        DynamicObject[] infoDts = BusinessDataServiceHelper.load("cas_recbill",
                "isrefund,hotaccount,org,confirmlogo,sourcebilltype,sourcebillid",
                new QFilter[]{new QFilter("id", "in", recIdSet)});
        // Keyed by id so the loop can read refund, red-reversal and confirm flags per bill. A bill
        // missing from the load has no entry, and the loop then skips every check inside the info
        // block, including the journal error.
        Map<Long, DynamicObject> infoMap = Arrays.stream(infoDts).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        // Maps each bill id to the in-memory entity. It is handed to the journal adapter and later
        // to billReverseOpValidate to name the source receipt in its message.
        Map<Long, DynamicObject> recIdMap = Arrays.stream(dataEntities).collect(Collectors.toMap(e -> {
            return e.getDataEntity().getLong("id");
        }, (p) -> {
            return p.getDataEntity();
        }));

        //获取所有的已收款状态的ID
        List<Object> rightStatusBatch = BillStatusHelper.isRightStatusBatch("cas_recbill", recIdSet, BillStatusEnum.PAY);

        //结算信息
        DynamicObject[] arSettlerecords = SettleRecordQueryHelperForCas.getSettleRecords("ar_settlerecord", "id,mainbillid", "cas_recbill", recIdSet.toArray(new Object[0]), new QFilter("mainbillid", "in", recIdSet));
        // Settlement records keyed by main bill id; when several records share one main bill id,
        // the merge function keeps the first one met.
        Map<Object, DynamicObject> arSettlerecordsMap = Arrays.stream(arSettlerecords).collect(
                Collectors.toMap((p) -> {
                    return p.get("mainbillid");
                }, Function.identity(), (e1, e2) -> e1));

        // Same as above, but keyed by the entry-level bill id, again keeping the first record per
        // key.
        DynamicObject[] arEntrySettlerecords = SettleRecordQueryHelperForCas.getSettleRecords("ar_settlerecord", "id,entry.billid", "cas_recbill", recIdSet.toArray(new Object[0]), new QFilter("entry.billid", "in", recIdSet));
        Map<Object, DynamicObject> arEntrySettlerecordsMap = Arrays.stream(arEntrySettlerecords).collect(
                Collectors.toMap((p) -> {
                    return p.get("entry.billid");
                }, Function.identity(), (e1, e2) -> e1));

        // Filled by validateCancelBooks with one exception per failing bill id. The loop turns
        // each one into an error using the exception's message.
        Map<Long, Exception> errorResult = new HashMap<>(16);
        // The third argument is a fresh map that nothing here reads afterwards.
        journalServiceAdapter.validateCancelBooks(recIdMap, errorResult, new HashMap<>(16));
        //校验凭证是否已过账
        ArrayList<Long> voucherList = new ArrayList<>();

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject recBill = data.getDataEntity();
            // rightStatusBatch holds only the ids that BillStatusHelper reports as being in the
            // PAY status; any other bill gets an error.
            if (!rightStatusBatch.contains(recBill.getPkValue())) {
                this.addErrorMessage(data, ResManager.loadKDString("只有已收款状态的单据允许取消收款！", "ReceivErrorCode_1",
                        "fi-cas-business", new Object[0]));
            }
            Boolean isUsed = recBill.getBoolean("isused");
            if (isUsed) {
                this.addErrorMessage(data, ResManager.loadKDString("收款单已被使用，不能取消收款!", "ReceivErrorCode_1", "fi-cas-business",
                        new Object[0]));
            }
            // When the caller sets byfca to "true", the transfer-down and transfer-up source
            // checks are skipped. Any other value, including a missing one, applies them.
            if (!"true".equals(param.get("byfca"))) {
                if ("fca_transdownbill".equals(recBill.getString("sourcebilltype"))) {
                    this.addErrorMessage(data, ResManager.loadKDString("下拨单生成的收款单不允许取消收款。", "RecBillCancelRecImpl_0", "fi-cas-business", new Object[0]));
                }
                if ("fca_transupbill".equals(recBill.getString("sourcebilltype"))) {
                    this.addErrorMessage(data, ResManager.loadKDString("上划单生成的收款单不允许取消收款。", "RecBillCancelRecImpl_5", "fi-cas-business", new Object[0]));
                }
            }

            DynamicObject org = recBill.getDynamicObject("org");
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            // Only bills with linked drafts are checked. Every linked draft must match the filter
            // below or the bill is rejected.
            if (draftbillColl.size() > 0) {
                List<Long> draftBillIds = draftbillColl.stream().map((v) -> {
                    return v.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                QFilter tQFilter = new QFilter("id", "in", draftBillIds);
                QFilter casSource = new QFilter("source", "=", "cas");
                // Drafts whose source is "cas" pass outright. Any other draft must be audited,
                // have a draftbillstatus in the configured allowed list and have
                // draftbilltranstatus "success".
                QFilter orCasSource = new QFilter("source", "!=", "cas");
                orCasSource.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                // The allowed statuses come from the cdm app parameter noticeclaimallowstatus,
                // read for the bill's org as a comma-separated string.
                String noticeClaimAllowStatus = (String)SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "noticeclaimallowstatus");
                List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
                List<String> draftBillStatusList = new ArrayList();
                Iterator<String> it = allowStatusList.iterator();

                // Blank entries from split are dropped, so "A,,B" yields ["A","B"] and the "in"
                // filter holds only real statuses.
                while(it.hasNext()) {
                    String allowStatus = it.next();
                    if (!EmptyUtil.isEmpty(allowStatus)) {
                        draftBillStatusList.add(allowStatus);
                    }
                }

                orCasSource.and("draftbillstatus", "in", draftBillStatusList);
                orCasSource.and("draftbilltranstatus", "=", "success");
                tQFilter.and(casSource.or(orCasSource));
                DynamicObject[] draftDataArr = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id", new QFilter[]{tQFilter});
                // The check compares counts. With 3 linked drafts of which only 2 match the
                // filter, 2 rows load, 3 != 2, and the bill gets the error.
                if (draftDataArr == null || draftBillIds.size() != draftDataArr.length) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("%s不在允许收款关联的票据状态范围内，暂不支持取消收款。",
                            "RecBillCancelRecImpl_6", "fi-cas-opplugin", new Object[0]),
                            String.join(recBill.getString("billno"), "【", "】")));
                }
            }

            //无来源单据类型但已关联付款单的收款单不允许取消收款
            Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(recBill.getLong("id"),recBill.getDataEntityType().getName(),"cas_paybill");
            // Fires only when the bill has no sourcebilltype yet BOTP links it back to at least
            // one payment bill.
            if(CasHelper.isEmpty(recBill.getString("sourcebilltype"))  && !CasHelper.isEmpty(srcBill)){
                addErrorMessage(data, ResManager.loadKDString("收款单已关联付款单不允许取消收款。",
                        "RecBillCancelRecImpl_1", "fi-cas-business", new Object[0]));
            }

            //结算记录校验
            this.settleValidate(data);

            //判断是否过账
            boolean validataVoucher = validataVoucher(recBill, voucherList);
            // validataVoucher has already added this bill's vouchers to voucherList before
            // returning, so the list also holds vouchers of bills that fail here.
            if (!validataVoucher) {
                this.addErrorMessage(data, ResManager.loadKDString("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。",
                        "RecBillCancelRecImpl_3", "fi-cas-business", new Object[0]));
            }

            Long billPkId = (Long) data.getBillPkId();
            // Uses the set built before the loop from settlement records marked isvoucher = 1.
            if (recPksWithSettleRecordsVouchered.contains(billPkId)) {
                this.addErrorMessage(data, ResManager.loadKDString("收款单对应的结算记录已经生成凭证，不能取消收款。",
                        "RecBillCancelRecValidator_1", "fi-cas-opplugin", new Object[0]));
            }

            DynamicObject info = infoMap.get(billPkId);
            // Every check in this block depends on the batch-loaded info row; without it they are
            // all skipped.
            if (!CasHelper.isEmpty(info)) {
                Boolean isrefund = info.getBoolean("isrefund");
                if (isrefund) {
                    this.addErrorMessage(data, ResManager.loadKDString("已确认退票的收款单不允许取消收款。",
                            "RecBillCancelRecValidator_0", "fi-cas-opplugin", new Object[0]));
                }
                //需要校验 通知单生成的收款单不允许取消收款 包含红冲状态
                boolean billFlag = info.getBoolean("confirmlogo");
                // A bill from a claim notice (confirmlogo set) in a red-reversal state gets this
                // message. The next check matches the same hotaccount values, so such a bill
                // receives both messages.
                if (billFlag && (HotAccountEnum.HOTBILL.getValue().equals(info.getString("hotaccount"))
                        || HotAccountEnum.HOTEDBILL.getValue().equals(info.getString("hotaccount")))) {
                    this.addErrorMessage(data, ResManager.loadKDString("认领通知单生成的收款单已发生红冲业务，不允许取消收款。",
                            "RecBillCancelRecValidator_2", "fi-cas-opplugin", new Object[0]));
                }

                // Both HOTBILL and HOTEDBILL count as red reversal having happened, whatever the
                // confirm flag.
                if (HotAccountEnum.HOTEDBILL.getValue().equals(info.getString("hotaccount"))
                        || HotAccountEnum.HOTBILL.getValue().equals(info.getString("hotaccount"))) {
                    this.addErrorMessage(data, ResManager.loadKDString("收款单已发生红冲业务，不允许取消收款。",
                            "RecBillCancelRecValidator_2", "fi-cas-opplugin", new Object[0]));
                }

                DynamicObjectCollection recEntryCol = data.getDataEntity().getDynamicObjectCollection("entry");
                boolean matchBoolean = false;
                // The scan stops at the first entry flagged as matched to a sales order or
                // contract; one match is enough to block.
                for (DynamicObject recEntry : recEntryCol) {
                    if (recEntry.getBoolean("e_matchselltag")) {
                        matchBoolean = true;
                        break;
                    }
                }
                if (matchBoolean) {
                    this.addErrorMessage(data, ResManager.loadKDString("本笔收款已完成与销售订单/销售合同的匹配，不允许取消收款，如需继续操作，请先前往【销售管理】/【合同管理】取消匹配。",
                            "RecBillCancelRecValidator_3", "fi-cas-opplugin", new Object[0]));
                }

                // The exception text comes straight from the journal adapter and is shown as is.
                Exception exception = errorResult.get(billPkId);
                if (null != exception) {
                    this.addErrorMessage(data, exception.getMessage());
                }
            }
        }
        //将凭证ID传给后续操作
        this.getOption().setVariableValue(PARA_VOUCHERIDS, SerializationUtils.toJsonString(voucherList));

        //校验下游单据是否为暂存状态
        this.billReverseOpValidate(recIdSet, recIdMap);
    }

    /**
     * Looks up downstream bills of the receipts through the BOTP tracker. It throws a KDException
     * at the first downstream bill that is not in the saved state, so the whole operation fails
     * rather than one bill. The ids in recIdSet must be Long, because they are copied into a
     * Long[] and any other type makes the copy fail.
     */
    public void billReverseOpValidate(Set<Object> recIdSet, Map<Long, DynamicObject> recIdMap) {
        //错误信息拼接
        String infoBillName = "";
        String infoBillNumber = "";
        String billno = "";

        // Only these four downstream types are examined; any other tracked target type is ignored.
        List<String> targetStrings = Arrays.asList("cas_recbill", "cas_paybill", "ap_finapbill", "cdm_receivablebill");
        // Result maps each downstream entity name to the set of its bill ids linked to these
        // receipts.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_recbill", recIdSet.toArray(new Long[0]));
        if (CasHelper.isNotEmpty(targetBills)) {
            Iterator entryIterator = targetBills.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, HashSet<Long>> entry = (Map.Entry) entryIterator.next();
                String targetKey = entry.getKey();
                HashSet<Long> sourcePks = entry.getValue();
                if (targetStrings.contains(targetKey)) {
                    // Loads the full downstream bills of this type so that billstatus, source,
                    // billno and org.name can be read.
                    DynamicObject[] destBills = BusinessDataServiceHelper.load(sourcePks.toArray(), MetadataServiceHelper.getDataEntityType(targetKey));

                    for (DynamicObject destBill : destBills) {
                        Boolean notDraft = false;
                        // A cdm_receivablebill blocks only when it is not saved and its source is
                        // "cas". Any other listed type blocks whenever its billstatus differs from
                        // the SAVE value.
                        if ("cdm_receivablebill".equals(targetKey)) {
                            if (!BillStatusEnum.SAVE.getValue().equals(destBill.getString("billstatus")) && "cas".equals(destBill.getString("source"))) {
                                notDraft = true;
                            }
                        } else if (!BillStatusEnum.SAVE.getValue().equals(destBill.getString("billstatus"))) {
                            notDraft = true;
                        }

                        if (notDraft) {
                            // Traces the blocking bill back to its source receipts. Receipts
                            // outside this batch are skipped, and the last one in the batch that
                            // is met provides the name and number for the message.
                            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(targetKey, new Long[]{destBill.getLong("id")});
                            HashSet<Long> recId = sourceBills.get("cas_recbill");
                            Iterator<Long> recIdIterator = recId.iterator();
                            while (recIdIterator.hasNext()) {
                                Long sourceBillId = recIdIterator.next();
                                DynamicObject infoBill = recIdMap.get(sourceBillId);
                                // A source receipt outside this batch is not named.
                                if (infoBill == null) {
                                    continue;
                                }
                                infoBillName = infoBill.getDataEntityType().getDisplayName().getLocaleValue();
                                infoBillNumber = infoBill.getString("billno");
                            }
                            billno = destBill.getString("billno");
                            // Arguments fill the template in order: receipt number, receipt type
                            // name, downstream org name, downstream number, downstream type, then
                            // that number and type again for the "reverse first" part.
                            throw new KDException(ResManager.loadKDString(String.format(ResManager.loadKDString("%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s",
                                            "ValidateReclateOperation_1", "fi-cas-business", new Object[0]),
                                    infoBillNumber, infoBillName, destBill.getString("org.name"), billno,
                                    destBill.getDataEntityType().getDisplayName(), billno, destBill.getDataEntityType().getDisplayName()), "ValidateReclateOperation_0", "fi-cas-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 结算记录校验
     *
     * @param dataEntity 收款单数据
     */
    private void settleValidate(ExtendedDataEntity dataEntity) {
        DynamicObject recBill = dataEntity.getDataEntity();
        // Two queries per bill, with no extra filter, test whether any settlement record refers to
        // the receipt as main or assistant bill. The AP service is called only if one does.
        boolean existsByMain = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ar_settlerecord", "cas_recbill", new Object[]{recBill.getPkValue()}, null);
        boolean existsByAsst = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ar_settlerecord", "cas_recbill", new Object[]{recBill.getPkValue()}, null);
        if (existsByMain || existsByAsst) {
            // Asks the AP service whether this receipt can be unsettled. A null result means no
            // objection and ends the check.
            Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "AutoUnSettleValidate", "unSettleValidate", new Object[]{recBill});
            if (result == null) {
                return;
            }
            // Default text used when the service reports failure but gives no error details.
            String messages = ResManager.loadKDString("上游单据反写校验异常", "WriteBackTaskHelper_0", "fi-cas-bussiness", new Object[0]);
            OperationResult operationResult = null;
            try {
                // Only an OperationResult is inspected; any other return type leaves
                // operationResult null and the check passes.
                if (result instanceof OperationResult) {
                    operationResult = (OperationResult) result;
                }

                if (operationResult == null) {
                    return;
                }
                ValidateResultCollection validateResults = operationResult.getValidateResult();
                List<ValidateResult> validateErrors = validateResults.getValidateErrors("");
                // On failure, the message comes from the first validate error and is replaced by
                // that error's first detail message when one exists.
                if (!operationResult.isSuccess()) {
                    logger.info("校验结果集：" + validateErrors.size());
                    if (validateErrors != null && validateErrors.size() > 0) {
                        List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                        messages = validateErrors.get(0).getMessage();
                        if (allErrorInfo != null && allErrorInfo.size() > 0) {
                            logger.info("结果集" + allErrorInfo.get(0).getMessage());
                            messages = allErrorInfo.get(0).getMessage();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while reading the result is only logged. The error below is still
                // added if the result was unsuccessful, using whichever message was set by then.
                logger.info("WriteBackResultDeal" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            // Adds at most one message per bill, even when the service reports several errors.
            if (operationResult != null && !operationResult.isSuccess()) {
                this.addErrorMessage(dataEntity, messages);
            }
        }
    }

    /**
     * Returns false only when the bill's org has parameter cs114 = "1", vouchers were built for
     * the bill, and VoucherBookHelper does not confirm them as posted. Found voucher ids are
     * appended to voucherList either way.
     */
    private boolean validataVoucher(DynamicObject recBill, List<Long> voucherList) {
        // The org set covers the whole batch and is rebuilt on each call, so one parameter lookup
        // serves any bill's org.
        Set<Long> recOrgIdSet = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(recOrgIdSet));

        String orgId = recBill.getDynamicObject("org").getString("id");
        // The parameter map is read with the org id as a string. cs114 equal to "1" turns the
        // posting check on, and any other value skips it.
        String cs114 = (String) systemParamsMap.get(orgId).get("cs114");
        if ("1".equals(cs114)) {
            // Vouchers already built for this receipt. If none exist, the bill passes without
            // touching voucherList.
            Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(recBill.getPkValue()), "cas_recbill");
            if (vouchers == null || vouchers.size() == 0) {
                return Boolean.TRUE;
            }
            // These ids end up in the "voucherIds:" option variable for the later steps.
            voucherList.addAll(vouchers);
            //校验凭证是否已过账
            return VoucherBookHelper.checkVoucherIsPost(vouchers);
        } else {
            // Voucher checking is off for this org, so the bill passes and adds no voucher ids.
            return Boolean.TRUE;
        }
    }
}
