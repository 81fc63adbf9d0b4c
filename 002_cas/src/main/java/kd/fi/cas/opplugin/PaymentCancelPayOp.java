/*
 * Cancels the payment of payment bills (cas_paybill) as an operation plugin whose hooks share
 * state through instance fields. Before the transaction it reads each organization's cs116
 * parameter and either reverses the bill's vouchers or creates a red-reversal bill. In the same
 * step it loads the source payment bills and maps each bill to its downstream receipt bills and
 * cdm bills. Inside the transaction it resets status, deletes the downstream, fee and receivable
 * bills, cancels journal bookings, removes cdm links and queues write-back tasks. After the
 * transaction it auto-settles the red bills, cancels voucher checks and runs delpurpay; at the end
 * it converts purchase links and releases draft locks, which rollbackOperation undoes on failure.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PaymentCancelPayNewValidator;
import kd.fi.cas.validator.PaymentCancelPayRecValidator;
import kd.fi.cas.validator.PaymentCancelPayValidator;

public class PaymentCancelPayOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(PaymentCancelPayOp.class);
	/**
	 * One adapter instance is handed to PaymentCancelPayNewValidator and is also used for
	 * cancelBooks in batchCancelPayProcess.
	 */
	private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
	
	private DraftLockServiceHelper draftLockServiceHelper;
	
	/**
	 * The helper is created per plugin instance, so updateCancelCompleteDraftBill and
	 * rollbackOperation both call the same object.
	 */
	public PaymentCancelPayOp() {
		draftLockServiceHelper = new DraftLockServiceHelper();
	}
	
	/**
	 * Ids of the bills in this operation, filled in beforeExecuteOperationTransaction and reused
	 * in afterExecuteOperationTransaction to re-query their saved status.
	 */
	private Set<Long> ids;
	/**
	 * Ids of source payment bills, collected only for bills that have an applyorg and whose
	 * sourcebilltype is cas_paybill; srcPayBills is loaded from them only when the set is
	 * non-empty, otherwise it stays null.
	 */
	private Set<Long> sourceIds = new HashSet<>();
	private DynamicObject[] srcPayBills;
	/**
	 * Maps an organization id, as a string, to that organization's cs116 value; a missing or empty
	 * value is treated as 0.
	 */
	private Map<String, Object> orgSysMap;

	/**
	 * Bill id to the voucher ids produced by reverseVoucher when cs116 is 1; if batchCancelProcess
	 * fails, these vouchers are deleted in its catch block.
	 */
	private Map<Long, List<Long>> reverseVoucherMap = new HashMap<>();
	/**
	 * Bill id to the red-reversal payment bill created when cs116 is 2; batchCancelSettle reads it
	 * after the transaction.
	 */
	private Map<Long, DynamicObject> redPayBillMap = new HashMap<>();

	/**
	 * These three maps give, for each payment bill id, the downstream cdm_payablebill,
	 * cdm_drafttradebill and cas_recbill ids; they are filled before the transaction and must
	 * exist before batchCancelPayProcess reads them.
	 */
	private Map<Long, Set<Long>> payCdmPayMap;
	private Map<Long, Set<Long>> payCdmTransMap;
	private Map<Long, Set<Long>> payRecMap;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("billno");
		list.add("billstatus");
		list.add("bizdate");
		list.add("sourcetype");
		list.add("sourcebilltype");
		list.add("sourcebillid");
		list.add("cashier");
		list.add("paydate");
		list.add("iscommitbe");
		list.add("bankpayingid");
		list.add("entrance");
		list.add("paymenttype");
		list.add("isvoucher");
		list.add("applyorg");
		list.add("entrustorg");
		list.add("e_settledamt");
		list.add("e_sourcebillid");
		list.add("e_sourcebillentryid");
		list.add("e_actamt");
		list.add("e_sourcebillid");
		list.add("e_corebillid");
		list.add("e_corebillentryid");
		list.add("e_corebilltype");
		list.add("e_payableamt");
		list.add("draftbill");
		list.add("settletype");
		list.add("isvoucher");
		list.add("conbillid");
		list.add("conbillentryid");
		list.add("fee");
		list.add("hotaccount");
		list.add("org");
		list.add("settletype");
		// The dotted path loads settlementtype from the settletype base data;
		// beginOperationTransaction compares it with PROMISSORY.
		list.add(String.join(".", "settletype", "settlementtype"));
		list.add("settletnumber");
		list.add("billtype");
		list.add("paymentidentify");
		list.add("singlestream");
		list.add("basecurrency");
		list.add("feepaydate");
		list.add("payeracctbank");
		list.add("acctstatus");
		list.add("payeetype");
		list.add("bankcheckflag_tag");
		list.add("sourcebilltype");//释放票据金额
		list.add("entry");
		list.add(String.join(".", "entry", "e_sourcebillid"));
		list.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
		list.add(String.join(".", "cas_draftinfo", "transamount"));
		list.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
		list.add(String.join(".", "entry", "e_scheid"));
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		super.onAddValidators(e);
		// Three validators are registered; the new one gets the shared journal adapter.
		List<AbstractValidator> validators = e.getValidators();
		validators.add(new PaymentCancelPayValidator());
		validators.add(new PaymentCancelPayRecValidator());
        validators.add(new PaymentCancelPayNewValidator(journalServiceAdapter));
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] paybills = e.getDataEntities();
		ids = Arrays.stream(paybills).map(d -> d.getLong("id")).collect(Collectors.toSet());
		Set<Long> orgIds = new HashSet<>();
		//收集单据的主组织，以及有申请组织的来源付款单
		Arrays.stream(paybills).forEach(d -> {
			// Only a non-empty org id goes into the list passed to the cs116 parameter query.
			if (EmptyUtil.isNoEmpty(d.getDynamicObject("org").getLong("id"))) {
				orgIds.add(d.getDynamicObject("org").getLong("id"));
			}
			// A bill qualifies only when applyorg is set and its source type is cas_paybill; its
			// source bill is then cancelled as well in batchCancelSrcPayProcess.
			if(EmptyUtil.isNoEmpty(d.getDynamicObject("applyorg"))
				&& "cas_paybill".equals(d.getString("sourcebilltype"))) {
				sourceIds.add(d.getLong("sourcebillid"));
			}
		});
		//获取财务云CS116参数
		orgSysMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs116");
		
		// The voucerOp option variable is forwarded unchanged to VoucherBookHelper.reverseVoucher.
		Object voucerOp = getOption().getVariables().get("voucerOp");
		for (DynamicObject paybill : paybills) {
			long id = paybill.getLong("id");
			long orgId = paybill.getDynamicObject("org").getLong("id");
			// An empty parameter gives 0; otherwise the string is parsed, so "1" reverses
			// vouchers, "2" creates a red bill, and any other number does neither; a non-numeric
			// value makes Integer.parseInt throw.
			int orgSysParam = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0 : Integer.parseInt((String)orgSysMap.get(String.valueOf(orgId)));
			//冲销凭证
			if(1 == orgSysParam) {
				// Looks up the vouchers built for this single bill and reverses them; the returned
				// reversal voucher ids are stored per bill.
				Set<Long> voucherIds = DapVoucherUtil.getBuildVch(Collections.singleton(paybill.getLong("id")), "cas_paybill");
				List<Long> rvIds = VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
				reverseVoucherMap.put(id, rvIds);
			// 红冲现金账务处理
			} else if(2 == orgSysParam) {
				// dealReverse returns the red bill, and saveRelation records a
				// cas_paybill-to-cas_paybill link from the original to it.
				DynamicObject redPayBill = PayBillHepler.dealReverse(paybill);
				CasBotpHelper.saveRelation("cas_paybill", paybill.getLong("id"), "cas_paybill", redPayBill.getLong("id"));
				redPayBillMap.put(id, redPayBill);
			}
		}
		// Source bills are loaded only when at least one qualified; otherwise srcPayBills remains
		// null.
		if(sourceIds.size() > 0) {
			srcPayBills = BusinessDataServiceHelper.load(
	        		sourceIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
		}
		
		// 查询下游单据
		Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills( "cas_paybill", ids.toArray(new Long[0]));
		// 排除付单拆分产生的下游单据
		filterTargetBill(targetBillMap, ids);

		// Each lookup covers every bill id in one batch call, keyed by payment bill id.
		payCdmPayMap = CasBotpHelper.batchGetDestBillBySrcBill("cas_paybill", ids.toArray(new Long[0]), "cdm_payablebill");
		payCdmTransMap = CasBotpHelper.batchGetDestBillBySrcBill("cas_paybill",  ids.toArray(new Long[0]), "cdm_drafttradebill");
		payRecMap =  CasBotpHelper.batchGetDestBillBySrcBill("cas_paybill", ids.toArray(new Long[0]), "cas_recbill");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] paybills = e.getDataEntities();

		// The cancel process runs before the per-bill link deletions and write-backs below; it is
		// skipped when the cancelvalid option is set.
		batchCancelProcess(paybills, reverseVoucherMap);

		// Read once here; when isfrombill is y, generated payable links are kept.
		boolean isFromBillData = isFromCdm();
		for (DynamicObject paybill : e.getDataEntities()) {
			// Each bill's link deletion runs in its own new transaction, separate from the
			// operation's transaction.
			try (TXHandle tx = TX.requiresNew()) {
				// 只删除源单在资金云的生成单据：生成的应收
				CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0], paybill.getLong("id"));
				// 生成的应付需要判断一下，如果是票据来的就不删除了
				DynamicObject settleType = paybill.getDynamicObject("settletype");
				// The payable link is removed only when a settle type exists, the call is not from
				// a bill and the settlement type is not PROMISSORY; for example, a PROMISSORY
				// settle type keeps it.
				if (EmptyUtil.isNoEmpty(settleType) && !isFromBillData) {
					String settlementtype = settleType.getString("settlementtype");
					if (!SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementtype)) {
						CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_payablebill", new Long[0], paybill.getLong("id"));
					}
				}
			}
		}

		// 反写付款申请单
        List<DynamicObject> writeBackBills = new ArrayList<>();
        // Only bills whose source is a payment apply bill are written back as arrivals.
        for (DynamicObject info : paybills) {
            if ("cas_payapplybill".equals(info.getString("sourcebilltype"))) {
                writeBackBills.add(info);
            }
        }
        if (EmptyUtil.isNoEmpty(writeBackBills)) {
            PayBillHepler.batchPayApplyBillWriteBackArrival(writeBackBills.toArray(new DynamicObject[0]), WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        }
		
		// Every bill gets one CANCELPAY write-back task with ap_settle as the source entity,
		// whatever its own source type.
		List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
		for (DynamicObject payBill : paybills) {
			WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
			taskInfo.setBillId((Long) payBill.getPkValue());
			taskInfo.setDataEntity(payBill.getDataEntityType().getName());
			taskInfo.setSourceEntity("ap_settle");

			taskInfos.add(taskInfo);
		}
		WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
	
	}

	private void batchCancelProcess(DynamicObject[] paybills, Map<Long, List<Long>> reverseVoucherMap) {
		// A non-empty cancelvalid variable skips all changes below, so only the validators take
		// effect.
		String cancelvalid = getOption().getVariables().get("cancelvalid");
		// 执行最终修改支付单信息
		if (EmptyUtil.isEmpty(cancelvalid)) {
			// Source bills are cancelled first, then these bills are reset and saved, then
			// receivables generated from them are deleted.
			try {
				//取消源支付单
				batchCancelSrcPayProcess(srcPayBills);
				batchCancelPayProcess(paybills);
				// 删除以付款单为来源的应收单
				Set<String> srcBillNos = Arrays.stream(paybills).parallel().map(d -> d.getString("billno"))
						.collect(Collectors.toSet());
				

				// Receivables are matched on sourcebillno equal to a payment bill number, so a
				// bill numbered X removes every ar_finarbill whose sourcebillno is X.
				if (!EmptyUtil.isEmpty(srcBillNos)) {
					QFilter[] filters = new QFilter[] { new QFilter("sourcebillno", "in", srcBillNos) };
					DynamicObjectCollection arBills = QueryServiceHelper.query("ar_finarbill", "id", filters);
					if (EmptyUtil.isNoEmpty(arBills)) {
						Long[] arBillIds = arBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
						// The delete operation is told it was started from the cas app.
						OperateOption deleteOption = OperateOption.create();
						deleteOption.setVariableValue("app", "cas");
						OperateServiceHelper.execOperate("delete", "ar_finarbill", arBillIds, deleteOption);
					}
				}
			} catch (Exception e) {
				// 删除生成的凭证
				Set<Long> reverVouIds = new HashSet<>();
				//冲红凭证也是调用了接口，要删除.
			      if(reverseVoucherMap.size() > 0) {
			        // Any failure deletes the reversal vouchers made in
			        // beforeExecuteOperationTransaction, then rethrows as KDBizException with only
			        // the original message.
			        Collection<List<Long>> values = reverseVoucherMap.values();
			        for(List<Long> value : values) {
			          if (CasHelper.isNotEmpty(value)) {
                                        reverVouIds.addAll(value);
                                    }
			        }
			      }
			      
			      if (reverVouIds.size() > 0) {
                                OperateServiceHelper.execOperate("delete", "gl_voucher", reverVouIds.toArray(), OperateOption.create());
                            }
				throw new KDBizException(e.getMessage());
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		//重新查询单据状态
        DynamicObjectCollection  bills= QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[]{ new QFilter("id", "in", ids)});
        //Map<billId,billstatus>
        Map<Long, String> statusMap = bills.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("billstatus")));
        
        // Red bills are auto-settled against their originals before voucher checks are cancelled.
        batchCancelSettle(e.getDataEntities(), redPayBillMap);
        List<DynamicObject> cancelCheckBills = new ArrayList<>();
        //只有已审核状态的单据才需要取消凭证对账
		for (DynamicObject info : e.getDataEntities()) {
            String status = statusMap.get(info.getLong("id"));
		    // Only bills now in AUDIT status qualify; a bill cancelled with isfrombill=y was set
		    // to DRAFTING and is skipped.
		    if(BillStatusEnum.AUDIT.getValue().equals(status)) {
		        cancelCheckBills.add(info);
		    }
        }
		if(EmptyUtil.isNoEmpty(cancelCheckBills)) {
		    VoucherCheckHepler.batchoCancelCoucherCheck(cancelCheckBills);
		}
		//执行 delpurpay 操作
		OperateServiceHelper.execOperate("delpurpay", "cas_paybill", e.getDataEntities(), OperateOption.create());
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Runs for every bill before the fromdraw check, so it is not skipped by that flag.
		PaymentSaleServiceHelper.convertPur(e.getDataEntities(), false);
		Map<String, String> paramMap = this.getOption().getVariables();
		// A non-empty fromdraw variable ends the hook without touching draft locks.
		if(paramMap.containsKey("fromdraw") && EmptyUtil.isNoEmpty(paramMap.get("fromdraw"))) {
			logger.info("is from draw");
			return;
		}
		updateCancelCompleteDraftBill(e.getDataEntities());
	}
	
	/**
     * 取消禁止电票 处理电票 反操作 解锁电票
     * 
     * @param payBills
     */
    private void updateCancelCompleteDraftBill(DynamicObject[] payBills) {
        logger.info("deal billlog start");
        List<DraftLockInfo> lockDraftAmountLockInfos = new ArrayList<>(10);
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // Draft or check settle types are handled unless the source is cdm_drafttradebill, in
            // which case the bill is only logged.
            if ((isDraftSettleType || checkDraft)  && !isFromcdm) {
                Set<Long> needLockDraftIds = new HashSet<>(8);
                HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
                HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
                DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
                // With no cas_draftinfo rows, drafts come from the draftbill multi-select field,
                // the deal amount is each draft's full amount from cdm_draftbillf7, and no log ids
                // exist, so each becomes 0.
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {//兼容企业云
                    Set<Long> draftBillSet = new HashSet<>();
                    DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                    // Rows whose fbasedataid is null are skipped, so they add no draft id.
                    newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).forEach(o -> draftBillSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount",
                        new QFilter[] { new QFilter("id", "in", draftBillSet) });
                    // The merge function keeps the first value if a draft id repeats.
                    draftIdDealAmountMap = Arrays.stream(draftArr)
                        .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                    needLockDraftIds = draftBillSet;
                } else {
                    // Drafts, transfer amounts and log ids come from the cas_draftinfo rows; if
                    // two rows name the same draft, the first row's amount and log id win.
                    needLockDraftIds =
                        draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                    draftIdDealAmountMap = draftInfoEntrys.stream().collect(
                        Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                }
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                for (Long lockDraftId : needLockDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // A draft with no known amount is sent with ZERO, and one with no log id with
                    // 0.
                    BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? Long.valueOf(0L) : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(billLogId);
                    // Each sub-entry is tagged as an endorsement with the cancel-complete operate
                    // type.
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }
                // A bill is queued only if it has at least one draft, and all bills go to
                // releaseOrLockDraft in one call.
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                    lockDraftAmountLockInfos.add(draftLockInfo);
                }
            } else {
                logger.info("is not draftType or is from cdm" + payBill.getString("billno"));
            }
        }
        if (!CollectionUtils.isEmpty(lockDraftAmountLockInfos)) {
            draftLockServiceHelper.releaseOrLockDraft(lockDraftAmountLockInfos);
        }
        logger.info("deal billlog end");
    }
	
	/**
     * 操作回滚，回滚票据锁定
     * 
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
    	// Delegates to the same helper instance that handled the draft release in
    	// endOperationTransaction.
    	draftLockServiceHelper.rollback();
    }
	
	private void cancelSettle(DynamicObject payBill, Object newBill) {
		List<WriteBackTaskInfo> taskInfos = new ArrayList<>(1);
        WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
        taskInfo.setBillId((Long) payBill.getPkValue());
        taskInfo.setDataEntity(payBill.getDataEntityType().getName());
        taskInfo.setSourceEntity("ap_settle");

        taskInfos.add(taskInfo);
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        
		if (newBill == null) {
			return;
		}
		DynamicObject newPayBill = (DynamicObject)newBill;
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// cancel settlem copy a object
	            payBill = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), payBill.getDynamicObjectType().getName());
	            newPayBill = BusinessDataServiceHelper.loadSingle(newPayBill.getPkValue(), newPayBill.getDynamicObjectType().getName());
				Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "payself", "autoSettle",
						new Object[] { new DynamicObject[] { payBill }, new DynamicObject[] { newPayBill } });
				String message = SerializationUtils.toJsonString(result);
				logger.info("payBill autoSettle result:" + message);
			} catch (Exception exc) {
				tx.markRollback();
				logger.error("payBill autoSettle error:", exc);
			}
		}

	}
	
	/**
	 * Only bills with a red bill in the map are settled; each autoSettle call runs in its own new
	 * transaction.
	 */
	private void batchCancelSettle(DynamicObject[] bills, Map<Long, DynamicObject> redPayBillMap) {
		Set<Long> payIds = redPayBillMap.keySet();
		if (EmptyUtil.isNoEmpty(payIds)) {
			for (DynamicObject bill : bills) {
				long id = bill.getLong("id");
				DynamicObject redPaybill = redPayBillMap.get(id);
				if (EmptyUtil.isNoEmpty(redPaybill)) {
					try (TXHandle tx = TX.requiresNew()) {
						try {
							Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "payself", "autoSettle",
									new Object[] { new DynamicObject[] { bill }, new DynamicObject[] { redPaybill } });
							String message = SerializationUtils.toJsonString(result);
							logger.info("payBill autoSettle result:" + message);
						} catch (Exception exc) {
							tx.markRollback();
							logger.error("payBill autoSettle error:", exc);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes from the downstream-bill map, in place, the bills that the bill's draft allocation
	 * also produced.
	 */
	private void filterTargetBill(Map<String, HashSet<Long>> payTarMap, Set<Long> ids) {
		// 查询付单拆分单据，用其下游单据过滤要删除的目标单据
		DynamicObjectCollection list = QueryServiceHelper.query("cdm_draftallocation", "id,sourcebillid",
				new QFilter[] { new QFilter("sourcebillid", "in", ids) });
		if (EmptyUtil.isNoEmpty(list)) {
			// Two allocation rows may share a source bill id; the first one's id is kept.
			Map<Long, Long> idMap = list.parallelStream().collect(Collectors.toMap(d -> d.getLong("sourcebillid"), d -> d.getLong("id"), (a, b) -> a));
			// The allocation ids found for these payment bills are used to look up the
			// allocations' own downstream bills.
			Long[] dlIds = list.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
			Map<String, HashSet<Long>> dlTarIdMap = BFTrackerServiceHelper.findTargetBills( "cdm_draftallocation", dlIds);

			if(EmptyUtil.isNoEmpty(dlTarIdMap)) {
				logger.info("dlTarIdMap.size :" + dlTarIdMap.size());
			}
			for (Map.Entry<String, HashSet<Long>> payTarEntry : payTarMap.entrySet()) {
				String targetKey = payTarEntry.getKey(); // 下游单据实体标识
				HashSet<Long> targetIds = payTarEntry.getValue();
				HashSet<Long> dlTargetIds = dlTarIdMap.get(targetKey);
				// 如果payBill 下游有CDM单据 dlList存在 并且dlTarIdMap 有CDM下游单据，那么排除掉
				if (EmptyUtil.isNoEmpty(dlIds) && EmptyUtil.isNoEmpty(dlTargetIds)) {
					targetIds.removeAll(dlTargetIds);
				}
				// 判断是否是CDM付单拆单下游单据，CDM付单拆单单据单独处理即可
				if ("cdm_draftallocation".equals(targetKey)) {
					targetIds.clear();
				}
			}
		}

	}
	
	/**
	 * Returns true only when isfrombill equals y, ignoring case; "Y" gives true, while "n" or an
	 * absent key gives false.
	 */
	private boolean isFromCdm() {
		Map<String, String> paramMap = this.getOption().getVariables();
		if(paramMap.containsKey("isfrombill") && EmptyUtil.isNoEmpty(paramMap.get("isfrombill"))
				&& "y".equalsIgnoreCase(paramMap.get("isfrombill"))) {
			logger.info("is from bill");
			return true;
		}
		logger.info("is not from bill");
		return false;
	}

	private void batchCancelPayProcess(DynamicObject[] paybills) {
		// Flags are read once; invalidcdm is passed on to the cdm delete operation whenever it is
		// present.
		boolean fromCdm = isFromCdm();
		String invalidcdm = getOption().getVariables().get("invalidcdm");
		Set<Long> delRecIds = new HashSet<>();
		Set<Long> delCdmPayIds = new HashSet<>();
		Set<Long> delCdmTransIds = new HashSet<>();
		List<Long> cancelBookIds = new ArrayList<>();

		List<DynamicObject> upBills = new ArrayList<>();

		for (DynamicObject paybill : paybills) {
			Long id = paybill.getLong("id");
			//根据是否来自票据设置单据状态
			String newStatus = fromCdm ? BillStatusEnum.DRAFTING.getValue() : BillStatusEnum.AUDIT.getValue();
			paybill.set("billstatus", newStatus);
			paybill.set("cashier", null);
			paybill.set("paydate", null);

			// 删除下游收款单
			Set<Long> recIds = payRecMap.get(id);
			if (EmptyUtil.isNoEmpty(recIds)) {
				// The link to the receipt bills is removed per bill, while the receipt bills
				// themselves are deleted in one batch after the loop.
				CasBotpHelper.deleteRation(paybill.getPkValue(), new String[] { "cas_recbill" });
				delRecIds.addAll(recIds);
			}
			// 删除cdm付款申请单
			Set<Long> cdmPayIds = payCdmPayMap.get(id);
			// Only cdm payable bills whose source is cas are deleted, and only when not called
			// from a bill; the bill's draftbill field is then reset to an empty collection.
			if (EmptyUtil.isNoEmpty(cdmPayIds) && !fromCdm) {
				// 查询来源单据为cas的cdm支付申请单
				QFilter[] cdmFilters = { new QFilter("id", "in", cdmPayIds), new QFilter("source", "=", "cas") };
				DynamicObjectCollection draftbills = QueryServiceHelper.query("cdm_payablebill", "id", cdmFilters);
				if(EmptyUtil.isNoEmpty(draftbills)) {
					// 删除汇票信息
					paybill.set("draftbill", generateMultiPropValue());
	
					// 下面是直接删除cdm
					Set<Long> draftIds = draftbills.parallelStream().map(d -> d.getLong("id"))
							.collect(Collectors.toSet());
					delCdmPayIds.addAll(draftIds);
				}
			}
			// 删除cdm汇票交易
			Set<Long> cdmTransIds = payCdmTransMap.get(id);
			// Draft trade bills are collected for deletion only when not called from a bill.
			if (EmptyUtil.isNoEmpty(cdmTransIds) && !fromCdm) {
				delCdmTransIds.addAll(cdmTransIds);
			}
			// Journal bookings are cancelled only for bills without an entrusting organization.
			if(CasHelper.isEmpty(paybill.get("entrustorg"))) {
				cancelBookIds.add(id);
			}

			// 收集有来源单据的付款单
            if (EmptyUtil.isNoEmpty(paybill.getString("sourcebilltype"))) {
                // Bills with any source type are queued for a write-back so their upstream bill
                // can be re-checked for closing once this save is done.
                upBills.add(paybill);
            }

		}
		// Deletions are batched across all bills, so each target type is deleted in one call.
		if (delRecIds.size() > 0) {
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_recbill"), delRecIds.toArray(new Long[0]));
		}
		if (delCdmPayIds.size() > 0) {
			OperateOption delOp = OperateOption.create();
			// Any non-null invalidcdm value is forwarded as the fixed string invalidcdm.
			if(Objects.nonNull(invalidcdm)) {
				delOp.setVariableValue("invalidcdm", "invalidcdm");
			}
			OperateServiceHelper.execOperate("casdel", "cdm_payablebill", delCdmPayIds.toArray(new Long[0]), delOp, true);
		}
		if (delCdmTransIds.size() > 0) {
			OperateServiceHelper.execOperate("casdel", "cdm_drafttradebill", delCdmTransIds.toArray(new Long[0]), OperateOption.create(), true);
		}
		
		if(cancelBookIds.size() > 0) {
			journalServiceAdapter.cancelBooks(cancelBookIds);
		}

		// 删除单笔流水付款单生成的手续费付款单
		Set<Long> feeIds = Arrays.stream(paybills).filter(d -> d.getBoolean("singlestream")).map(d -> d.getLong("id")).collect(Collectors.toSet());
		QFilter[] feeFilter = new QFilter[] { new QFilter("sourcebillid", "in", feeIds), new QFilter("sourcebilltype", "=", "cas_paybill") ,new QFilter("feepay", "=", true)};
		DynamicObjectCollection feePayBills = QueryServiceHelper.query("cas_paybill", "id", feeFilter);
		if (EmptyUtil.isNoEmpty(feePayBills)) {
			Long[] delFeeIds = feePayBills.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
			OperateOption operate = OperateOption.create();
			operate.setVariableValue("feepaydelete", "1");
			OperateServiceHelper.execOperate("delete", "cas_paybill", delFeeIds, operate);
		}
		// Saves the status, cashier, paydate and draftbill changes made above before the
		// write-back tasks are queued.
		SaveServiceHelper.save(paybills);
		//有上游单据，需要判断当前单据是否结案；
		if(EmptyUtil.isNoEmpty(upBills)){
			List<WriteBackTaskInfo> taskInfos = new ArrayList<>(upBills.size());
			for (DynamicObject upbill : upBills) {
				WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
				taskInfo.setBillId((Long) upbill.getPkValue());
				taskInfo.setDataEntity(upbill.getDataEntityType().getName());
				// The source entity is the bill's own sourcebilltype, unlike the fixed ap_settle
				// used in beginOperationTransaction.
				taskInfo.setSourceEntity(upbill.getString("sourcebilltype"));
				taskInfos.add(taskInfo);
			}
			WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
		}

	}

	/**
	 * Runs this same cancelpay operation on the source payment bills, so their hooks also run in
	 * that nested operation.
	 */
	private void batchCancelSrcPayProcess(DynamicObject[] srcPayBills) {
		if(CasHelper.isEmpty(srcPayBills)) {
			return;
		}
		boolean isfromCdm = isFromCdm();
		//是否来自票据
		String isfromCdmValue = null;
		// The flag is passed on as an explicit y or n, so isFromCdm in the nested operation gives
		// the same answer as here.
		if(isfromCdm) {
			isfromCdmValue = "y";
		} else {
			isfromCdmValue = "n";
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("isfrombill", isfromCdmValue);
		option.setVariableValue("app", "cas");
		OperateServiceHelper.execOperate("cancelpay", "cas_paybill", srcPayBills, option);
	}


	/**
	 * Builds an empty collection of the draftbill property's item type; assigning it clears the
	 * field.
	 */
	public static DynamicObjectCollection generateMultiPropValue() {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
		DynamicCollectionProperty prop = (DynamicCollectionProperty) entityType.getProperty("draftbill");
		return new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), "cas_paybill");
	}

}
