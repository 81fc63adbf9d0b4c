/*
 * Reverses paid payment bills, routes payment bills to write-back tasks against lc_arrival,
 * gathers settlement record ids, and manages draft-bill locks and cancellations around payment.
 * dealReverse saves a negated copy of a paid bill and books its journal through the shared
 * journalServiceAdapter when the original already has bank journal rows. The three write-back
 * methods pass a bill on only when its source type is cas_payapplybill or lc_arrival and
 * isArrivalSettlement holds. LC_ARRIVAL_WB_OPS decides whether each task also carries the bill
 * itself in a param map. The other methods are standalone checks and actions on one bill or a set
 * of ids.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.paysche.PayScheHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;

public class PayBillHepler {

    /**
     * One adapter instance is shared by every call to dealReverse, which uses it to validate and
     * then book the reversing bill's journal.
     */
    private static JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    private static final Log logger = LogFactory.getLog(PayBillHepler.class);
    /**
     * Write-back operations whose tasks are queued with no "info" param. Any other operation
     * attaches the payment bill under the "info" key.
     */
    private static final List<WriteBackOperateEnum> LC_ARRIVAL_WB_OPS = Arrays.asList(WriteBackOperateEnum.DELETE, WriteBackOperateEnum.PAY, WriteBackOperateEnum.CANCELPAY, WriteBackOperateEnum.CHARGEBACK);

    /**
     * Marks the original as HOTEDBILL and saves it, then deep-clones it into a new bill with
     * negated amounts, a new number, status PAY, and HOTBILL. The copy is saved before any journal
     * work, so it is persisted even if booking later fails. Returns the saved copy.
     */
    public static DynamicObject dealReverse(DynamicObject payBill){
        // The original is saved before cloning, so it keeps its HOTEDBILL flag even if a later
        // step throws. The clone copies this flag, which is overwritten to HOTBILL further down.
        payBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        DynamicObject newPayBill = (DynamicObject) OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);

        // Sign flip only, so the clone nets the original to zero: actpayamt 250.00 becomes
        // -250.00. Same for the total (which its journal credits), fee, local and dp amounts.
        newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").negate());
        newPayBill.set("totalpayamt", newPayBill.getBigDecimal("totalpayamt").negate());
        newPayBill.set("fee", newPayBill.getBigDecimal("fee").negate());
        newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").negate());
        newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").negate());
        newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").negate());
        // The copy starts in the paid status rather than going through the usual workflow.
        newPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
        // Code rules are applied to the already negated copy. If they yield no number, a
        // yyyyMMddHHmmss timestamp of the current time is used instead.
        String generateNumber = CodeRuleHelper.generateNumber("cas_paybill",newPayBill,null,null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newPayBill.set("billno",generateNumber );
        newPayBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        //清空凭证;
        newPayBill.set("isvoucher",null);

        DynamicObjectCollection entrys = newPayBill.getDynamicObjectCollection("entry");
        // Each entry's amounts are negated. For example, an entry with e_payableamt 100 and
        // e_lockamt 30 ends with -100 and -30.
        entrys.forEach(entry -> {
            entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").negate());
            entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").negate());
            entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").negate());
            entry.set("e_actamt", entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt", entry.getBigDecimal("e_localamt").negate());
            entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").negate());
            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").negate());

            // The copy starts fully unsettled.
            entry.set("e_settledamt", BigDecimal.ZERO); // 结算金额为0
            // This reads e_payableamt after it was negated above, so the unsettled amount is also
            // negative. For example, payable 100 gives e_unsettledamt -100. Moving this above the
            // negation would store +100.
            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt")); // 未结算金额= 应付金额
        });
        // Links the copy to the original through the source fields.
        newPayBill.set("sourcebilltype","cas_paybill");
        newPayBill.set("sourcebillid",String.valueOf(payBill.getPkValue()));

        SaveServiceHelper.save(new DynamicObject[]{newPayBill});
        //是否启用账簿日记账
        boolean isBillBook = true;
        DynamicObject org = newPayBill.getDynamicObject("org");
        if (org != null)
            isBillBook = SystemParameterHelper.isBillBookJournal(org.getLong("id"));
        if (!isBillBook) {
            return newPayBill;
        }
        // Looks for bank journal rows whose source is the original bill. If the original was never
        // booked, the reversal books nothing either.
        QFilter filter = new QFilter("sourcebilltype", "=", "cas_paybill")
                .and("sourcebillid", "=", Long.parseLong(payBill.getString("id")));
        boolean exists = QueryServiceHelper.exists("cas_bankjournal", new QFilter[] { filter });
        if (exists) {
            // Validation runs first, so a failing check stops before book writes any journal.
            journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(), newPayBill);
            journalServiceAdapter.book(newPayBill);
        }
        return newPayBill;
    }

    /**
     * Returns true only when settleType is non-null and its settlementtype equals the CREDIT
     * value. Any exception while reading is logged and yields false, not an error.
     */
    public static boolean isCreditSettlement(DynamicObject settleType) {
        try {
            if (settleType == null || !SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype")))
                return false;
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * True only for a credit settlement whose settletnumber matches the arrivalno of an existing
     * lc_arrival record. Unlike isCreditSettlement, a failure here is rethrown as KDBizException.
     */
    private static boolean isArrivalSettlement(DynamicObject settleType, String settletnumber) {
        try {
            if (isCreditSettlement(settleType)) {
                QFilter filter = new QFilter("arrivalno", "=", settletnumber);
                boolean exists = QueryServiceHelper.exists("lc_arrival", new QFilter[] { filter });
                if (exists) return true;
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return false;
    }

    /**
     * Queues one realtime write-back task against lc_arrival for a single bill. The bill is
     * skipped silently if its source type is not cas_payapplybill or lc_arrival, or if it is not
     * an arrival settlement.
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(DynamicObject paymentBill, WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer) {
        String sourcebilltype = paymentBill.getString("sourcebilltype");
        if (!"cas_payapplybill".equals(sourcebilltype) && !"lc_arrival".equals(sourcebilltype)) {
            return;
        }
        if (!isArrivalSettlement(paymentBill.getDynamicObject("settletype"),paymentBill.getString("settletnumber"))) return;
        try {
            // Operations in LC_ARRIVAL_WB_OPS are queued without a param. All others carry the
            // bill under "info".
            if (LC_ARRIVAL_WB_OPS.contains(writebackoperate))
                WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer);
            else {
                Map<String,Object> param = new HashMap(1);
                param.put("info", paymentBill);
                WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer,param);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds one WriteBackTaskInfo per qualifying bill and submits them all in one batch call. If
     * no bill qualifies, the batch call still runs with an empty list. The primary key is cast to
     * Long, and a non-Long key fails inside the try and is rethrown as KDBizException.
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(List<DynamicObject> paymentBills, WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer) {
        List<WriteBackTaskInfo> taskInfos = new ArrayList(paymentBills.size());
        for (DynamicObject paymentBill : paymentBills) {
            String sourcebilltype = paymentBill.getString("sourcebilltype");
            if (!"cas_payapplybill".equals(sourcebilltype) && !"lc_arrival".equals(sourcebilltype)) {
                continue;
            }
            if (!isArrivalSettlement(paymentBill.getDynamicObject("settletype"), paymentBill.getString("settletnumber"))) continue;
            try {
                if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) paymentBill.getPkValue());
                    taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    taskInfos.add(taskInfo);
                } else {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) paymentBill.getPkValue());
                    taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    Map<String,Object> param = new HashMap(1);
                    param.put("info", paymentBill);
                    taskInfo.setParam(param);
                    taskInfos.add(taskInfo);
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        // Runs once after the loop, so every task shares the same operation and consumer class.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
    }

    /**
     * Array variant: bills are filtered on a parallel stream, so each isArrivalSettlement query
     * may run concurrently. If nothing passes the filter, the method returns without queuing
     * anything.
     */
    public static <T extends WriteBackTaskConsumer> void batchPayApplyBillWriteBackArrival(DynamicObject[] payBills, WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer) {
        DynamicObject[] list = Arrays.stream(payBills).parallel().filter(d -> {
                    if (!"cas_payapplybill".equals(d.getString("sourcebilltype")) && !"lc_arrival".equals(d.getString("sourcebilltype")))
                        return false;
                    if (!isArrivalSettlement(d.getDynamicObject("settletype"), d.getString("settletnumber"))) return false;
                    return true;
                })
                .toArray(size -> new DynamicObject[size]);
        if (EmptyUtil.isEmpty(list))
            return;
        try {
            // Operations in LC_ARRIVAL_WB_OPS go through batchAddRealtimeTask with an empty param
            // map. Other operations are built as task infos carrying each bill under "info".
            if (LC_ARRIVAL_WB_OPS.contains(writebackoperate))
                WriteBackTaskHelper.batchAddRealtimeTask(list, "lc_arrival", writebackoperate, writebackconsumer, new HashMap<>());
            else {
                List<WriteBackTaskInfo> taskInfos = new ArrayList<>(list.length);
                for (DynamicObject info : list) {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long)info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("info", info);
                    taskInfo.setParam(param);
                    taskInfos.add(taskInfo);
                }
                WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns an empty set for a null bill or one whose primary key is 0, such as an unsaved bill.
     * Otherwise it delegates with the bill's entity name as the bill type. The key is cast to
     * Long.
     */
    public static Set<Long> getViewSettle(DynamicObject bill) {
        Set<Long> settleRecordIds = new HashSet(0);
        if (bill != null && ((Long)bill.getPkValue()).longValue() != 0L)
            return getViewSettle(bill.getPkValue(), bill.getDataEntityType().getName());
        return settleRecordIds;
    }

    /**
     * Accepts only a non-zero Long id. cas_paybill looks in ap_settlerecord, cas_recbill looks in
     * ar_settlerecord, and any other type returns an empty set. Each table is queried with both
     * getSettleIdsByMain and getSettleIdsByAsst under two filters. The HashSet removes ids found
     * by more than one query.
     */
    public static Set<Long> getViewSettle(Object billId, String billType) {
        Set<Long> settleRecordIds = new HashSet(0);
        if (billId == null)
            return settleRecordIds;
        if (!(billId instanceof Long) || ((Long)billId).longValue() == 0L)
            return settleRecordIds;
        // The first filter requires both iswrittenoff and entry.e_hadwrittenoff to be "0", and the
        // second requires both to be "1". Rows where the two flags differ match neither filter.
        QFilter otherFilter1 = new QFilter("iswrittenoff","=","0");
        otherFilter1.and("entry.e_hadwrittenoff","=","0");
        QFilter otherFilter2 = new QFilter("iswrittenoff","=","1");
        otherFilter2.and("entry.e_hadwrittenoff","=","1");
        if ("cas_paybill".equals(billType)) {
            List<Long> nomainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ap_settlerecord", billType, new Object[] { billId }, otherFilter1);
            List<Long> noasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", billType, new Object[] { billId }, otherFilter1);
            settleRecordIds.addAll(nomainSettleIds);
            settleRecordIds.addAll(noasstSettleIds);
            List<Long> yemainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ap_settlerecord", billType, new Object[] { billId }, otherFilter2);
            List<Long> yeasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", billType, new Object[] { billId }, otherFilter2);
            settleRecordIds.addAll(yemainSettleIds);
            settleRecordIds.addAll(yeasstSettleIds);
        } else if ("cas_recbill".equals(billType)) {
            List<Long> nomainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ar_settlerecord", billType, new Object[] { billId }, otherFilter1);
            List<Long> noasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ar_settlerecord", billType, new Object[] { billId }, otherFilter1);
            settleRecordIds.addAll(nomainSettleIds);
            settleRecordIds.addAll(noasstSettleIds);
            List<Long> yemainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ar_settlerecord", billType, new Object[] { billId }, otherFilter2);
            List<Long> yeasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ar_settlerecord", billType, new Object[] { billId }, otherFilter2);
            settleRecordIds.addAll(yemainSettleIds);
            settleRecordIds.addAll(yeasstSettleIds);
        }
        return settleRecordIds;
    }

    /**
     * Returns true only when every locked draft id appears among the drafts of the pay apply bills
     * this payment bill comes from. Null or empty inputs return false rather than a vacuous true.
     * For example, locks [7, 9] against drafts [7, 8, 9] give true, while [7, 10] gives false.
     */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftLockBillIdList) {
        if (payBill == null || draftLockBillIdList == null || draftLockBillIdList.size() < 1)
            return false;
        Set<Long> payBillIds = payBill.getDynamicObjectCollection("entry").stream().map(entry -> entry.getLong("e_sourcebillid")).collect(Collectors.toSet());
        // The header source id is added to the entry source ids. Using a Set means a header id
        // that repeats an entry id is loaded only once.
        payBillIds.add(payBill.getLong("sourcebillid"));
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(payBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_payapplybill"));
        if (payApplyBills == null || payApplyBills.length < 1)
            return false;
        List<Long> tDraftBillList = new ArrayList<>(0);
        // Draft ids are pooled across all loaded apply bills, so a lock id only needs to appear on
        // one of them.
        for (DynamicObject payApplyBill : payApplyBills)
            tDraftBillList.addAll(PayApplyBillHelper.getDraftBillList(payApplyBill.getDynamicObjectCollection("cas_payinfo"), false));
        return tDraftBillList.containsAll(draftLockBillIdList);
    }

    /**
     * 对处于成功状态的电票调用撤票操作。
     * @param draftTradeBillIdSet  电票 id 集合
     * @param isDeleteByPsd 是否设置 dealbypsd 标识
     */
    public static void callCancleDraw(Set<Long> draftTradeBillIdSet, boolean isDeleteByPsd) {
        // A null or empty id set is a no-op with nothing logged.
        if (null == draftTradeBillIdSet || draftTradeBillIdSet.size() == 0) {
            return;
        }

        logger.info("callCancleDraw is start:" + SerializationUtils.toJsonString(draftTradeBillIdSet));

        // 根据电票的Id集合查询电票
        QFilter id_qFilter = new QFilter("id", "in", draftTradeBillIdSet);
        // 只有电票在成功的时候 才能进行 撤票操作
        QFilter billStatuas_qFilter = new QFilter("billstatus", "=",BillStatusEnum.AUDIT.getValue());
        // Trade bills that are not audited or whose transfer status is not "success" are skipped
        // without any error.
        QFilter draftStatus_qFilter = new QFilter("draftbilltranstatus", "=","success");
        DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id",new QFilter[] { id_qFilter,billStatuas_qFilter,draftStatus_qFilter });

        if (null != draftTradeBills && draftTradeBills.length > 0) {
            List<Long> idList = Arrays.stream(draftTradeBills).map(e -> e.getLong("id")).collect(Collectors.toList());

            // 进行撤票操作
            OperateOption option = OperateOption.create();
            // cancelbycas is always set. dealbypsd is added only when isDeleteByPsd is true.
            option.setVariableValue("cancelbycas", "y");
            if (isDeleteByPsd) {
                option.setVariableValue("dealbypsd", "y");
            }
            logger.info("will canceldrawbill is start:" + SerializationUtils.toJsonString(idList));
            OperateServiceHelper.execOperate("canceldrawbill", "cdm_drafttradebill", idList.toArray(), option, true);
        }
        logger.info("callCancleDraw is end");
    }

    /**
     * 判断是否为代理上交单
     */
    public static boolean isEntrust(DynamicObject payBill) {

        // True only when the payment type's biztype is "205" and the bill's own source type is
        // cas_paybill. A missing payment type gives false.
        DynamicObject paymentType = payBill.getDynamicObject("paymenttype");
        String sourceType = payBill.getString("sourcebilltype");

        if (paymentType != null) {
            String bizType = paymentType.getString("biztype");
            if ("205".equals(bizType) && "cas_paybill".equals(sourceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断上交客户是否为空
     */
    public static boolean isNullEntrustOrg(DynamicObject payBill) {
        DynamicObject entrustOrg = payBill.getDynamicObject("entrustorg");
        if (EmptyUtil.isEmpty(entrustOrg)) {
            return true;
        }
        return false;
    }


    /**
     * 判断付款单账户是否需要记账日记账
     * @param paymentBill 付款单据实体
     * @return true-是，false-否
     */
    public static boolean isNeedBookJournal(DynamicObject paymentBill) {
        // A virtual payer bank account, or one whose bank's category passes checkVirtualAcct,
        // never needs a journal. Otherwise a journal is needed when a bank or cash account is set
        // and the settlement type is not a settle promise.
        DynamicObject bankAcct = paymentBill.getDynamicObject("payeracctbank");
        if (CasHelper.isNotEmpty(bankAcct)) {
            boolean isVirtual = bankAcct.getBoolean("isvirtual");
            if (isVirtual) {
                // 如果为虚拟内部户，付款不需要记日记账
                return false;
            }
            // 判断开户行类别是否为虚拟账户，是则不需要记日记账
            DynamicObject bank = bankAcct.getDynamicObject("bank");
            // The bank is reloaded as bd_finorginfo to read bank_cate. This assumes the account's
            // bank field is filled.
            DynamicObject bankLoad = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo");
            DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
            if (CasHelper.isNotEmpty(bankCate)) {
                Long id = (Long) bankCate.getPkValue();
                if (CasHelper.isNotEmpty(id) && Boolean.TRUE.equals(VisibleVirtualAcctHelper.checkVirtualAcct(id))) {
                    return false;
                }
            }
        }
        // Reached for non-virtual bank accounts and for bills with no bank account. With neither a
        // bank nor a cash account, the result is false.
        return (CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctbank"))
                && CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctcash"))) ? false : !DraftHelper.isSettlePromise(paymentBill.get("settletype"));
    }

    /**
     * 付款单释放或锁定票据锁
     *
     * @param dataEntities 付款单
     * @param isPay        true:释放锁票     false:锁票
     */
    public static void releaseOrLockBillLock(DynamicObject[] dataEntities, boolean isPay) {
        // Builds at most one DraftLockInfo per payment bill from its draftbill entries, limited to
        // cdm_payablebill rows with rptype paybill. All of them are sent to PayScheHelper in one
        // call. Any failure is logged with its stack trace and rethrown as KDBizException.
        try {
            List<DraftLockInfo> lockInfoList = new ArrayList<>(0);
            for (DynamicObject info : dataEntities) {
                // 获取付款单锁票分录
                DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("draftbill");
                if (draftbillColl.size() > 0) {
                    // 获取分录票据id
                    List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    // 过滤票据单
                    QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
                    QFilter IdFilter = new QFilter("id", "in", draftBillIds);
                    DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payablebill", "isendorsepay,locksourcebilltype,locksourcebillid", new QFilter[]{IdFilter, rpTypeFilter});
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    List<Long> draftLockBillIdList = new ArrayList<>(1);
                    draftLockInfo.setSourceBillId(info.getLong("id"));
                    draftLockInfo.setSourceBillType(info.getDataEntityType().getName());
                    for (DynamicObject draftBill : draftBills) {
                        boolean isendorsepay = draftBill.getBoolean("isendorsepay");
                        long locksourcebillid = draftBill.getLong("locksourcebillid");
                        String locksourcebilltype = draftBill.getString("locksourcebilltype");

                        long payBillId = info.getLong("id");
                        // Release keeps only drafts marked isendorsepay and locked by this same
                        // cas_paybill id. Lock keeps only drafts that are not endorse-paid, have
                        // locksourcebillid 0, and have an empty lock type. Drafts already held by
                        // another bill are left alone.
                        if (isPay) {
                            // 付款单释放
                            if (isendorsepay && payBillId == locksourcebillid && "cas_paybill".equals(locksourcebilltype)) {
                                draftLockBillIdList.add(draftBill.getLong("id"));
                            }
                        } else {
                            // 付款单锁定
                            if (!isendorsepay && 0L == locksourcebillid && EmptyUtil.isEmpty(locksourcebilltype)) {
                                draftLockBillIdList.add(draftBill.getLong("id"));
                            }
                        }
                    }

                    // Bills with no matching drafts add nothing, so the later call sees only bills
                    // that actually change.
                    if (null == draftLockBillIdList || draftLockBillIdList.size() <= 0) {
                        continue;
                    }

                    if (isPay) {
                        draftLockInfo.getReleaseBillIdList().addAll(draftLockBillIdList);
                    } else {
                        draftLockInfo.getLockBillIdList().addAll(draftLockBillIdList);
                    }

                    lockInfoList.add(draftLockInfo);
                }
            }

            // PayScheHelper is called only when at least one bill contributed lock or release ids.
            if (!CollectionUtils.isEmpty(lockInfoList)) {
                logger.info("releaseOrLockDraft when payop");
                PayScheHelper.releaseOrLockDraft(lockInfoList);
            }
        } catch (Exception e) {
            logger.error("releaseOrLockDraft has error",e);
            throw new KDBizException(e.getMessage());
        }
    }

}
