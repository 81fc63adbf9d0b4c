/*
 * Confirms a batch of receipt bills as received and carries out the follow-on work in the
 * platform's operation hooks. Before the transaction, it takes one mutex key per bill and rejects
 * the whole batch if any key is refused; onReturnOperation later releases the granted keys. Inside
 * the transaction, beginOperationTransaction stamps each bill (cashier, payee date, paid status),
 * links drafts, pushes derived bills, books the journal, saves, and queues write-back tasks.
 * endOperationTransaction registers a distributed write-back and locks the linked drafts;
 * rollbackOperation undoes those locks through the same helper. After the transaction, it runs
 * expense write-back, over-receipt checks, voucher checks, post-commit bill generation, logging
 * and scheduling.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockInfo;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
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
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.recchg.RecBillRecValidator;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReceivRecOp extends AbstractOperationServicePlugIn {

    /**
     * Supplies the extra selector fields in onPreparePropertys and is prepared with the operation
     * variables in onAddValidators.
     */
    protected IOpService service = RecBillFactory.getRecService();
    /**
     * Filled from the operation option's variables in onAddValidators and read in
     * beginOperationTransaction for "draftids" and "draftbillno"; the locals named param in later
     * hooks shadow it.
     */
    protected ParamMap param = new ParamMap();
    private static final Log logger = LogFactory.getLog(ReceivRecOp.class);
    /**
     * One instance is shared: it is handed to RecBillRecValidator during validation, and bookBatch
     * is called on it once per batch in beginOperationTransaction.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();//调用日记账接口

    /**
     * Mutex keys granted in beforeExecuteOperationTransaction. onReturnOperation releases and
     * clears them.
     */
    private Set<String> succLockSet = new HashSet<>();

    //单据锁定服务
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    /**
     * Later hooks read logids, settletype, billno, sourcebilltype and txt_description from the
     * data entities, so these keys are added to the fields loaded for the operation, next to the
     * service's own selector.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.addAll(service.getSelector());
        lst.add("logids");
        lst.add("settletype");
        lst.add("billno");
        lst.add("sourcebilltype");
        //收款摘要
        lst.add("txt_description");
        //摘要标签
        lst.add("txt_description_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Variables are copied before prepare so the service, and beginOperationTransaction after
        // it, see the caller's draftids and draftbillno.
        param.getParams().putAll(operateOption.getVariables());
        service.prepare(e.getDataEntities(), param);
        // The validator receives the same journal adapter that beginOperationTransaction later
        // books with.
        e.getValidators().add(new RecBillRecValidator(journalServiceAdapter));
    }



    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Keys are "rec" plus the bill id, e.g. id 1001 gives "rec1001" mapped to its billno; the
        // same keys are sent to the mutex service and kept in succLockSet. Null entities are
        // dropped, and two entities with the same id make toMap throw before any lock is
        // requested.
        Map<String, String> mapOfIdAndbillno = Arrays.stream(e.getDataEntities()).filter(Objects::nonNull)
                .collect(Collectors.toMap(item -> "rec" + item.getString("id"),item -> item.getString("billno")));
        Set<String> idSet = mapOfIdAndbillno.keySet();
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // 增加加锁，避免重复确认
        String appId = "fi-cas-business";
        String billType  = "reclockcas_recbill";
        try {
            logger.info("billno is:" + SerializationUtils.toJsonString(mapOfIdAndbillno.values())+" and billType is: "+billType +" and id is:"+SerializationUtils.toJsonString(idSet));
            List<String> billids = new ArrayList<>(idSet);
            // The returned map holds one granted or refused flag per requested key.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, appId, billType);
            Set<Map.Entry<String, Boolean>> entries = lockResultMap.entrySet();
            Iterator<Map.Entry<String, Boolean>> iterator = entries.iterator();
            while (iterator.hasNext()){
                Map.Entry<String,Boolean> next = iterator.next();
                String key = next.getKey();
                // Each key is routed by its flag: granted keys go to requestIds, refused keys to
                // requestFailIds.
                if(next.getValue()){
                    requestIds.add(key);
                }else{
                    requestFailIds.add(key);
                }
            }
            // If any key was refused, a message is added for each refused bill and the operation
            // is rejected below; the granted keys are still recorded in succLockSet, so that
            // onReturnOperation releases them.
            succLockSet.addAll(requestIds);
            if(requestFailIds.size()>0) {
                for (String requestFailId : requestFailIds) {
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    // The refused key is mapped back to its billno, so the message names the bill,
                    // e.g. "rec1001" shows the bill number of id 1001.
                    errorMsg.add(ResManager.loadKDString(String.format("单据 %s 已被锁定，请稍后再试",billno),"ReceivErrorCode_25", "fi-cas-business"));
                }
            }
        } catch (Exception e1) {
            // Any exception while requesting becomes one generic lock-failure message; keys
            // recorded before the exception stay in succLockSet for release.
            logger.error("to get lock Exception is:", e1);
            errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试","ReceivErrorCode_33", "fi-cas-business"));
        }
        // Throwing here stops the operation for the whole batch, even when only one bill was
        // refused.
        if (errorMsg.length()>0) {
            logger.info("is rec eror is:" + errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }
    }

    @Override
    public void initializeOperationResult(OperationResult result) {
        super.initializeOperationResult(result);
        logger.info("initializeOperationResult");
    }

    /**
     * Releases every key granted in beforeExecuteOperationTransaction, whether the operation
     * succeeded or was rejected. The set is cleared in finally so a later run on the same instance
     * does not release the keys twice. A failure to release is logged and turned into a business
     * exception.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        logger.info("onReturnOperation"); //加锁成功，请求失败导致锁未释放
        // Nothing was granted, for example when the lock request threw, so there is nothing to
        // release.
        if (CollectionUtils.isEmpty(succLockSet)) {
            logger.info("rec afterExecuteOperationTransaction stringList is null");
            return;
        }
        try {
            logger.info("release reclock："+ JSON.toJSONString(succLockSet));
            String appId = "fi-cas-business";
            String billType  = "reclockcas_recbill";
            List<String> listRelease = new ArrayList<>(succLockSet);
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(listRelease, appId, billType);
            logger.info("releaseResultMap is:",SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("rec eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("确认收款失败", "ReceivErrorCode_32", "fi-cas-business"));
        }finally {
            succLockSet.clear();
        }
    }

    /**
     * For each bill, in order: it attaches drafts, sets the cashier, payee date and paid status,
     * pushes a receipt for agent bills, splits the bill, pushes other payables when cs089 is on,
     * and queues write-back. The batch then books the journal, generates pay bills and is saved in
     * one call, and the write-back tasks are added last.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("rec beginOperationTransaction");
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // draftids is read as a JSON array of draft ids; draftbillno is the id of a single draft
        // record.
        Object draftids = param.get("draftids");
        Object draftBillId = param.get("draftbillno");

        List<Object> draftIdList = null;
        if (draftids != null) {
            // For example, "[11,12]" becomes a list of two ids that draftBillHandle loads as
            // drafts for every bill in the batch.
            draftIdList = JSON.parseArray(draftids.toString(), Object.class);
        }

        DynamicObject draftBill = null;
        if (draftBillId != null) {
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }

        // Distinct org ids of the batch; every bill must carry an org here, because
        // getDynamicObject("org") is dereferenced.
        Long[] orgIds = Arrays.stream(infos).map(d -> d.getDynamicObject("org").getLong("id")).distinct().toArray(Long[]::new);

        Map<Long,Boolean> orgAndCS089Map = new HashMap<>(orgIds.length);

        // cs089 is looked up once per org and reused for every bill of that org in the loop below.
        for(Long orgId:orgIds) {
            //判断系统参数cs089
            boolean result = SystemParameterHelper.getParameterBoolean(orgId,"cs089");
            orgAndCS089Map.put(orgId,result);
        }

        Long currentUserId = CasHelper.getCurrentUser();
        // The result is keyed by org id as a string, matching the lookup by info's org id below.
        Map<String, Object> recdateMap = SystemParameterHelper.getSystemParamsByOrgIds(Arrays.asList(orgIds), "selectrecdate");
        java.util.List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject info : infos) {
            DynamicObjectCollection draftbillEntrys = info.getDynamicObjectCollection("draftbill");
            // && binds before ||, so drafts are handled when draftids were passed, or when no
            // draftbillno was passed and the bill already has draftbill entries.
            if (draftIdList != null || draftBillId == null && draftbillEntrys != null && draftbillEntrys.size() > 0) {
                draftBillHandle(info, draftIdList);
            }

            info.set("cashier", currentUserId);
            // 选择【收款时间】实体上的Date：payeedate
            Date recDate = new Date();
            String orgId = info.getDynamicObject("org").getString("id");
            // A missing setting for the org falls back to "sysdate".
            Object value = (String) recdateMap.get(orgId);
            String recdateStr = value == null ? "sysdate" : value.toString();
            // For example, an org set to "bizdate" gets the bill's business date as payeedate; any
            // other unknown value uses the current time.
            switch (recdateStr) {
                case "sysdate":
                    recDate = new Date();
                    break;
                case "bizdate":
                    recDate = info.getDate("bizdate");
                    break;
                case "auditdate":
                    recDate = info.getDate("auditdate");
                    break;
                default:
                    recDate = new Date();
                    break;
            }
            info.set("payeedate", recDate);
            // Bills are marked paid here, and afterExecuteOperationTransaction sends only bills in
            // this status to the voucher check.
            info.set("billstatus", BillStatusEnum.PAY.getValue());

            //判断代理收款单
            if (info.getBoolean("isagent")) {
                //构造收款单
                DynamicObject[] targetRecBills = CasBotpHelper.push(info, "cas_recbill");
                // The pushed receipt bills are saved in the operation's transaction, while their
                // link to the agent bill is saved in a separate new transaction. A link failure
                // rolls back only that transaction and is logged, so the receipt itself goes on.
                SaveServiceHelper.save(targetRecBills);
                TXHandle tx = TX.requiresNew();
                try {
                    //保持上下游关系
                    CasBotpHelper.saveRelation(targetRecBills);
                } catch (Exception error) {
                    tx.markRollback();
                    //转单失败/保存关联关系失败
                    logger.info("RecBillRecImpl 代理收款单生成收款单 error" + ExceptionUtils.getStackTrace(error));
                } finally {
                    if (tx != null) tx.close();
                }
            }

            // A failure while splitting the bill is logged and does not stop the receipt.
            try {
                //分单处理
                RecBillSupDivideHelper.recBillRecOpDoDivideOp(info);
            } catch (Exception error) {
                logger.error("ReceivRecOp OrgsDivideOp error : ", error);
            }
            //判断内部结算
            logger.info("===生成其他应付单===");

            // orgAndCS089Map always holds this org because it was built from the same bills, so
            // the unboxing below finds a value.
            long currOrgId = (long)info.getDynamicObject("org").getPkValue();

            //系统参数cs089开启时才生成其他应付单
            if(orgAndCS089Map.get(currOrgId)) {
                // Other payable bills are pushed only for orgs whose cs089 parameter is on.
                genOhterApBills(info, currOrgId);
            }
            //有来源单据时添加回写任务
            if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                // A realtime write-back task is queued only for bills that name a source bill
                // type; that type selects the update interface.
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) info.getPkValue());
                taskInfo.setDataEntity(info.getDataEntityType().getName());
                //来源单据类型，用于决定更新接口
                taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                taskInfos.add(taskInfo);
            }
        }
        //日记账处理
        journalServiceAdapter.bookBatch();
        //生成付款单
        ReceServiceHelper.genPayBillBatch(infos);

        //保存
        SaveServiceHelper.save(infos);
        //添加实时回写任务
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.RECEIVE, RecWriteBackConsumer.class);
    }

    /**
     * 生成其他应付单
     */
    private void genOhterApBills(DynamicObject info, Long currOrgId) {
        // Runs in its own new transaction. Any failure rolls back only that transaction and is
        // logged, so the receipt is not affected.
        TXHandle tx = TX.requiresNew();
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("app", "cas");
            // The loop stops at the first entry that needs a payable bill: the receiving type
            // allows partial receipt, the entry's settlement org differs from the bill's org, and
            // the settlement org's name matches via matchByName. For example, bill org "100" with
            // an entry settling in matched org "200" sets isPush.
            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            Boolean isPush = false;
            for (DynamicObject entry : coll) {
                String settleId = entry.getString("e_settleorg.id");
                String orgId = info.getString("org.id");

                logger.info(String.format("===结算id：%s  组织id:%s===",settleId, orgId));

                // isPartReceivable reloads the receiving type once for each entry it is called on.
                if (isPartReceivable(info) && StringUtils.isNotEmpty(settleId) && StringUtils.isNotEmpty(orgId)
                        && !orgId.equals(settleId)) {
                    String settleName = entry.getString("e_settleorg.name");
                    if (RecBillHepler.matchByName(currOrgId, settleName) != null) {
                        isPush = true;
                        break;
                    }
                }
            }
            //生成其他应付单
            if (isPush) {
                logger.info("===生成其他应付单===");
                // execOperateWithoutThrow returns failures in the result instead of throwing, and
                // the decoded message is only logged.
                OperationResult opResult = OperateServiceHelper.execOperateWithoutThrow("genapbill", "cas_recbill", new Long[]{Long.valueOf(info.getLong("id"))}, option);
                String result = OperateServiceHelper.decodeErrorMsg(opResult);
                logger.info(result);
            }
        } catch (Exception error) {
            tx.markRollback();
            logger.info("RecBillRecImpl genapbill error" + ExceptionUtils.getStackTrace(error));
        } finally {
            if (tx != null) tx.close();
        }
    }

    /**
     * The steps that follow run after the operation's transaction; the expense write-back and
     * op-log failures are caught and logged.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //执行报账应收单回写,
        DynamicObject[] reInfos = Arrays.stream(dataEntities).filter(dy -> !CasHelper.isEmpty(dy) && (!CasHelper.isEmpty(dy.getString("sourcebilltype")) && "er_dailyloanbill".equals(dy.getString("sourcebilltype"))
                || "er_repaymentbill".equals(dy.getString("sourcebilltype")) || dy.getDynamicObjectCollection("entry").stream().anyMatch(d -> "er_repaymentbill".equals(d.getString("e_corebilltype")) && !CasHelper.isEmpty(d.getString("e_sourcebillentryid"))))).toArray(DynamicObject[]::new);
        //判断是否存在共享账户
        Set accBankIdSet = Arrays.stream(dataEntities).filter(o -> CasHelper.isNotEmpty(o.getDynamicObject("accountbank"))).map(o -> o.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
        // Bills whose account bank id is in this set skip genIfmRecBill in the loop below.
        Set ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIdSet);

        // reInfos holds non-empty bills whose source type is er_dailyloanbill or er_repaymentbill,
        // or that have an entry with core bill type er_repaymentbill and a source entry id. When
        // any exist, they are sent in one call to the er write-back service, and a failure there
        // is only logged.
        if (reInfos.length > 0) {
            // This local map shadows the param field and carries only the write-back arguments.
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("dataEntities", reInfos);
            param.put("operate", operationKey);
            param.put("billType", "cas_recbill");
            try {
                DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{param});
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        // Paid bills are gathered so the voucher check runs once for the batch after the loop.
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        for (DynamicObject info : e.getDataEntities()) {
            //更新超收金额
            if (ReceServiceHelper.isNeedWriteBack(info)) {
                //校验超收
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.RECEIVE, false);
            }
            //已收款的单据进行凭证校验
            if (BillStatusEnum.PAY.getValue().equals(info.getString("billstatus"))) {
                batchCheckBills.add(info);
            }

            //判断共享账户
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // A bill without an account bank counts as not cross-account and goes on to
            // genIfmRecBill.
            Boolean isCrossAcc = accountBank == null ? false : ifmAccIds.contains(accountBank.getPkValue());
            if (!isCrossAcc) {
                try {
                    // The commit listener defers genIfmRecBill until the surrounding transaction
                    // commits, and then runs it in a new transaction. Only errors while
                    // registering are caught here; errors inside onCommitted are not caught by
                    // this block.
                    TXHandle tx = TX.required();
                    try {
                        TX.addCommitListener(new CommitListener() {
                            @Override
                            public void onCommitted() {
                                TXHandle tx = TX.requiresNew();


                                try {
                                    RecBillHepler.genIfmRecBill(info);
                                } finally {
                                    if (tx != null) tx.close();
                                }
                            }
                        });
                    } finally {
                        if (tx != null) tx.close();
                    }
                } catch (Exception error) {
                    logger.error("ReceivRecOp Push2IfmRecOp error : ", error);
                }
            }
        }
        // Runs after the loop on the paid bills collected above.
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);
        try {
            // Failures in writing the operation log are logged and do not affect the result.
            IRecBillOpLog recBillOpLog = new OpLogFactory().getRecBillOpLogImpl("recOp");
            recBillOpLog.doRecOpLog(dataEntities);
        } catch (Exception error) {
            logger.error("ReceivRecOp IRecBillOpLog error : ", error);
        }
        //调度定时自动化
        OperateServiceHelper.execOperate("synctrigger", "cas_recbill", e.getDataEntities(), OperateOption.create());
    }

    /**
     * Updates sales and contract quantities, then opens a distributed session so the receivable
     * bills are written back as one global transaction. It then builds one draft lock record per
     * bill settled by draft or check and sends them to the lock service in one call.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        //更新销售成交数量及合同执行数量
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(),true);

        //事务结束后才进行回写应收单的操作
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("begin RecBillListener : " + recIdList);

        // 加入分布式事务
        RecParam param = new RecParam();
        param.setIds(recIdList);
        param.setOperate("rec");
        // The session runs on the cas route, records the bill ids as strings for business info,
        // and registers BatchWriteRecTxService with ids and operate "rec" for ar_finarbill.
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("batchwrite");
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        // 设置业务信息
        ECGlobalSession.setBusinessInfo(recIdStrList);
        // 注册事务
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", param, "ar_finarbill", "");

        //获取锁定表集合
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        // Only bills settled by draft or check get a lock record.
        for (DynamicObject recBillData : e.getDataEntities()) {
            //获取结算方式
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // A bill is skipped when its settlement type is neither draft nor check, when it came
            // from cdm_drafttradebill, or when its description equals the localized draft-pool
            // endorsement text.
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            //承兑汇票结算类型
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);

            //收款单为票据池的数据,不进行锁定与解锁
            String txt_description = recBillData.getString("txt_description");

            //摘要
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin").equals(txt_description);

            //计划结算方式进行判断
            if (!typeDraft && !checkDraft || isFromcdm || isAlloc) {
                //非票据结算、来源于票据交易或票据池数据时跳过
                logger.info("is not draftType or is from cdm" + recBillData.getString("billno"));
            } else {
                //生成锁定表
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                // logids is a comma-separated list of draft log ids, resolved to draft ids in
                // getDraftIdLogIdMap.
                String logIds = recBillData.getString("logids");
                //关联的电子票据
                DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
                // Each draftbill entry gives one draft id, which becomes one sub-record below.
                List<Long> draftNoList = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                //查询票据的相关信息
                DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
                //获取票据id与票据金额的映射
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                //查询日志id与票据id的映射
                Map<Long,Long> draftIdLogIdMap = getDraftIdLogIdMap(logIds,draftNoList);
                //里层明细对象
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
                //单据标识
                String datatypeStr = recBillData.getDataEntityType().getName();
                // The lock record carries the bill's entity name, bill number and id, with operate
                // type COMPLETE and trade ENDORSE.
                draftLockInfo.setSourceBillType(datatypeStr);
                //单据号
                draftLockInfo.setBizBillNo(recBillData.getString("billno"));
                //收款单单据id,用于可用金额预占
                draftLockInfo.setSourceBillId(recBillData.getLong("id"));
                //单据操作类型
                draftLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                //解锁时的业务行为
                draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());

                for (Long lockDraftId : draftNoList) {
                    //处理电子票据明细，每个对应一个明细
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    //处理票据id
                    draftAmountLockInfo.setBillId(lockDraftId);
                    //处理金额，使用票据金额
                    BigDecimal availableAmount  = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    // The deal amount is the draft's amount field loaded above; a draft that was
                    // not found gives ZERO.
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    //处理票据日志id
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    // A draft with no matching log id gets 0 as its log id.
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    //业务行为为背书
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    //解锁操作类型
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                    //添加到里层明细集合
                    draftAmountLockInfos.add(draftAmountLockInfo);
                }
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                // Bills without draft entries produce no sub-records and are left out of the
                // batch.
                if(EmptyUtil.isNoEmpty(draftAmountLockInfos)&&draftAmountLockInfos.size()>0){
                    draftLockInfoList.add(draftLockInfo);
                }
            }
        }

        //锁定与解锁操作
        if(!CollectionUtils.isEmpty(draftLockInfoList)) {
            logger.info("deal billlog start");
            // All lock records of the batch go to the lock helper in one call; rollbackOperation
            // reverses them through the same instance.
            draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
            logger.info("deal billlog end");
        }

    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Delegates to the shared lock helper used in endOperationTransaction.
        draftLockServiceHelper.rollback();
    }

    /**
     * 处理收款单关联的票据
     *
     */
    private void draftBillHandle(DynamicObject recBillData, List<Object> draftIdList) {
        //后台调用明细没有填入
        if (draftIdList != null) {
            // When ids were passed, the bill's draftbill collection is replaced by the loaded
            // drafts, and settletnumber becomes their draft numbers joined by ";", e.g. "D1;D2".
            DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBillData, "draftbill", draftData);
            recBillData.set("draftbill", draftDataColl);
            List<String> draftNoList = getDraftNoList(draftDataColl);
            // No draft numbers means settletnumber is left unchanged and the relation update below
            // is not run.
            if (draftNoList == null || draftNoList.size() == 0) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            draftNoList.forEach(o -> sb.append(o).append(";"));
            recBillData.set("settletnumber", sb.substring(0, sb.length() - 1));
        }
        // Also reached when no ids were passed but the bill already had draft entries; the
        // relations are then rebuilt from those entries.
        updateDraftBillNoRation(recBillData);
    }

    /**
     * 根据票据id集合查询日志id与票据id的集合
     *
     */
    private Map<Long, Long> getDraftIdLogIdMap(String logIds,List<Long> draftBillIds) {
        // Maps each draft id to the id of its log record; it is empty when logids or the draft
        // list is empty.
        Map<Long, Long> draftIdLogIdMap = new HashMap<>(10);
        if (EmptyUtil.isNotEmpty(logIds)&&!EmptyUtil.isEmpty(draftBillIds)) {
            String[] logIdsArr = logIds.split(",");
            // Each comma-separated part must parse as a long; anything else makes parseLong throw.
            Set<Long> logIdsDBSet = Arrays.stream(logIdsArr).map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", logIdsDBSet);
            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid",
                    qFilter.toArray());

            //封装票据与日志组
            for (DynamicObject draftBillLog : draftBillLogs) {
                for (Long lockedDaftId : draftBillIds) {
                    // The Long is unboxed for a numeric comparison. If several logs point to one
                    // draft, the last match wins; for example, logids "11,12" with log 11 for
                    // draft 5 gives {5=11}.
                    if (lockedDaftId == draftBillLog.getLong("draftid")) {
                        draftIdLogIdMap.put(lockedDaftId, draftBillLog.getLong("id"));
                    }
                }
            }
        }
        return draftIdLogIdMap;
    }

    /**
     * 根据已解锁的list删除目标锁定的list
     *
     */
    private void updateLogIds(List<DraftAmountLockInfo> deletedDraftAmountLockInfos, DynamicObject data) {

        if (deletedDraftAmountLockInfos != null && deletedDraftAmountLockInfos.size() > 0&&EmptyUtil.isNoEmpty(data)) {
            //拼接待更新的logids
            StringBuilder updateLogIdsStr = new StringBuilder();
            String logIdsDB = data.getString("logids");
            Set<Long> logIdsDBSet = new HashSet<>();
            if(EmptyUtil.isNotEmpty(logIdsDB)){
                String[] logIdsDBArr = logIdsDB.split(",");
                //封装原始库中日志id
                logIdsDBSet = Arrays.stream(logIdsDBArr).map(item -> Long.parseLong(item)).collect(Collectors.toSet());
            }
            Set<Long> logIdsDeletedSet = new HashSet<>();
            for (DraftAmountLockInfo info : deletedDraftAmountLockInfos) {
                //来源单据id
                Long sourceBillId = info.getSourceBillId();
                //票据id
                Long billId = info.getBillId();
                //查询待删除的日志id
                QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
                qFilter.and("draftid", "=", billId);
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id", qFilter.toArray());
                if(!EmptyUtil.isEmpty(draftBillLogs)){
                    //封装待删除的日志id
                    logIdsDeletedSet.add(draftBillLogs[0].getLong("id"));
                }
            }
            //移除待删除的日志id
            logIdsDBSet.removeAll(logIdsDeletedSet);
            //将表达式的id重新组合
            for(Long logId:logIdsDBSet){
                updateLogIdsStr.append(logId).append(",");
            }
            if(EmptyUtil.isNotEmpty(updateLogIdsStr.toString())){
                updateLogIdsStr = new StringBuilder(updateLogIdsStr.substring(0, updateLogIdsStr.length() - 1));
            }
            data.set("logids", updateLogIdsStr.toString());
            SaveServiceHelper.update(new DynamicObject[]{data});
        }
    }

    /**
     * 进行botp操作
     */
    private void updateDraftBillNoRation(DynamicObject recBillData) {

        //更新botpRel
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        // Entries without a draft are skipped and duplicate ids are collapsed.
        List<Long> draftBillNoIds = draftBillColl.stream()
                .filter(coll -> coll.get("fbasedataid") != null).map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        String sourcebilltype = recBillData.getString("sourcebilltype");
        //判断有数据才保持botp关系
        TXHandle tx = TX.requiresNew();
        // The relation work runs in its own new transaction, closed in finally.
        try {
            if (draftBillNoIds.size() > 0) {
                //收款单来源于应收票据时跳过
                if (!"cdm_receivablebill".equals(sourcebilltype)) {
                    // Bills whose source is cdm_receivablebill are left alone. For other bills,
                    // deleteRation is called before saveRelation, so the links saved for this bill
                    // come from the current draft ids.
                    CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[]{}, recBillData.getLong("id"));
                    //选单生成收款单
                    CasBotpHelper.saveRelation(DBRouteConst.TMC, recBillData.getDataEntityType().getName(), recBillData.getLong("id"), "cdm_receivablebill", draftBillNoIds);
                }
            }
        } finally {
            if (tx != null) tx.close();
        }
    }

    /**
     * Returns the draft number of each entry in order, or an empty list for an empty collection;
     * each entry must hold a draft.
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        List<String> draftNoList = new ArrayList<>(coll.size());
        if (coll.size() == 0) {
            return draftNoList;
        }
        draftNoList = coll.stream().map(o -> o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }


    private boolean isNeedBook(DynamicObject info, DynamicObject draftBill) {
        if (draftBill != null) {
            info.set("settletnumber", draftBill.getString("draftbillno"));
            info.set("draftbill", MultiBaseDataHelper.generateMultiPropValue(info, "draftbill", new DynamicObject[]{draftBill}));
            return false;
        }
        return RecBillHepler.isNeedBook(info);
    }

    /**
     * 判断当前收款单的收款类型是否部分回款
     */
    private boolean isPartReceivable(DynamicObject info){

        // The bill must have a receiving type. It is reloaded with only the ispartreceivable flag,
        // and that flag is the result.
        DynamicObject receivingtype = info.getDynamicObject("receivingtype");

        //通过pkvalue获取收款类型数据
        receivingtype = BusinessDataServiceHelper.loadSingle(receivingtype.getPkValue(), "cas_receivingbilltype", "ispartreceivable");

        return  receivingtype.getBoolean("ispartreceivable");

    }
}
