/*
 * Payment bill (cas_paybill) save/submit plugin that ties each bill to a payment schedule bill
 * (psd_schedulebill) and to the draft lock service. Before the transaction it loads each bill's
 * stored draft fields and each org's psd001 parameter. Inside the transaction it decides whether
 * each bill waits for scheduling and pre-assigns one schedule id per entry. At the end it pushes
 * waiting bills into schedule bills that reuse those ids, then locks, releases or changes drafts
 * and writes the returned log ids back to cas_draftinfo. The instance fields carry state between
 * these events, and rollback and after-execution handlers delete schedule bills by the ids they
 * collected.
 */
package kd.fi.cas.opplugin.payment;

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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.bean.DraftAmountLockInfo;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayScheduleSource;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentPayScheSaveOrSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Each operation run goes through the framework events in order: onPreparePropertys,
 * onAddValidators, beforeExecuteOperationTransaction, beginOperationTransaction,
 * endOperationTransaction, then either rollbackOperation or afterExecuteOperationTransaction; the
 * instance fields below pass data between them.
 */
public class PaymentPayScheSaveOrSubmitOp  extends AbstractOperationServicePlugIn {

    /**
     * Shared logger; exceptions from the inner schedule save and from rollback deletion are logged
     * here before being rethrown or swallowed.
     */
    private static Log logger = LogFactory.getLog(PaymentPayScheSaveOrSubmitOp.class);

    /**
     * 特殊单据列表
     */
    private static List<String> excBills = Arrays.asList("fca_transdownbill", "fca_transupbill", "cas_recbill", "cas_betransdetail",
            "bei_transdetail_cas", "bei_intelpay", "bei_transdetail" );

    /**
     * Primary keys of the schedule bills saved by endOperationTransaction in this run;
     * rollbackOperation deletes exactly these, because they were committed in their own
     * transaction.
     */
    private List<Object> thisOpScheids = new ArrayList<>();

    /**
     * Schedule bill ids deleted in afterExecuteOperationTransaction; filled by checkSchedule,
     * which adds every schedule bill it finds for a payment bill.
     */
    private List<Object> lastOpScheids = new ArrayList<>();

    /**
     * Stored copies of the bills being operated on, holding only their draft fields; stays null
     * until beforeExecuteOperationTransaction runs, and lockOrReleaseDraft streams over it, so
     * that event must come first. Bills not yet in the database are absent from it.
     */
    private DynamicObject[] dbPayBills = null;
    /** 变更单据集合*/
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();

    /** 锁定/释放单据集合 **/
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();

    /**
     * Org id as a string mapped to that org's psd001 value from the psd app; filled before the
     * transaction and read for new bills in beginOperationTransaction, where a value is cast to
     * Boolean.
     */
    private Map<String, Object> orgPsdMap = new HashMap<>();

