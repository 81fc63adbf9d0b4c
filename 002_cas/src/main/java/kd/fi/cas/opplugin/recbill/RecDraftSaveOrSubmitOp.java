/*
 * Keeps draft lock ledger records in step with the draft entries of receipt bills when those bills
 * are saved or submitted. beforeExecuteOperationTransaction loads the stored draftbill and logids
 * of the bills being processed. endOperationTransaction then compares, bill by bill, the drafts in
 * that stored copy with the drafts in the current entries. From that comparison it builds
 * DraftLockInfo requests and sends them through one shared DraftLockServiceHelper, which
 * rollbackOperation also uses. Ledger ids returned by the lock service are written back into each
 * bill's logids field and saved at once.
 */
package kd.fi.cas.opplugin.recbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockInfo;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecDraftSaveValidator;

/**
 * 收款单的保存/提交操作处理
 */
public class RecDraftSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(RecDraftSaveOrSubmitOp.class);

    /**
     * Filled from the data entities in endOperationTransaction, then handed as a whole list to
     * lockOrReleaseDraft.
     */
    private List<DynamicObject> successRecBills = new ArrayList<>();

    /**
     * Copies of the bills as stored before this operation's writes, holding only draftbill and
     * logids; lockOrReleaseDraft reads them to learn which drafts each bill had already locked.
     */
    private DynamicObject[] dbRecBills = null;

    /**
     * Requests later sent to changeDraftLock; each names a source bill and a target bill.
     */
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();

    /**
     * Requests later sent to releaseOrLockDraft; one request can carry DELETE sub-infos for
     * released drafts and PROCESS sub-infos for drafts to lock.
     */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();

    /**
     * One helper instance per plugin, so rollbackOperation rolls back through the same object that
     * made the lock calls.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that lockOrReleaseDraft and updateLogIds read from the data entities, so
        // they are loaded with each bill.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("draftbill");
        fieldKeys.add("actrecamt");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("logids");
        fieldKeys.add("settletype");
        //交易摘要
        fieldKeys.add("txt_description");
        //数字标签
        fieldKeys.add("txt_description_tag");
        //单据编号
        fieldKeys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // RecDraftSaveValidator is registered here, so its checks run on the bills before the
        // transaction starts.
        super.onAddValidators(args);
        //保存校验
        args.addValidator(new RecDraftSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs before the transaction writes, so the load below still returns the old draft
        // entries and logids. For example, a bill stored with drafts A and B and now edited to B
        // and C is loaded here with A and B.
        List<Object> recBillIds = Stream.of(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        dbRecBills = BusinessDataServiceHelper.load("cas_recbill", "draftbill,logids", new QFilter[]{new QFilter("id", "in", recBillIds)});
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Called at the end of the operation transaction, once the bills have been written; lock
        // calls made from here are undone through rollbackOperation.
        for (DynamicObject recBill : e.getDataEntities()) {
            //获取本次操作成功过的收款单
            successRecBills.add(recBill);
        }
        //处理被锁定的票据
        lockOrReleaseDraft(successRecBills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Calls rollback on the shared helper that lockOrReleaseDraft used for its lock calls.
        super.rollbackOperation(e);
        draftLockServiceHelper.rollback();
    }


    /**
     * 计算票据锁定金额
     * @param recBills
     * @return
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> recBills) {
        // For each bill settled by draft or check, compares the drafts in its stored copy with
        // those in its current entries and queues one lock request. It then calls the lock service
        // and writes the returned ledger ids back to the bills.
        logger.info("lockOrReleaseDraft is start");
        // Returned unchanged when no request is queued.
        List<LockResult> resultList = new ArrayList<>(8);//接口返回
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            String txt_description = recBill.getString("txt_description");
            //判断 结算类型是票据，源单子类型不是
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // Compares the transaction description with the localized text loaded under key
            // ReceivRecOp_1 of fi-cas-opplugin.
            boolean isAlloc = ResManager.loadKDString("票据池内背书","ReceivRecOp_1",
                    "fi-cas-opplugin",new Object[0]).equals(txt_description);
            //当结算类型是票据才执行以下操作
            if ((!typeDraft && !checkDraft) || isFromcdm || isAlloc) {
                logger.info("is not draftType or is from cdm" + recBill.getString("billno"));
                continue;
            }
            // Drafts referenced by the stored copy of this bill; stays empty for a bill with no
            // stored copy.
            Set<Long> lockedDaftIds = new HashSet<>();//数据库中当前收款单锁定的票据id
            Set<Long> needLockDraftIds = new HashSet<>();//本次需要锁定的票据id
            HashMap<Long, BigDecimal> draftIdAvailableAmountMapDB = new HashMap<>(10);
            HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
            DynamicObjectCollection newDrafts = recBill.getDynamicObjectCollection("draftbill");
            // Each entry row holds the draft in fbasedataid; the set drops a draft listed twice.
            newDrafts.stream().forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // Drafts missing from this load get no map entry, so their deal amount later falls
            // back to zero.
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7",
                    "id,availableamount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
            //key:票据id,value:可用余额
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).
                    collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
            // Maps each current draft to a ledger id taken from this bill's current logids.
            HashMap<Long, Long> draftIdLogIdMap = getDraftIdLogIdMap(recBill.getString("logids"), needLockDraftIds);
            // Stored bills keyed by primary key; a bill not yet stored gets null below.
            Map<Object, DynamicObject> dbRecBillMap = Stream.of(dbRecBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
            //当前收款单锁定的数据
            DynamicObject dbRecBill = dbRecBillMap.get(recBill.getPkValue());
            // Only a bill with a stored copy can have drafts to release.
            if (null != dbRecBill) {
                DynamicObjectCollection dbDraftEntry = dbRecBill.getDynamicObjectCollection("draftbill");
                dbDraftEntry.stream().forEach(o -> lockedDaftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                DynamicObject[] lockDraftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7",
                        "id,availableamount,amount", new QFilter[]{new QFilter("id", "in", lockedDaftIds)});
                // For drafts being released, the draft's amount field, not availableamount,
                // becomes the deal amount.
                draftIdAvailableAmountMapDB = Arrays.stream(lockDraftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                String logIds = dbRecBill.getString("logids");
                // Ledger ids from the stored logids, used to name the ledger rows that the DELETE
                // entries below remove.
                draftIdLogIdMapDB = getDraftIdLogIdMap(logIds, lockedDaftIds);
            }
            // By default the receipt bill itself is the source of the lock request, with
            // endorsement as the ledger type.
            draftLockInfo.setSourceBillId(recBill.getLong("id"));//收款单id
            draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());//收款单form
            draftLockInfo.setBizBillNo(recBill.getString("billno"));//收款单编号
            draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());//台账类型背书
            //源单类型为cdm_drafttradebill时，以源单为源、收款单为目标变更锁定
            if (!EmptyUtil.isEmpty(sourcebilltype) && "cdm_drafttradebill".equals(sourcebilltype)) {
                draftLockInfo.setSourceBillId(recBill.getLong("sourcebillid"));//源单id
                draftLockInfo.setSourceBillType(sourcebilltype);//源单form
                draftLockInfo.setTargetBillId(recBill.getLong("id"));//目标ID收款单id
                draftLockInfo.setTargetBillType(recBill.getDataEntityType().getName());//目标form收款单form
                for (Long draftnoId : needLockDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                    draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    //如果当前票据id不存在就返回0,存在就返回对应的可用余额
                    BigDecimal dealAmount = draftIdAvailableAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(draftnoId);
                    draftAmountLockSubInfo.setDealAmount(dealAmount);
                    //新增无台账id，默认查不到0
                    Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                    draftAmountLockSubInfo.setBillLogId(billLogId);
                    draftAmountLockSubInfo.setBillId(draftnoId);//draftbill实体中 分录中票据
                    draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                }
                if (!CollectionUtils.isEmpty(needLockDraftIds)) {
                    changeLockInfoList.add(draftLockInfo);
                }
                continue;
            }
            // Drafts to release are stored minus current. For example, stored {A,B} and current
            // {B,C} give {A}.
            Set<Long> targetDrafts = new HashSet<>();
            targetDrafts.addAll(lockedDaftIds);
            targetDrafts.removeAll(needLockDraftIds);
            //解锁：数据库中已锁定但本次不再引用的票据
            if (!CollectionUtils.isEmpty(targetDrafts)) {
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                for (Long deletedLockDraftId : targetDrafts) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(deletedLockDraftId);
                    // A released draft missing from the loaded amounts is sent with a deal amount
                    // of zero.
                    BigDecimal availableAmount = draftIdAvailableAmountMapDB.get(deletedLockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMapDB.get(deletedLockDraftId);
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    // A released draft with no matching log in the stored logids is sent with
                    // ledger id 0.
                    Long draftLogId = draftIdLogIdMapDB.get(deletedLockDraftId) == null ? 0L : draftIdLogIdMapDB.get(deletedLockDraftId);
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    //删除台账
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
            }
            // The same set is reused for drafts to lock, which is every current draft; in the
            // example it holds B and C, including B, which was already locked.
            targetDrafts.clear();
            targetDrafts.addAll(needLockDraftIds);
            //新增台账（无票据可锁时仍送出上面的解锁）
            if (!CollectionUtils.isEmpty(targetDrafts) || !CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                for (Long lockDraftId : targetDrafts) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    // Reuses the ledger id found in the current logids; 0 means no ledger row is
                    // known for this draft yet.
                    Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(billLogId);
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    //只有新增台账票据的占用金额大于0才添加到台账集合中
                    if( availableAmount.compareTo(BigDecimal.ZERO)> 0){
                        draftAmountLockSubInfoList.add(draftAmountLockInfo);
                    }
                }
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                lockOrReleaseInfoList.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            logger.info("is start changeLockInfoList");
            // Sends the queued change requests in one call and keeps its results.
            resultList = draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            logger.info("is start lockOrReleaseInfoList");
            // The release-or-lock results replace resultList, so the returned list holds this
            // call's results.
            resultList = draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            List<LockResult> addLockResult = new ArrayList<>(8);

            // For each result, builds a copy that keeps the source bill, success flag and diff
            // amounts, plus only the draft-to-ledger entries whose draft has a diff amount.
            for (LockResult lockResult : resultList) {
                LockResult lockResultAddNew = new LockResult();
                LockResult lockResultReleaseNew = new LockResult();
                Map<Long, BigDecimal> billIdDiffAmountMap = lockResult.getBillIdDiffAmountMap();
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                Long sourceBillId = lockResult.getSourceBillId();
                boolean success = lockResult.isSuccess();
                lockResultReleaseNew.setSourceBillId(sourceBillId);
                lockResultReleaseNew.setSuccess(success);
                lockResultAddNew.setSourceBillId(sourceBillId);
                lockResultAddNew.setSuccess(success);
                lockResultAddNew.setBillIdDiffAmountMap(billIdDiffAmountMap);
                Map<Long, Long> addMap = new HashMap<>(8);
                for (Map.Entry<Long, Long> entry : billIdLogIdMap.entrySet()) {
                    Long key = entry.getKey();
                    Long value = entry.getValue();
                    BigDecimal diffAmount = billIdDiffAmountMap.get(key);
                    // A draft absent from the diff map yields null here and is not kept.
                    if (EmptyUtil.isNoEmpty(diffAmount)) {
                        addMap.put(key, value);
                    }
                }
                // Results left with no ledger entries are dropped, so updateLogIds cannot match
                // them.
                if (EmptyUtil.isNoEmpty(addMap) && addMap.size() > 0) {
                    lockResultAddNew.setBillIdLogIdMap(addMap);
                    addLockResult.add(lockResultAddNew);
                }
            }
            if (EmptyUtil.isNoEmpty(addLockResult)) {
                // Every bill passed in is offered the results; a bill with no matching successful
                // result (such as one skipped above) keeps its logids.
                for (DynamicObject data : recBills) {
                    // Each bill is offered all filtered results; updateLogIds picks the one whose
                    // sourceBillId equals the bill id.
                    updateLogIds(addLockResult, data);
                }
            }
        }
        logger.info("deal billlog end");
        return resultList;
    }

    /**
     * 锁定票据
     *
     * @param dataEntities
     * @param saveDraftAmountLockInfos
     * @param deletedDraftAmountLockInfos
     */
    private void lockOrUpdateBillsByLog(DynamicObject[] dataEntities, List<DraftAmountLockInfo> saveDraftAmountLockInfos,
                                        List<DraftAmountLockInfo> deletedDraftAmountLockInfos) {
        List<LockResult> lockResults = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(saveDraftAmountLockInfos)) {
            logger.info("RecDraftSaveOrSubmitOp lockBillsByLog is start,"+JSON.toJSONString(saveDraftAmountLockInfos));
            String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService","lockBillsByLog", new Object[]{JSON.toJSONString(saveDraftAmountLockInfos)});
            lockResults = JSON.parseObject(resultStr, new TypeReference<List<LockResult>>() {
            });
            logger.info("RecDraftSaveOrSubmitOp lockBillsByLog is end,"+JSON.toJSONString(lockResults));
        }
        if (!EmptyUtil.isEmpty(lockResults)) {
            for (DynamicObject data : dataEntities) {
                updateLogIds(lockResults, data);
            }
        }
        if (!CollectionUtils.isEmpty(deletedDraftAmountLockInfos)) {
            logger.info("RecDraftSaveOrSubmitOp updateBillsByLog is start,"+JSON.toJSONString(deletedDraftAmountLockInfos));
            DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "updateBillsByLog", new Object[]{JSON.toJSONString(deletedDraftAmountLockInfos)});
            for (DynamicObject data : dataEntities) {
                updateDeleteLogIds(deletedDraftAmountLockInfos, data);
            }
            logger.info("RecDraftSaveOrSubmitOp updateBillsByLog is end");
        }
    }

    private HashMap<Long, Long> getDraftIdLogIdMap(String logIds, Set<Long> lockedDaftIds) {
        // Turns a comma-separated logids string into a draft-to-ledger-id map for the given
        // drafts. Returns an empty map without querying when logids or the draft set is empty.
        HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
        if (EmptyUtil.isNotEmpty(logIds) && !EmptyUtil.isEmpty(lockedDaftIds)) {
            String[] logIdsArr = logIds.split(",");
            List<Long> logIdList = new ArrayList<>(10);
            for (String logId : logIdsArr) {
                // Each part must parse as a long; a non-numeric part makes Long.parseLong throw
                // NumberFormatException.
                logIdList.add(Long.parseLong(logId));
            }
            QFilter qFilter = new QFilter("id", "in", logIdList);//锁定日志id集合
            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log",
                    "id,draftid", qFilter.toArray());
            // Keeps only logs whose draftid is in the given set. For example, logids "11,12",
            // where log 11 belongs to draft A and log 12 to draft D, with drafts {A,B}, gives
            // {A:11}. If two logs share a draft, the one iterated last wins.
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
     * 修改锁定数据的日志id
     *
     * @param lockResults
     * @param data
     */
    private void updateLogIds(List<LockResult> lockResults, DynamicObject data) {
        //用锁定成功的结果中的日志id覆盖单据的logids
        if (!EmptyUtil.isEmpty(lockResults) && EmptyUtil.isNoEmpty(data)) {
            // Collects the ledger ids that will replace the bill's logids; the set drops repeated
            // ids.
            Set<Long> logIdsDBSet = new HashSet<>();//DB日志ids
            StringBuilder updateLogIdsStr = new StringBuilder();

            Map<Long, Long> billIdLogIdMap = null;
            // Takes the ledger map of the last successful result whose sourceBillId equals the
            // bill's id.
            for (LockResult lockResult : lockResults) {
                boolean isSuccess = lockResult.isSuccess();
                long sourceBillId = lockResult.getSourceBillId();

                long dataId = data.getLong("id");
                boolean idEquals = sourceBillId == dataId;
                if (isSuccess && idEquals) {
                    //key:票据id value 台账id
                    billIdLogIdMap = lockResult.getBillIdLogIdMap();
                }
            }
            // With no matching successful result, the bill keeps its logids and is not saved.
            if (billIdLogIdMap == null) {
                return;
            }
            // Only the returned ledger ids are kept; any id previously in logids that is not among
            // them is dropped. For example, values {11,12} become "11,12" in set iteration order.
            Collection<Long> logIdsColl = billIdLogIdMap.values();//返回的日志id
            logIdsDBSet.addAll(logIdsColl);
            for (Long logId : logIdsDBSet) {
                updateLogIdsStr.append(logId).append(",");
            }
            // Removes the trailing comma; when the map has no values the string stays empty, and
            // logids is saved as an empty string.
            if (EmptyUtil.isNotEmpty(updateLogIdsStr.toString())) {
                updateLogIdsStr = new StringBuilder(updateLogIdsStr.substring(0, updateLogIdsStr.length() - 1));
            }
            data.set("logids", updateLogIdsStr.toString());
            // Saves the bill at once, separately from the operation's own save.
            SaveServiceHelper.update(new DynamicObject[]{data});
        }
    }

    /**
     * 修改删除台账对应的日志信息
     *
     * @param deletedDraftAmountLockInfos 删除的台账数据
     * @param data
     */
    private void updateDeleteLogIds(List<DraftAmountLockInfo> deletedDraftAmountLockInfos, DynamicObject data) {
        //从单据的日志id中移除已删除台账对应的日志id
        if (deletedDraftAmountLockInfos != null && deletedDraftAmountLockInfos.size() > 0 && EmptyUtil.isNoEmpty(data)) {
            // Rebuilds logids by removing the ledger ids of deleted lock records from the bill's
            // stored list.
            StringBuilder updateLogIdsStr = new StringBuilder();
            String logIdsDB = data.getString("logids");//当前单据锁定的日志id组合
            Set<Long> logIdsDBSet = new HashSet<>();//DB日志ids
            if (EmptyUtil.isNotEmpty(logIdsDB)) {
                String[] logIdsDBArr = logIdsDB.split(",");
                // Parses the current logids into a set; a non-numeric part throws
                // NumberFormatException.
                logIdsDBSet = Arrays.stream(logIdsDBArr).map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            }
            Set<Long> logIdsDeletedSet = new HashSet<>();//需删除的日志ids
            for (DraftAmountLockInfo info : deletedDraftAmountLockInfos) {
                Long sourceBillId = info.getSourceBillId();
                Long billId = info.getBillId();
                // Finds the ledger row by source bill and draft; only the first row returned is
                // removed from logids.
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
                if (!EmptyUtil.isEmpty(draftBillLogs)) {
                    logIdsDeletedSet.add(draftBillLogs[0].getLong("id"));
                }
            }
            // Ids of deleted ledgers are removed; ids absent from logids are ignored.
            logIdsDBSet.removeAll(logIdsDeletedSet);
            for (Long logId : logIdsDBSet) {
                updateLogIdsStr.append(logId).append(",");
            }
            if (EmptyUtil.isNotEmpty(updateLogIdsStr.toString())) {
                updateLogIdsStr = new StringBuilder(updateLogIdsStr.substring(0, updateLogIdsStr.length() - 1));
            }
            // Writes the remaining ids comma-joined (empty when none remain) and saves the bill.
            data.set("logids", updateLogIdsStr.toString());
            SaveServiceHelper.update(new DynamicObject[]{data});
        }
    }
}
