/*
 * Fills the electronic-draft field of receipt bills (cas_recbill) by matching each bill's
 * settlement number and received amount to one audited receivable draft (cdm_receivablebill), then
 * optionally saves the bills and locks the drafts' available amounts. fillDraft drives the flow.
 * It screens bills through needFillDraft and an org-level parameter, pushes pending receivable
 * bills through submit and audit, finds candidates with getDraftFilter, and builds one lock
 * request per filled bill. getDraftIdLogIdMap supplies known draft log ids for those requests, and
 * updateLogIds writes the log ids returned by the lock service back into each bill's
 * comma-separated logids field. All state is local to each call; the class holds only a static
 * logger.
 */
package kd.fi.cas.business.helper;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class RecDraftHelper {

    private static Log logger = LogFactory.getLog(RecDraftHelper.class);

    /**
     * Loads the bills by primary key and returns only those whose draftbill field was filled in
     * this call. With isSave false the filled bills are returned unsaved and no draft is locked.
     * An empty list is returned when no bill qualifies.
     */
    public static List<DynamicObject> fillDraft(Object[] recPks, boolean isSave) {
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recPks, EntityMetadataCache.getDataEntityType("cas_recbill"));

        // 根据单据组织判断系统参数是否开启
        Map<Long, Boolean> orgAndCS123Map = new HashMap<>(16);
        // Each distinct org's cs123 parameter is read once, so bills of the same org share one
        // lookup.
        Arrays.stream(recBills).forEach(rec -> {
            long orgId = rec.getDynamicObject("org").getLong("id");
            if (!orgAndCS123Map.containsKey(orgId)) {
                boolean cs123Enabled = SystemParameterHelper.getParameterBoolean(orgId, "cs123");
                orgAndCS123Map.put(orgId, cs123Enabled);
            }
        });
        // 需要填充票据的单据
        List<DynamicObject> needFillDraftBills = new ArrayList<>(recBills.length);
        List<String> settletnumbers = new ArrayList<>(recBills.length);
        for (DynamicObject recBill : recBills) {
            // The map lookup finds an entry for every bill, because the loop above recorded each
            // bill's org.
            if (orgAndCS123Map.get(recBill.getDynamicObject("org").getLong("id")) && needFillDraft(recBill)) {
                needFillDraftBills.add(recBill);
                settletnumbers.add(recBill.getString("settletnumber"));
            }
        }
        if (needFillDraftBills.size() <= 0) {
            return needFillDraftBills;
        }


        // 查询单据：已生成的保存、提交状态的应收票据
        DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,billstatus", new QFilter[]{new QFilter("draftbillno", "in", settletnumbers), new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}), new QFilter("rptype", "=", "receivebill")});
        // Submitting and then auditing these pending receivable bills matters because
        // getDraftFilter only accepts bills in audit status. Without this step, a receivable bill
        // already generated but not yet audited would never match. Bills already in submit status
        // skip the submit step and go straight to audit.
        if (receivablebills.length > 0) {

            List<Object> saveBillIds = Arrays.stream(receivablebills).filter(rec -> BillStatusEnum.SAVE.getValue().equals(rec.getString("billstatus")))
                    .map(rec -> rec.getPkValue()).collect(Collectors.toList());

            // 跳过权限校验
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");

            // 提交保存状态
            if (saveBillIds.size() > 0){
                OperateServiceHelper.execOperateWithoutThrow("submit", "cdm_receivablebill",
                        saveBillIds.toArray(), option);
            }

            // 审核所有应收单，包括上面提交的
            List<Object> submitBillIds = Arrays.stream(receivablebills).map(rec -> rec.getPkValue()).collect(Collectors.toList());
            OperateServiceHelper.execOperateWithoutThrow("audit", "cdm_receivablebill",
                    submitBillIds.toArray(), option);
        }

        // 已经填充的票据
        Set<String> settletnumberSet = new HashSet<>(needFillDraftBills.size());
        // 需要更新的收款单
        List<DynamicObject> fillRecBills = new ArrayList<>(needFillDraftBills.size());
        List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);//保存时，需要锁定的电子票据

        for (DynamicObject recBill : needFillDraftBills) {
            // 结算号
            String settletNumber = recBill.getString("settletnumber");
            // 获取票据 过滤
            QFilter otherFilter = new QFilter("draftbillno", "=", settletNumber);
            // Candidate drafts must match both the settlement number and exactly the received
            // amount actrecamt. A bill received as 1000.00 against a draft of 999.00 gets nothing.
            otherFilter.and(new QFilter("amount", "=", recBill.getBigDecimal("actrecamt")));
            QFilter draftFilter = getDraftFilter(recBill.getPkValue(), null, otherFilter);
            // 可用的票据
            DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{draftFilter});
            // A bill is filled only when exactly one candidate is found; zero or several
            // candidates leave it untouched. The settlement-number set lets the first bill in the
            // list win when two bills share a number, so one draft is not assigned twice.
            if(recDraftBills!=null && recDraftBills.length==1 &&!settletnumberSet.contains(settletNumber)){
                settletnumberSet.add(settletNumber);
                List<Long> draftIdList = Arrays.stream(recDraftBills).map(draft -> draft.getLong("id")).collect(Collectors.toList());
                // The ids are reloaded as the F7 entity so they can be wrapped into this bill's
                // multi-select draftbill collection.
                DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
                DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", draftData);
                recBill.set("draftbill", draftDataColl);
                fillRecBills.add(recBill);

                // Draft ids are read back from the fbasedataid of each multi-select row.
                Set<Long> draftBillIds = draftDataColl.stream().map(entry -> entry.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // 查询电子票据 确认当前的余额
                DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount",
                        new QFilter[]{new QFilter("id", "in", draftBillIds)});
                // If an id appears twice, the first amount is kept.
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(
                        Collectors.toMap(draftBill -> draftBill.getLong("id"),
                                draftBill -> draftBill.getBigDecimal("availableamount"),
                                (first, second) -> first, HashMap::new));

                long recBillId = recBill.getLong("id");
                String dataTypeStr = recBill.getDataEntityType().getName();
                // Log ids already recorded for these drafts are reused in the lock request where
                // they are found.
                HashMap<Long, Long> draftIdLogIdMap = getDraftIdLogIdMap(recBill.getString("logids"), draftBillIds, recBillId, dataTypeStr);
                List<DraftAmountLockSubInfo> draftAmountLockInfoList = new ArrayList<DraftAmountLockSubInfo>(8);

                //电子票据金额锁定信息
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillType(dataTypeStr);
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setSourceBillId(recBillId);

                for (Long lockDraftId : draftBillIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();//要锁定的明细
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // A draft with no loaded amount counts as zero and is dropped by the positive
                    // check below. So only drafts with an available amount above zero are locked,
                    // each for its full available amount.
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    // Drafts without a known log id send 0 as the log id.
                    Long billLogId = (draftIdLogIdMap.get(lockDraftId) == null) ? 0 : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(billLogId);
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    if(availableAmount.compareTo(BigDecimal.ZERO)>0){
                        draftAmountLockInfoList.add(draftAmountLockInfo);
                    }
                }
                // A lock request is queued only when at least one draft line survived.
                if (EmptyUtil.isNoEmpty(draftAmountLockInfoList) && draftAmountLockInfoList.size() > 0) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfoList);
                    saveDraftAmountLockInfos.add(draftLockInfo);
                }
            }
        }

        // Saving happens before the lock call, and only when isSave is set.
        if (isSave && fillRecBills.size() > 0) {
            SaveServiceHelper.save(fillRecBills.toArray(new DynamicObject[]{}));
        }

        // Any failure in locking or log-id updating is logged with its stack trace and rethrown to
        // the caller. By then the bills have already been saved above.
        try {
            List<LockResult> lockResults =new ArrayList<LockResult>(10);
            //锁定真实发生的锁定
            if(isSave&&!CollectionUtils.isEmpty(saveDraftAmountLockInfos)){
                logger.info("RecDraftHelper lockBillsByLog is start,"+JSON.toJSONString(saveDraftAmountLockInfos));
                DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                lockResults = draftLockServiceHelper.releaseOrLockDraft(saveDraftAmountLockInfos);
                logger.info("RecDraftHelper lockBillsByLog is end,"+JSON.toJSONString(lockResults));
            }
            //更新收款单日志字段
            if (!EmptyUtil.isEmpty(lockResults)){
                DynamicObject[] dataEntities = needFillDraftBills.toArray(new DynamicObject[]{});
                for (DynamicObject data:dataEntities){
                    updateLogIds(lockResults,data);
                }
            }
        } catch (Exception e) {
            logger.error("RecDraftHelper tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
        return fillRecBills;
    }

    /**
     * Maps each draft id in lockedDaftIds to a cdm_draftbill_log id. When logIds is set, only the
     * logs it names are searched. Otherwise logs are looked up by draft id plus this receipt
     * bill's id and entity name. If several logs point to one draft, the last one loaded wins. An
     * empty draft id set returns an empty map without querying.
     */
    private static HashMap<Long, Long> getDraftIdLogIdMap(String logIds, Set<Long> lockedDaftIds, long recBillId, String dataTypeStr) {
        HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
        if(EmptyUtil.isEmpty(lockedDaftIds)){
            return draftIdLogIdMapDB;
        }
        //优先通过logIds去匹配
        if (EmptyUtil.isNotEmpty(logIds)) {
            // Each comma-separated part must parse as a long. For "5,7" the logs with ids 5 and 7
            // are loaded, while a blank or non-numeric part throws NumberFormatException.
            String[] logIdsArr = logIds.split(",");
            List<Long> logIdList = new ArrayList<>(10);
            for (String logId : logIdsArr) {
                logIdList.add(Long.parseLong(logId));
            }
            QFilter qFilter = new QFilter("id", "in", logIdList);
            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid", qFilter.toArray());
            for(DynamicObject draftBillLog : draftBillLogs){
                for(long lockedDaftId : lockedDaftIds){
                    if(lockedDaftId == draftBillLog.getLong("draftid")){
                        draftIdLogIdMapDB.put(lockedDaftId, draftBillLog.getLong("id"));
                    }
                }
            }
        } else {
            //根据draftIds,recBillId,dataTypeStr去匹配
            QFilter draftidQF = new QFilter("draftid", "in", lockedDaftIds);
            QFilter sourcebillidQf = new QFilter("sourcebillid", "=", recBillId);
            QFilter sourcebilltypeQf = new QFilter("sourcebilltype", "=", dataTypeStr);

            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid",
                    new QFilter[]{draftidQF, sourcebillidQf, sourcebilltypeQf});
            for(DynamicObject draftBillLog : draftBillLogs){
                for(long lockedDaftId : lockedDaftIds){
                    if(lockedDaftId == draftBillLog.getLong("draftid")){
                        draftIdLogIdMapDB.put(lockedDaftId, draftBillLog.getLong("id"));
                    }
                }
            }
        }
        return draftIdLogIdMapDB;
    }

    /**
     * Merges the log ids from this bill's successful lock result into its logids field and updates
     * the bill. If several successful results carry this source bill id, the last one in the list
     * wins; failed results are ignored.
     */
    private static void updateLogIds(List<LockResult> lockResults, DynamicObject data) {
        //请先判断lockResults里是否有当前的源单信息
        if(!EmptyUtil.isEmpty(lockResults) && EmptyUtil.isNoEmpty(data)){
            String logIdsDB = data.getString("logids");
            Set<Long> logIdsDBSet = new HashSet<>();
            StringBuilder updateLogIdsStr = new StringBuilder();
            if(EmptyUtil.isNotEmpty(logIdsDB)){
                String[] logIdsDBArr = logIdsDB.split(",");
                // Existing ids go into a set so that an id returned again by the lock service is
                // not duplicated.
                logIdsDBSet = Arrays.stream(logIdsDBArr).map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            }
            Map<Long,Long> billIdLogIdMap = new HashMap<>(10);
            for (LockResult lockResult:lockResults){
                boolean isSuccess = lockResult.isSuccess();
                if (isSuccess && lockResult.getSourceBillId() == data.getLong("id")){
                    billIdLogIdMap =  lockResult.getBillIdLogIdMap();
                }
            }
            Collection<Long> logIdsColl = billIdLogIdMap.values();
            logIdsDBSet.addAll(logIdsColl);
            // Ids are joined with commas in set iteration order. Stored "11,12" plus a returned 13
            // gives those three ids in one string, and the trailing comma is cut off below.
            for (Long logId:logIdsDBSet){
                updateLogIdsStr.append(logId).append(",");
            }
            if(EmptyUtil.isNotEmpty(updateLogIdsStr.toString())){
                updateLogIdsStr = new StringBuilder(updateLogIdsStr.substring(0, updateLogIdsStr.length() - 1));
            }
            // With no stored ids and no matching result, the field is written as an empty string.
            // The bill is updated in either case.
            data.set("logids", updateLogIdsStr.toString());
            SaveServiceHelper.update(new DynamicObject[]{data});
        }
    }

    /**
     * 获取收款单 关联可用票据过滤
     *
     * @param recBillId
     * @param selectedDraftIds
     * @param otherFilter
     * @return
     */
    public static QFilter getDraftFilter(Object recBillId, List<Long> selectedDraftIds, QFilter otherFilter) {
        // 收款单数据关联字段
        DynamicObject recBillData = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "org,currency,settletype,payername");
        // Builds the filter for receivable drafts a receipt bill may claim. Drafts must have the
        // bill's org as company, the bill's payer as deliverer and the same currency. They must
        // also be audited, of receivebill type, not sourced from cas and not endorse-pay. The
        // result is an id-in filter over the surviving ids, widened by OR to selectedDraftIds so
        // drafts already chosen stay selectable.
        DynamicObject org = (DynamicObject) recBillData.get("org");
        DynamicObject currency = (DynamicObject) recBillData.get("currency");
        Object settleType = recBillData.get("settletype");
        String payername = recBillData.getString("payername");

        QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
        billHandleFilter.and(new QFilter("delivername", "=", payername));

        //获取电子票据状态控制参数
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // The cdm parameter noticeclaimallowstatus is split on commas and empty parts are dropped,
        // so "A,,B" keeps two statuses.
        String noticeClaimAllowStatus= (String)SystemParamServiceHelper.getAppParameter(
                appId, "08", org.getLong("id"), "noticeclaimallowstatus");
        List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
        List<String> draftBillStatusList = new ArrayList<>();
        for (String allowStatus:allowStatusList
             ) {
            if (!EmptyUtil.isEmpty(allowStatus)){
                draftBillStatusList.add(allowStatus);
            }

        }
        billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));

        billHandleFilter.and(new QFilter("source", "!=", "cas"));
        billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
        billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
        billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
        //只过滤已审核
        billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 结算方式为票据时，需要过滤票据类型，值相等
        if (settleType != null) {
            DynamicObject settleTypeObj = (DynamicObject) settleType;
            // When a settlement type is set, the draft bill type must be one of the types
            // DraftHelper maps from it.
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }
        if (otherFilter != null) {
            billHandleFilter.and(otherFilter);
        }
        // 电子票据单据
        DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno", new QFilter[]{billHandleFilter});
        // 数据滤重
        List<Object> billIdList = Arrays.stream(billHandleDataArr).filter(bill -> !RecBillHepler.existsRecBill(bill.getLong("id")))
                .filter(x-> EmptyUtil.isEmpty(x.getString("claimnoticebillno"))).map(bill -> bill.get("id")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", billIdList);
        // A null or empty selectedDraftIds adds nothing to the filter.
        if (selectedDraftIds != null && selectedDraftIds.size() > 0) {
            qFilter.or(new QFilter("id", "in", selectedDraftIds));

        }
        return qFilter;
    }

    /**
     * 判断收款单是否需要填充票据信息
     *
     * @param recBillData
     * @return
     */
    public static boolean needFillDraft(DynamicObject recBillData) {
        // 票据类型结算方式
        Object settlementType = recBillData.get(String.join(".", "settletype", "settlementtype"));
        // 单据体电子票据信息
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        // 空则表示没有获取到电子票据涉及
        String settletnumber = recBillData.getString("settletnumber");

        // 是否是票据类型 且 单据体没有电子票据 且 生成了应收单
        if (!("1".equals(settlementType) || "2".equals(settlementType) || "5".equals(settlementType) || "6".equals(settlementType))
                || draftBillColl.size() != 0 || !StringUtils.isNotBlank(settletnumber)) {
            // A bill is rejected before any parameter read if its settlement type is outside 1, 2,
            // 5 and 6, it already has drafts, or its settlement number is blank.
            return false;
        }

        String type = "";
        // The settlement type chooses which cdm parameter gates filling. Types 5 and 6 share
        // isdraft, 1 uses ischeck and 2 uses ispromissorynote; the check above means type is never
        // left empty here.
        switch (settlementType.toString()) {
            case "5":
            case "6":// 票据开关
                type = "isdraft";
                break;
            case "1":// 支票
                type = "ischeck";
                break;
            case "2":// 本票
                type = "ispromissorynote";
                break;
        }
        // 系统参数是否开启
        boolean isParamOpen = SystemParameterHelper.getCdmParameterBoolean(recBillData.getDynamicObject("org").getLong("id"), type);
        // The result is that parameter's value for the bill's org.
        return isParamOpen;
    }
}