    // 锁提操作和记录前台锁提信息
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    /**
     * Adds the fields that later handlers read from the data entities, such as the waiting flag,
     * entry schedule ids and the draft info amounts and log ids, so they are loaded with the
     * bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("iswaitsche");
        fieldKeys.add("result");
        fieldKeys.add("draftbill");
        fieldKeys.add("e_datafilterdesc_real_TAG");
        fieldKeys.add("description");
        fieldKeys.add("settletype");
        fieldKeys.add("billno");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("entry");
        // Dotted keys name a field inside an entry, here entry.e_sourcebillid; the same join form
        // is used for the cas_draftinfo fields below.
        fieldKeys.add(String.join(".","entry","e_sourcebillid"));
        fieldKeys.add(String.join(".","cas_draftinfo","draftbillinfo"));
        fieldKeys.add(String.join(".","cas_draftinfo","transamount"));
        fieldKeys.add(String.join(".","cas_draftinfo","draftbilllogid"));
        fieldKeys.add(String.join(".","entry","e_scheid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the save/submit validator so its checks run before the transaction events of
        // this plugin.
        e.addValidator(new PaymentPayScheSaveOrSubmitValidator());
    }

    /**
     * excuteOperationTransaction事务前的操作
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction, so dbPayBills reflects the stored state before this save
        // writes anything; lockOrReleaseDraft later compares it with the edited bills.
        super.beforeExecuteOperationTransaction(e);
        // 把单据的票据查下，查出来的结果用于判断票据是否有变化
        List<Object> payBillIds = Stream.of(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        // Loads only the draft fields by the ids of the bills in this operation; new bills have no
        // stored row and so get no entry here.
        dbPayBills = BusinessDataServiceHelper.load("cas_paybill","draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid",new QFilter[]{new QFilter("id", "in", payBillIds)});
        //获取付款单组织参数
        Set<Long> orgIds = Stream.of(e.getDataEntities()).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Looks up the psd app id because the scheduling parameter belongs to that app, not to the
        // payment app.
        String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
        // Fetches psd001 once for all distinct orgs of the batch, so the per-bill loop in
        // beginOperationTransaction does a map lookup instead of a query per bill.
        orgPsdMap = SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, new ArrayList(orgIds), "psd001");
    }

    /**
     * 付款单生成排程单前的操作
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // For each bill, decides the waiting-for-schedule flag, pre-assigns schedule ids to its
        // entries when it waits, and blocks the operation when an already waiting bill has a
        // schedule bill downstream.
        super.beginOperationTransaction(e);
        // Operation option read from the caller; when CasHelper.isEmpty reports it empty the
        // scheduling branches below run, otherwise flag assignment and the downstream check are
        // both skipped.
        String isSchePush = this.getOption().getVariables().get("isSchePush");
        // Its alias is the table used by DB.genLongIds below, so the generated entry ids come from
        // the schedule bill's id sequence.
        MainEntityType payScheEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            // For bills sourced from ap_payapply the source bill is loaded by sourcebillid to test
            // its bill type.
            if ("ap_payapply".equals(sourceBillType)) {
                String sourcebillId = info.getString("sourcebillid");
                // 借款单对应的付款申请单如果为费用借款,跳过该单不处理
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(new Object[]{sourcebillId}, EntityMetadataCache.getDataEntityType(sourceBillType));
                // An empty load falls through to the normal scheduling logic below.
                if (sourceBills.length > 0){
                    DynamicObject sourceBill = sourceBills[0];
                    DynamicObject billType = sourceBill.getDynamicObject("billtype");
                    String number = billType.getString("number");
                    // A source bill whose billtype number is ap_payapply_BT_manual clears the
                    // waiting flag and skips both the id assignment and the downstream check for
                    // this bill; isAppApplyBT repeats the same test in endOperationTransaction.
                    if ("ap_payapply_BT_manual".equals(number)){
                        info.set("iswaitsche", false);
                        continue;
                    }
                }
            }

            // 加上是否待排程的条件判断,增补来源单据是否在效果参数
            boolean isWaitSche = info.getBoolean("iswaitsche");
            // 是否待排程不为空,是否有排程效果参数,来源与单据类型不为空
            if (!CasHelper.isEmpty(sourceBillType)&&CasHelper.isEmpty(isSchePush) && !excBills.contains(sourceBillType)) {
                // 已存在于数据库的单据沿用原待排程标识
                boolean isFromDB = info.getDataEntityState().getFromDatabase();
                // Stored bills keep the waiting flag they already carry; only new bills recompute
                // it.
                boolean addScheSource = isWaitSche;
                // A new bill waits only when its org's psd001 is non-empty and true and
                // PaymentPayScheduleSource accepts the bill.
                if(!isFromDB){
                    //获取付款单组织参数
                    DynamicObject org = info.getDynamicObject("org");
                    AppMetadataCache.getAppInfo("psd").getId();
                    // An org absent from orgPsdMap yields null, which EmptyUtil.isNoEmpty rejects
                    // before the Boolean cast, so such a bill does not wait.
                    Object sysParm = orgPsdMap.get(org.getString("id"));
                    addScheSource = EmptyUtil.isNoEmpty(sysParm) && (Boolean) sysParm && PaymentPayScheduleSource.getInstance().isAddScheduleSource(info);
                }
                // Because addScheSource starts from the stored flag, a stored bill that already
                // waits also reaches this block and gets fresh schedule ids on each save.
                if (addScheSource) {
                    info.set("iswaitsche", true);
                    // A waiting bill is held in the saved status; the schedule process, not this
                    // operation, moves it further.
                    info.set("billstatus", BillStatusEnum.SAVE.getValue());
                    DynamicObjectCollection entryList = info.getDynamicObjectCollection("entry");
                    // One id per entry, index-aligned; for 3 entries, entry 0 gets ids[0], entry 1
                    // gets ids[1], entry 2 gets ids[2]. endOperationTransaction later makes these
                    // the primary keys of the pushed schedule bills.
                    long[] currPayScheIdArr = DB.genLongIds(payScheEntityType.getAlias(), entryList.size());
                    for(int i = 0; i < entryList.size(); i++){
                        DynamicObject entry = entryList.get(i);
                        long scheId = currPayScheIdArr[i];
                        entry.set("e_scheid",scheId);
                    }
                }
            }
            // 待排程付款单已存在下游排程单时不能进行此操作
            if (CasHelper.isEmpty(isSchePush) && isWaitSche) {
                DynamicObject[] schePsyBills = BusinessDataServiceHelper.load("psd_schedulebill", "billno,schedulstatus",
                        new QFilter[]{new QFilter("entrys.e_payid", "in", new Object[]{info.getPkValue()}), new QFilter("entrys.e_billtype", "=", "schebill")});
                // Only the first matching schedule bill's number is named in the error, even when
                // several exist.
                if (EmptyUtil.isNoEmpty(schePsyBills)) {
                    DynamicObject schePayBill = schePsyBills[0];
                    throw new KDBizException(ResManager.loadKDString(String.format(
                            "【%s】待排程付款单存在下游的付款排程单【%s】，不能进行此操作。", info.getString("billno"), schePayBill.getString("billno")),
                            "PaymentPayScheSaveOrSubmitOp_3", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 生成排程单
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // For each waiting bill, pushes it through BOTP into schedule bills, gives each schedule
        // bill the id pre-assigned to its source entry, and saves them in a separate transaction;
        // then runs draft locking unless the deposit option is set.
        String isSchePush = this.getOption().getVariables().get("isSchePush");
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        Map<Long, DynamicObject> payEntryIdToEntryMap;
        // Indexes every entry of every bill in the batch by entry id so schedule entries can be
        // matched back; toMap throws if two entries share an id.
        payEntryIdToEntryMap = Arrays.stream(e.getDataEntities())
                .map(o -> o.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        // A bill is pushed only when isAppApplyBT is false (that call also clears the flag for
        // manual ap_payapply bills), isSchePush is empty, the bill waits, and
        // PaymentPayScheduleSource accepts it.
        for (DynamicObject paymentBill : e.getDataEntities()) {
            // 加上是否待排程的条件判断,增补来源单据是否在效果参数
            if (!isAppApplyBT(paymentBill) && CasHelper.isEmpty(isSchePush) && paymentBill.getBoolean("iswaitsche")&&PaymentPayScheduleSource.getInstance().isAddScheduleSource(paymentBill)) {
                // *****************生成付款排程单,开始****//
                PushArgs pushArgs = new PushArgs();
                // Bills are pushed one at a time, each with a single selected row holding its
                // primary key.
                pushArgs.setSourceEntityNumber("cas_paybill");
                pushArgs.setTargetEntityNumber("psd_schedulebill");
                // The conversion report is requested so failed source bills carry their own
                // messages for the error text below.
                pushArgs.setBuildConvReport(true);
                List<ListSelectedRow> selectedRows = new ArrayList<>();
                selectedRows.add(new ListSelectedRow(paymentBill.getPkValue()));
                pushArgs.setSelectedRows(selectedRows);
                ConvertEngine convertEngine = new ConvertEngine();
                ConvertOperationResult pushResult = convertEngine.push(pushArgs);
                // On failure the message is the localized prefix, the overall push message, then
                // each failed bill's message after a ';'; the throw aborts the whole operation.
                if (!pushResult.isSuccess()) {
                    StringBuilder errMessage = new StringBuilder(ResManager.loadKDString("下推失败", "PaymentPayScheSaveOrSubmitOp_1", "fi-cas-opplugin", new Object[0]));
                    errMessage.append(pushResult.getMessage());
                    for (SourceBillReport billReport : pushResult.getBillReports()) {
                        if (!billReport.isSuccess()) {
                            String billMessage = billReport.getFailMessage();
                            errMessage.append(';').append(billMessage);
                        }
                    }
                    throw new KDBizException(errMessage.toString());
                }
                // Loads the generated schedule bills as objects only; nothing is saved until the
                // save operation below.
                List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                for (DynamicObject payScheBill : targetBillObjs) {
                    DynamicObjectCollection payScheEntryList = payScheBill.getDynamicObjectCollection("entrys");
                    // Each schedule bill must carry exactly one entry, because its id is taken
                    // from the one payment entry that entry points to.
                    if(payScheEntryList.size() != 1){
                        throw new KDBizException(ResManager.loadKDString("付款单下推的排程单分录信息错误, 请检查BOTP字段映射配置", "PaymentPayScheSaveOrSubmitOp_2", "fi-cas-opplugin", new Object[0]));
                    }
                    DynamicObject firstEntry = payScheEntryList.get(0);
                    // Example: a schedule entry with e_payentryid 101 finds payment entry 101,
                    // whose e_scheid was set in beginOperationTransaction, and that value becomes
                    // the schedule bill id.
                    long payEntryId = firstEntry.getLong("e_payentryid");
                    DynamicObject payEntry = payEntryIdToEntryMap.get(payEntryId);
                    long scheId = payEntry.getLong("e_scheid");
                    // Reusing the pre-assigned id keeps the link written on the payment entry and
                    // the saved schedule bill id the same.
                    payScheBill.set("id",scheId);
                }
                // 付款排程单直接保存,不能提交
                TXHandle tx = TX.requiresNew();
                // Holds the first error so a failure in tx.close is attached to it instead of
                // replacing it; this mirrors try-with-resources.
                Throwable primaryError = null;
                try {
                    try {
                        // The save runs under TX.requiresNew, so it commits apart from the payment
                        // operation; that is why rollbackOperation must delete these bills by id.
                        OperationResult result = OperateServiceHelper.execOperateWithoutThrow("save", "psd_schedulebill",targetBillObjs.toArray(new DynamicObject[0]),OperateOption.create());
                        if(!result.isSuccess()){
                            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                        }
                        // Records saved ids for rollbackOperation; only reached when the save
                        // succeeded.
                        thisOpScheids.addAll(result.getSuccessPkIds());
                    } catch (Exception ex) {
                        // Any failure, including the one thrown just above, marks the inner
                        // transaction for rollback and is rethrown as a KDBizException carrying
                        // only the message.
                        logger.error(ex);
                        tx.markRollback();
                        throw new KDBizException(ex.getMessage());
                    }
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (tx != null) {
                        if (primaryError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                // A close error is kept as suppressed so the original save error
                                // reaches the caller.
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }
                }
                // *****************生成付款排程单,结束****//
            }
        }

        // 处理日志表数据
        Map<String, String> variables = this.getOption().getVariables();
        // Draft locking is skipped only when the deposit option equals the string "true"; a
        // missing key or any other value runs it.
        if (!variables.containsKey("deposit")
                || !Objects.equals(variables.get("deposit"), String.valueOf(Boolean.TRUE))) {
                logger.info("deal billlog start");
                List<DynamicObject> payList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
                // Builds and sends the lock, release or change requests for the whole batch and
                // returns the results of the last service call made.
                List<LockResult> lockResults = lockOrReleaseDraft(payList);
                if (!EmptyUtil.isEmpty(lockResults)) {
                    // Results without a source bill id are dropped; the rest are keyed by source
                    // bill id, and two results with the same id make toMap throw.
                    Map<Long, LockResult> payIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
                            .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
                    if (EmptyUtil.isNoEmpty(payIdAndDyMap)) {
                        for (DynamicObject data : e.getDataEntities()) {
                            // Results are matched to a bill by its own id, so only results whose
                            // source bill id equals a payment bill id are used here.
                            long payBillId = data.getLong("id");
                            DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                            for (DynamicObject entry : entrys) {
                                Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                                // A bill with no matching result keeps its entries' existing log
                                // ids.
                                LockResult lockResult = payIdAndDyMap.get(payBillId);
                                if (EmptyUtil.isNoEmpty(lockResult)) {
                                    Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                                    boolean success = lockResult.isSuccess();
                                    // id为draftbillinfo的id
                                    Long billLogId = billIdLogIdMap.get(draftBillId);
                                    // The new log id is written only when the service reported
                                    // success and returned an id for this draft.
                                    if (EmptyUtil.isNoEmpty(billLogId) && success) {
                                        entry.set("draftbilllogid", String.valueOf(billLogId));
                                    }
                                }
                            }
                        }
                        // payList holds the same objects as the data entities, so this update
                        // persists the log ids just set on them; it runs only when at least one
                        // result was keyed.
                        SaveServiceHelper.update(payList.toArray(new DynamicObject[0]));
                }
            }
            logger.info("deal billlog end");

        }
    }

    /**
     * 回滚操作
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        //回滚票据锁定
        draftLockServiceHelper.rollback();
        // Deletion errors are logged and swallowed so a failed cleanup does not mask the original
        // rollback cause.
        try{
            deletePaySche(e.getDataEntitys(), this.thisOpScheids);
        }catch (Exception ex){
            logger.error(ex);
        }
    }

    /**
     * After a completed operation, deletes the schedule bills whose ids were collected in
     * lastOpScheids.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        deletePaySche(e.getDataEntities(), this.lastOpScheids);
    }

    /**
     * 删除排程单
     * @param objs
     * @param scheids
     */
    private void deletePaySche(DynamicObject[] objs, List<Object> scheids){
        // Deletion happens only when isSchePush is empty and at least one bill in the batch waits;
        // the ids passed in are all deleted together, not filtered per bill.
        boolean scheOpFlag = false;
        String isSchePush = this.getOption().getVariables().get("isSchePush");
        for (DynamicObject dataEntity:objs){
            if(CasHelper.isEmpty(isSchePush) && dataEntity.getBoolean("iswaitsche")){
                scheOpFlag = true;
                break;
            }
        }
        if(scheOpFlag){
            // 付款生成排程单介质事务需独占
            TXHandle tx = TX.requiresNew();
            // Same close pattern as in endOperationTransaction: a close failure is added as
            // suppressed to a delete failure.
            Throwable primaryError = null;
            try {
                // 付款排程单需要删除
                DeleteServiceHelper.delete("psd_schedulebill", new QFilter[]{new QFilter("id", "in", scheids)});
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }
            }
        }
    }

    /**
     * 锁定/释放票据
     * @param payBills
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> payBills) {
        // For each draft-settled bill, works out which drafts to release, lock or change and
        // collects them into the two instance lists, then calls the lock service once per list; it
        // needs dbPayBills already loaded.
        logger.info("deal billlog start");
        // 锁定结果集合
        List<LockResult> resultList = new ArrayList<>(8);
        // When ispushandsave is set, the comparison with stored data (steps 5 and 6) is skipped
        // for every bill and only step 7, the schedule-bill path, runs.
        String isPushAndSave = getOption().getVariables().getOrDefault("ispushandsave", null);
        // Becomes true once any bill takes the other-bill path and is never reset, so it then
        // blocks releaseOrLockDraft for the whole batch.
        Boolean isPushByOtherBill = false;
        // Stored bills by primary key; duplicate keys keep the first copy.
        Map<Object, DynamicObject> dbPayBillMap = Stream.of(dbPayBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o2 -> o2, (o1, o2) -> o1, HashMap::new));
        // Overwritten for each draft-settled bill, so the value left after the loop, from the last
        // such bill, gates releaseOrLockDraft for the batch.
        boolean isPushByScheBill = false;
        for (DynamicObject payBill : payBills) {
            // 1、只有票据结算才需要处理
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            // 判断付款结算方式是否为票据
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            // 判断付款结算方式是否为支票
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // 判断结算方式是否为承兑背书
            boolean isPromDraft = BaseDataHelper.isSettleTypeProm(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            // Bills pushed from cdm_drafttradebill are skipped whatever their settle type.
            boolean isFromcdm="cdm_drafttradebill".equals(sourcebilltype);
            // Because || binds looser than &&, a bill is processed only when one of the three
            // settle-type checks passes and it is not from cdm_drafttradebill.
            if (!isDraftSettleType && !checkDraft&& !isPromDraft || isFromcdm) {
                logger.info("is not draftType" + payBill.getString("billno"));
                continue;
            }
            // 判断是否是排程下推，如果排程下推，则票据已经在排程单审核时锁定，只需要锁定排程单中的票据，无需动日志
            isPushByScheBill = isPushByScheBill(payBill);
            // 2、实际锁定的票据集合、锁定金额集合、流水id集合
            Set<Long> lockedDaftIds = new HashSet<>();
            // Stored lock amount and stored log id per draft id, filled only for bills that
            // already exist in the database.
            Map<Long, BigDecimal> lockIdAndAmountMapDb = new HashMap<>(8);
            Map<Long, Long> lockIdAndBillLogIdMapDb = new HashMap<>(8);
            // 3、实际需要锁定票据集合
            Set<Long> needLockDraftIds = new HashSet<>();
            // Current draft ids come from the draftbill multi-select entries; rows without a
            // selected draft are ignored.
            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
            newDrafts.stream().filter(o2 -> o2.getDynamicObject("fbasedataid") != null)
                    .forEach(o2 -> needLockDraftIds.add(o2.getDynamicObject("fbasedataid").getLong("id")));
            // 4、票据id和处理金额map 票据id和绑定的票据信息单据id
            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            // Defaults stay empty when the bill has no draft info entries, so later lookups fall
            // back to 0 amounts and 0L log ids.
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            Set<String> rptypeSet = new HashSet<>();
            // Draft info entries give the amount and log id for each draft; for duplicate draft
            // ids the first entry wins.
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            if (EmptyUtil.isNoEmpty(draftInfoEntrys)) {
                draftIdDealAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o2 -> o2.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o2 -> o2.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                // rptype values of all drafts on the bill; one paybill value sets the trade type
                // for every draft locked in step 6.3.
                rptypeSet = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getString("rptype")).collect(Collectors.toSet());
            } else {
                // 兼容老逻辑
                DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount",
                        new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                 // Fallback for bills without draft info entries: each draft's full amount from
                 // cdm_draftbillf7 becomes its deal amount, and no log ids are known.
                 draftIdDealAmountMap = Arrays.stream(draftArr)
                        .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
            }
            // Built per bill; it is added to one of the two lists only when it has sub-entries or
            // drafts.
            DraftLockInfo draftLockInfo =  new DraftLockInfo();
            // 5、若为编辑、复制，需要查询DB的锁定信息，若新增，则不需查询
            if (EmptyUtil.isEmpty(isPushAndSave)) {
                // A new bill finds no stored copy, so lockedDaftIds stays empty and step 6
                // releases nothing.
                DynamicObject dbPayBill = dbPayBillMap.get(payBill.getPkValue());
                if (null != dbPayBill) {
                    // 5.1 查询票据id
                    DynamicObjectCollection dbDraftEntry = dbPayBill.getDynamicObjectCollection("draftbill");
                    // Every stored draft counts as previously locked.
                    for (DynamicObject dbDraft : dbDraftEntry) {
                        long draftBillId = dbDraft.getDynamicObject("fbasedataid").getLong("id");
                        lockedDaftIds.add(draftBillId);
                    }
                    // 5.2 查询锁提金额和流水id
                    DynamicObjectCollection draftInfoEntrysDb = dbPayBill.getDynamicObjectCollection("cas_draftinfo");
                    // Stored amounts and log ids per draft let step 6 skip drafts whose lock has
                    // not changed.
                    if (EmptyUtil.isNoEmpty(draftInfoEntrysDb)) {
                        for (DynamicObject draftInfoEntryDb : draftInfoEntrysDb) {
                            long draftBillId = draftInfoEntryDb.getDynamicObject("draftbillinfo").getLong("id");
                            BigDecimal transAmountDb = draftInfoEntryDb.getBigDecimal("transamount");
                            long billLogId = draftInfoEntryDb.getLong("draftbilllogid");
                            lockIdAndAmountMapDb.put(draftBillId, transAmountDb);
                            lockIdAndBillLogIdMapDb.put(draftBillId, billLogId);
                        }
                    }
                    // 5.3 锁定集合等于锁定信息集合加上数据库中的对应字段
                    dbDraftEntry.stream().forEach(o2 -> lockedDaftIds.add(o2.getDynamicObject("fbasedataid").getLong("id")));
                }
                // 由其他单据下推,其他业务单据只做数据增减的同步，不需要动日志
                if (!EmptyUtil.isEmpty(sourcebilltype) && ("cdm_drafttradebill".equals(sourcebilltype) ||
                        "cas_payapplybill".equals(sourcebilltype) && (!"cas_payapplybill".equals(sourcebilltype) || PayBillHepler.checkDraftAllInPayApplyBill(payBill,new ArrayList<>(needLockDraftIds))))) {
                    // Since bills from cdm_drafttradebill were skipped above, this path is reached
                    // only for bills from cas_payapplybill when
                    // PayBillHepler.checkDraftAllInPayApplyBill accepts the current drafts; the
                    // lock is moved from the source bill to this bill.
                    isPushByOtherBill = true;
                    draftLockInfo.setSourceBillId(payBill.getLong("sourcebillid"));
                    draftLockInfo.setSourceBillType(sourcebilltype);
                    draftLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    // Every current draft is listed in progress state with its current amount, or
                    // zero when none is known.
                    for (Long draftnoId : needLockDraftIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        // 获取流水id
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                        // A draft without a known log id is sent with 0L.
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        // 子表
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    // 排除没有票据的结算单
                    if(!CollectionUtils.isEmpty(needLockDraftIds)) {
                        // Bills with no drafts are not sent, since there is nothing to move.
                        changeLockInfoList.add(draftLockInfo);
                    }
                    // Skips steps 6 and 7 so the same bill does not also lock or release directly.
                    continue;
                }
                // 6、普通/回写操作
                // 6.1 释放的票据id列表=锁定票据集合-修改后最新的票据集合
                Set<Object> targetDrafts = new HashSet<>();
                // In steps 6 the payment bill itself is the source of the lock record.
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                // Release set equals stored drafts minus current drafts; example: stored {1,2,3},
                // current {2,4} gives release {1}, and step 6.3 then considers {2,4}.
                targetDrafts.addAll(lockedDaftIds);
                targetDrafts.removeAll(needLockDraftIds);
                // 6.2 之前锁定，现在要释放，做锁定释放操作
                if(!CollectionUtils.isEmpty(targetDrafts)) {
                    for (Object targetDraft : targetDrafts) {
                        // Ids are held as Object in the shared set, so they are converted back to
                        // Long through their string form.
                        Long releaseDraftId = Long.valueOf(targetDraft.toString());
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        // 处理类型
                        draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        // The current amount is kept when it is non-zero; otherwise the stored
                        // lock amount, or zero, is released. Example: current 0 with stored 500
                        // releases 500.
                        BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId);
                        // 如果分录上有处理金额，且处理金额不为0，说明是由其他操作造成的锁提单据包含此票据，保持本次操作金额
                        if (EmptyUtil.isEmpty(dealAmount) || BigDecimal.ZERO.compareTo(dealAmount) == 0) {
                            // 否则本次操作释放锁定金额，取流水中的锁定金额
                            dealAmount = lockIdAndAmountMapDb.get(releaseDraftId) == null ? BigDecimal.ZERO : lockIdAndAmountMapDb.get(releaseDraftId);
                        }
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        // 获取流水id
                        Long billLogId = lockIdAndBillLogIdMapDb.get(releaseDraftId) == null ? 0L : lockIdAndBillLogIdMapDb.get(releaseDraftId);
                        // The stored log id, or 0L, tells the service which lock record to delete.
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                        draftAmountLockSubInfo.setBillId(releaseDraftId);
                        // 子表
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                }
                // 6.3 锁定票据列表=修改后最新的票据列表
                targetDrafts.clear();
                // Lock candidates are all current drafts; unchanged ones are filtered inside the
                // loop.
                targetDrafts.addAll(needLockDraftIds);
                // 若锁定金额和原先一样且存在流水，则不做任何操作，否则，锁定信息集合添加该票据
                if(!CollectionUtils.isEmpty(targetDrafts)) {
                    for (Object targetDraft : targetDrafts) {
                        Long lockeDraftId = Long.valueOf(targetDraft.toString());
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        // 处理类型 付款设置为关联付款 收款设置为背书
                        if(rptypeSet.contains("paybill")){
                            // RELATEDPAY applies when any draft on the bill has rptype paybill;
                            // otherwise ENDORSE.
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                        } else {
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        }
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        // Missing current amounts count as zero.
                        BigDecimal dealAmount = draftIdDealAmountMap.get(lockeDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockeDraftId);
                        BigDecimal transAmountDb = lockIdAndAmountMapDb.get(lockeDraftId);
                        // compareTo ignores scale, so stored 100.00 and current 100 count as
                        // equal.
                        boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && (dealAmount.compareTo(transAmountDb) == 0);
                        Long billLogIdDb = lockIdAndBillLogIdMapDb.get(lockeDraftId);
                        boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
                        // Example: stored 100 with a log id and current 100 is skipped; current 80
                        // is sent with 80, and a draft without a stored log id is always sent.
                        if (isTransAmountEquals && hasBillLogId) {
                            continue;
                        }
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        // 获取流水id
                        Long billLogId = draftIdLogIdMap.get(lockeDraftId) == null ? 0L : draftIdLogIdMap.get(lockeDraftId);
                        // The log id here comes from the current entry, not the stored copy.
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(lockeDraftId);
                        // 子表
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                }
                // 存在需锁定或释放的票据时加入锁定/释放集合
                if(!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                    // A bill whose drafts are all unchanged adds nothing.
                    lockOrReleaseInfoList.add(draftLockInfo);
                }
                // Every bill processed with ispushandsave empty stops here or at 494, so step 7 is
                // reached only when that option is set.
                continue;
            }
            // 7、单据为排程下推生成单据，由排程单变更票据锁定信息
            if (!CollectionUtils.isEmpty(needLockDraftIds)) {
                // 查询排程单一般只有一条但在付款单中为集合，需处理
                DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                // Schedule bill ids come from every entry's e_scheid.
                List<Long> payShceIds = entrys.stream().map(v -> v.getLong("e_scheid")).collect(Collectors.toList());
                DynamicObject[] payShces = BusinessDataServiceHelper.load(payShceIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
                // A bill whose schedule bills cannot be loaded is skipped.
                if (EmptyUtil.isEmpty(payShces)) {
                    continue;
                }
                // 判断是否是批量支付的主数据
                Optional<DynamicObject> masterdata = Arrays.stream(payShces)
                        .filter(d -> d.getBoolean("ismasterdata") && StringUtils.isNoneBlank(d.getString("batchnum"))).findFirst();
                // When a loaded schedule bill is batch master data (ismasterdata true and a
                // non-blank batchnum), its drafts define the change; otherwise the first loaded
                // schedule bill is used.
                if(masterdata.isPresent()) {
                    DynamicObject masterbill = masterdata.get();
                    DraftLockInfo draftsLockInfo = new DraftLockInfo();
                    DynamicObjectCollection draftnos = masterbill.getDynamicObjectCollection("draftno");
                    // The draft list comes from the schedule bill's draftno field, not from the
                    // payment bill, while amounts and log ids still come from the payment bill's
                    // draft info.
                    List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    lockedDaftIds.addAll(draftnoIds);
                    // The lock is moved from the schedule bill (source) to this payment bill
                    // (target).
                    draftsLockInfo.setSourceBillId(masterbill.getLong("id"));
                    draftsLockInfo.setSourceBillType("psd_schedulebill");
                    draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    for (Long draftnoId : draftnoIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        // 获取流水id
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        // 子表
                        draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    // Master data gives one change record for this payment bill.
                    changeLockInfoList.add(draftsLockInfo);
                }
                else {
                    // Non-batch case: only the first loaded schedule bill is used.
                    DynamicObject payShce = payShces[0];
                    DraftLockInfo draftsLockInfo = new DraftLockInfo();
                    DynamicObjectCollection draftnos = payShce.getDynamicObjectCollection("draftno");
                    List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    lockedDaftIds.addAll(draftnoIds);
                    draftsLockInfo.setSourceBillId(payShce.getLong("id"));
                    draftsLockInfo.setSourceBillType("psd_schedulebill");
                    draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    for (Long draftnoId : draftnoIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        // 获取流水id
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        // 子表
                        draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    changeLockInfoList.add(draftsLockInfo);
                }
            }
        }
        // 存在变更锁定信息时执行票据锁定变更
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            // changeLockInfoList is an instance field, so every record collected in this instance
            // is sent, not only this batch's.
            resultList = draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        // 非下推单据且存在锁定/释放信息时，执行锁定或释放操作
        if (EmptyUtil.isEmpty(isPushAndSave) && !isPushByScheBill && !isPushByOtherBill && !CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            // Runs only when ispushandsave is empty and neither batch flag is set; when both calls
            // run, this result replaces the change result, and the caller sees only this one.
            resultList = draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
        }
        // Logged even when no service call was made, in which case an empty list is returned.
        logger.info("deal billlog end");
        return resultList;
    }

    /**
     * 判断单据是否是排程管理下推而来
     * @param payBill
     * @return
     */
    private boolean isPushByScheBill(DynamicObject payBill) {
        // 判断单据是否是排程管理下推而来
        boolean isPushByScheBill = false;
        // Tells whether the bill came from a schedule bill whose drafts already have live log
        // rows; lockOrReleaseDraft uses the answer as a batch-wide flag.
        Long scheId = 0L;
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            // scheId ends as the last entry's value, while the flag turns true if any entry has a
            // positive id; example: e_scheid values [5, 0] set the flag but leave scheId 0, so the
            // log check is skipped and true is returned.
            scheId = entry.getLong("e_scheid");
            if (EmptyUtil.isNoEmpty(scheId) && scheId > 0){
                isPushByScheBill = true;
            }
        }
        // The log check needs a positive schedule id to filter on.
        if (isPushByScheBill && scheId > 0) {
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            Set<Long> draftIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
            // A bill with no draft info entries is not treated as pushed from a schedule bill.
            if (EmptyUtil.isEmpty(draftIds)) {
                return false;
            }
            // The flag is overwritten on each draft, so the answer comes from whichever draft id
            // the set yields last.
            for (Long draftId : draftIds) {
                // 查询到该排程单下的票据有日志数据，则说明票据管理下推的单据，需直接走日志数据
                QFilter qFilter = new QFilter("sourcebillid", "=", scheId);
                // Matches log rows of this schedule bill and draft with deleteflag '0'.
                qFilter.and("draftid", "=", draftId);
                qFilter.and("deleteflag", "=", Character.valueOf('0'));
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,lockedamount,availableamount,", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(draftBillLogs) && draftBillLogs.length > 0) {
                    isPushByScheBill = true;
                } else {
                    isPushByScheBill = false;
                }
            }


        }
        // true only when an entry had a positive schedule id and, if the log check ran, the last
        // checked draft had log rows.
        return isPushByScheBill;
    }


    /**
     * Sends lock requests as JSON to the remote draft service, writes the returned log ids into
     * each bill's draft info and saves the bills, then sends undo requests for the deleted lock
     * infos.
     */
    private void lockOrUpdateBillsByLog(DynamicObject[] dataEntities, List<DraftAmountLockInfo> saveDraftAmountLockInfos, List<DraftAmountLockInfo> deletedDraftAmountLockInfos) {
        List<LockResult> lockResults=new ArrayList<>(10);
        // 保存、提交、变更
        if(!CollectionUtils.isEmpty(saveDraftAmountLockInfos)) {
            logger.info("PaymentPayScheSaveOrSubmitOp lockBillsByLog is start," + JSON.toJSONString(saveDraftAmountLockInfos));
            // Calls lockBillsByLog of LockDraftService in the cdm app of tmc, passing the whole
            // list as one JSON string; the reply is read as a JSON string.
            String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "lockBillsByLog",
                    new Object[]{JSON.toJSONString(saveDraftAmountLockInfos)});
            // TypeReference keeps the generic element type so fastjson builds LockResult objects
            // rather than plain maps.
            lockResults = JSON.parseObject(resultStr,new TypeReference<List<LockResult>>(){});
            logger.info("PaymentPayScheSaveOrSubmitOp lockBillsByLog is end," + JSON.toJSONString(lockResults));
        }
        if (!EmptyUtil.isEmpty(lockResults)) {
            for(DynamicObject data:dataEntities){
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for(DynamicObject entry:entrys){
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    // Finds the log id from the first successful result for this bill; null leaves
                    // the entry unchanged.
                    Long billLogId = findBillLogIdFromResult(lockResults, draftBillId, data.getLong("id"));
                    if(EmptyUtil.isNoEmpty(billLogId)) {
                        // id为draftbillinfo的id
                        entry.set("draftbilllogid", String.valueOf(billLogId));
                    }
                }
            }
            // Saves every bill passed in, including bills whose entries got no new log id.
            SaveServiceHelper.save(dataEntities);
        }
        // 撤销
        if(!CollectionUtils.isEmpty(deletedDraftAmountLockInfos)) {
            logger.info("PaymentPayScheSaveOrSubmitOp updateBillsByLog is start," + JSON.toJSONString(deletedDraftAmountLockInfos));
            // The undo call's return value is not read.
            DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "updateBillsByLog",
                    new Object[]{JSON.toJSONString(deletedDraftAmountLockInfos)});
            logger.info("PaymentPayScheSaveOrSubmitOp updateBillsByLog is end");
        }
    }

    /**
     * Returns the log id for one draft from the first successful result whose source bill id
     * equals bizBillId; later matches are ignored, and null comes back when no result matches or
     * the matching result has no entry for the draft.
     */
    public static Long findBillLogIdFromResult(List<LockResult> lockResults, Long draftBillId, Long bizBillId) {
        Long billLogId = null;
        for(LockResult lockResult : lockResults) {
            boolean isSuccess = lockResult.isSuccess();
            if (isSuccess && (lockResult.getSourceBillId().longValue() == bizBillId.longValue())) {
                Map<Long,Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                billLogId = billIdLogIdMap.get(draftBillId);
                return billLogId;
            }
        }
        return billLogId;
    }

    /**
     * 校验是否存在排程状态不等于未排程的付款排程单
     */
    private void checkSchedule(DynamicObject info){
        // Loads schedule bills of type schebill that reference the payment bill, records all of
        // their ids for deletion after the operation, then throws if any is not in noschedule
        // status.
        DynamicObject[] schePsyBills = BusinessDataServiceHelper.load("psd_schedulebill", "schedulstatus",
                new QFilter[]{new QFilter("entrys.e_payid", "in", new Object[]{info.getPkValue()}),new QFilter("entrys.e_billtype", "=", "schebill")});
        // Ids are recorded before the status check, so they are already in lastOpScheids when the
        // exception is thrown.
        Stream.of(schePsyBills).forEach(o -> lastOpScheids.add(o.getPkValue()));
        if(!CasHelper.isEmpty(schePsyBills) && schePsyBills.length > 0){
            // Keeps schedule bills in any status other than noschedule; one is enough to block the
            // operation.
            DynamicObject[] filterScheDOs = Stream.of(schePsyBills).filter(v -> !"noschedule".equals(v.getString("schedulstatus"))).toArray(DynamicObject[]::new);
            if(!CasHelper.isEmpty(filterScheDOs) && filterScheDOs.length > 0){
                throw new KDBizException(ResManager.loadKDString("此付款单下推有排程状态不等于未排程的付款排程单,不能进行此操作",
                        "PaymentPayScheSaveOrSubmitOp_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }


    /**
     * 判断是否添加来源为付款申请生成的借款单
     */
    public Boolean isAppApplyBT(DynamicObject info){
        // Returns true only for bills from ap_payapply whose loaded source bill type number is
        // ap_payapply_BT_manual, and as a side effect clears the waiting flag on such bills.
        String sourceBillType = info.getString("sourcebilltype");
        if (!"ap_payapply".equals(sourceBillType)) {
            return false;
        }
        // The source bill is loaded by sourcebillid read as a string.
        String sourcebillId = info.getString("sourcebillid");
        // 借款单对应的付款申请单如果为费用借款,直接返回不处理
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(new Object[]{sourcebillId}, EntityMetadataCache.getDataEntityType(sourceBillType));
        // An empty load counts as not manual, so the bill keeps its flag.
        if (sourceBills.length <= 0){
            return false;
        }

        DynamicObject sourceBill = sourceBills[0];
        DynamicObject billType = sourceBill.getDynamicObject("billtype");
        String number = billType.getString("number");
        // This is the same test beginOperationTransaction applies, so both events treat a manual
        // ap_payapply bill as not waiting.
        if ("ap_payapply_BT_manual".equals(number)) {
            info.set("iswaitsche", false);
            return true;
        }
        return false;
    }
}
