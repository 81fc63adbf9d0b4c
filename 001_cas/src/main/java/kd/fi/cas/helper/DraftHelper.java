/*
 * Answers settlement and draft questions for cash payment and receipt bills: whether a bill's
 * settlement type falls in a draft category, which draft-management parameter governs that
 * category, and what warning to show when that parameter blocks confirmation. Most methods read
 * the settlementtype code from a settletype object or load bills by id. The warning builders
 * combine the organization's draft parameters with the bill's linked draft entries. It also checks
 * the pay or receive direction of linked drafts and resolves draft bill type ids for a settlement
 * type.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

public class DraftHelper {
    /**
     * 校验是否是使用票据结算
     */
    public static boolean isDraftBill(Long billId, String entityName) {
        // Both filters must hold. The query succeeds only when a bill with this id exists and its
        // settlement category is business, bank, promissory or check.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id","=", billId));
        qFilters.add(new QFilter("settletype.settlementtype","in",new String[]{SettleMentTypeEnum.BUSINESS.getValue(),
                SettleMentTypeEnum.BANK.getValue(),SettleMentTypeEnum.PROMISSORY.getValue(),SettleMentTypeEnum.CHECK.getValue()}));
        return QueryServiceHelper.exists(entityName,qFilters.toArray(new QFilter[0]));
    }

    /**
     * 校验结算类型是否是票据承兑付款
     */
    public static boolean isSettlePromise(Object settletype) {
        // An empty settletype returns false; otherwise it must be a DynamicObject carrying
        // settlementtype. Only the business and bank categories count here, unlike isSettle, which
        // also accepts promissory and check.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(type) || SettleMentTypeEnum.BANK.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 校验结算类型是否是票据类（汇票、本票、支票）
     */
    public static boolean isSettle(Object settletype) {
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(type) || SettleMentTypeEnum.BANK.getValue().equals(type)
                    || SettleMentTypeEnum.PROMISSORY.getValue().equals(type) || SettleMentTypeEnum.CHECK.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }



    public static boolean isParameterDraftOn(Long primaryKeyValue, String entityPaymentbill) {
        // Loads the full bill by primary key, then returns the organization's draft parameter
        // whose key getKey derives from the bill's settlement type.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityPaymentbill);
        long orgId = (long) payBill.getDynamicObject("org").getPkValue();
        boolean isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, getKey(payBill.get("settletype")));
        if (!isOpen) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string unless a warning applies. The checks run in order and each can stop
     * early: empty key, parameter off for the bill's org, a payment bill whose linked drafts are
     * all payment drafts, and a receipt bill with any linked draft. Otherwise it joins every
     * enabled category (draft, check, promissory note) with the localized "or" and inserts the
     * result with the pay or receive label. Example: a payment bill with isdraft and ischeck on
     * yields the draft-or-check text with the payment label used twice.
     */
    public static String getWarnMesg(Long primaryKeyValue, String key, String entity) {
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity);
        long orgId = (long) bill.getDynamicObject("org").getPkValue();
        // Any entity other than cas_paybill gets the receipt label.
        String tip = "cas_paybill".equals(entity) ? ResManager.loadKDString("付款","DraftHelper_0", "fi-cas-common", new Object[0])
                : ResManager.loadKDString("收款","DraftHelper_1", "fi-cas-common", new Object[0]);
        List<String> typeList = new ArrayList<>();
        // 根据票据参数判断是否需要提示
        boolean isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, key);
        if (!isOpen) {
            return "";
        }
        if ("cas_paybill".equals(entity) && isAllPayDrafBill(bill.getDynamicObjectCollection("draftbill"))) {
            // 付款单关联的票据均为付票时不提示
            return "";
        }
        // 收款单已关联票据时不提示
        if ("cas_recbill".equals(entity)) {
            DynamicObjectCollection draftBillCol = bill.getDynamicObjectCollection("draftbill");
            if (draftBillCol != null && draftBillCol.size() > 0) {
                return "";
            }
        }
        boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
        boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
        boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
        if (true == isdraft) {
            typeList.add(ResManager.loadKDString("汇票","DraftHelper_4", "fi-cas-common", new Object[0]));
        }
        if (true == ischeck) {
            typeList.add(ResManager.loadKDString("支票","DraftHelper_5", "fi-cas-common", new Object[0]));
        }
        if (true == ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票","DraftHelper_6", "fi-cas-common", new Object[0]));
        }
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的%2$s单不支持确认%3$s","DraftHelper_7", "fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或","DraftHelper_8", "fi-cas-common", new Object[0]), typeList), tip, tip);
    }

    /**
     * Builds the same receipt message as getWarnMesg but reads parameters from a preloaded map
     * keyed by org id, then by parameter key, with no bill or draft-entry checks. The map must
     * hold Boolean values under orgId for key and for the three category keys, since each value is
     * unboxed.
     */
    public static String getRecWarnMesg(Map<String, Map<String, Object>> systemParamsCdmMap, String key, String orgId) {
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        String tip = ResManager.loadKDString("收款","DraftHelper_1", "fi-cas-common", new Object[0]);
        List<String> typeList = new ArrayList<>();
        // 根据票据参数判断是否需要提示
        Boolean isOpen = (Boolean) systemParamsCdmMap.get(orgId).get(key);
        if (!isOpen) {
            return "";
        }
        Boolean isdraft = (Boolean) systemParamsCdmMap.get(orgId).get("isdraft");
        Boolean ischeck = (Boolean) systemParamsCdmMap.get(orgId).get("ischeck");
        Boolean ispromissorynote = (Boolean) systemParamsCdmMap.get(orgId).get("ispromissorynote");
        if (true == isdraft) {
            typeList.add(ResManager.loadKDString("汇票","DraftHelper_4", "fi-cas-common", new Object[0]));
        }
        if (true == ischeck) {
            typeList.add(ResManager.loadKDString("支票","DraftHelper_5", "fi-cas-common", new Object[0]));
        }
        if (true == ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票","DraftHelper_6", "fi-cas-common", new Object[0]));
        }
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的%2$s单不支持确认%3$s","DraftHelper_7", "fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或","DraftHelper_8", "fi-cas-common", new Object[0]), typeList), tip, tip);
    }

    /**
     * Returns false for a null or empty collection. Otherwise it is true only when every entry's
     * fbasedataid has rptype paybill, stopping at the first entry that does not. Each entry must
     * have its base data set, because it is dereferenced without a null check.
     */
    public static boolean isAllPayDrafBill(DynamicObjectCollection draftBills) {
        if (draftBills != null && draftBills.size() > 0) {
            boolean result = true;
            for (DynamicObject draftBill : draftBills) {
                if (!"paybill".equals(((DynamicObject)draftBill.get("fbasedataid")).getString("rptype"))) {
                    result = false;
                    break;
                }
            }
            return result;
        }
        return false;
    }


    /**
     * Maps a settlement category code to its draft parameter key: 1 to ischeck, 2 to
     * ispromissorynote, and 5 or 6 to isdraft. An empty settletype or any other code gives an
     * empty string, which getWarnMesg treats as no warning.
     */
    public static String getKey(Object settletype) {
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            switch (type) {
                case "1":
                    return "ischeck";
                case "2":
                    return "ispromissorynote";
                case "5":
                case "6":
                    return "isdraft";
                default:
                    break;
            }
        }
        return "";
    }

    public static boolean isNoticeTicketPush(Object recbillId) {
        boolean isNoticeTicket =false;
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recbillId,"cas_recbill");
        // Only receipt bills created from a claim center bill qualify. The source bill is loaded
        // by sourcebillid using the entity type named in sourcebilltype, and the result is true
        // when its businesstype is recticket.
        if ("cas_claimcenterbill".equals(recBill.getString("sourcebilltype"))) {
            DynamicObject[] claimBills = BusinessDataServiceHelper.load(
                    new Object[]{recBill.get("sourcebillid")}, EntityMetadataCache.getDataEntityType(recBill.getString("sourcebilltype")));
            if (!CasHelper.isEmpty(claimBills)) {
                DynamicObject claimBill = claimBills[0];
                // 来源认领单的业务类型为收票通知
                if (StringUtils.equals(claimBill.getString("businesstype"),"recticket")) {
                    isNoticeTicket = true;
                }
            }
        }

        return isNoticeTicket;
    }

    /**
     * 校验业务类型
     */
    public static boolean checkBizType(DynamicObject  type, String typeNum) {
        // Returns false when type or typeNum is empty; otherwise true only on an exact match with
        // biztype.
        if (CasHelper.isEmpty(type) || CasHelper.isEmpty(typeNum)) {
            return false;
        }
        String bizType = type.getString("biztype");
        if (typeNum.equals(bizType)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first linked draft whose base data has rptype receivebill, skipping
     * entries without base data. The collection itself must be non-null.
     */
    public static boolean isHasRecDrafBill(DynamicObjectCollection drafBills) {
        for (DynamicObject drafBill : drafBills) {
            DynamicObject basedata = (DynamicObject)drafBill.get("fbasedataid");
            if (basedata != null && "receivebill".equals(basedata.getString("rptype"))) {
                return true;
            }
        }
        return false;

    }

    /**
     * Same scan as isHasRecDrafBill, but it looks for rptype paybill.
     */
    public static boolean isHasPayDrafBill(DynamicObjectCollection drafBills) {
        for (DynamicObject drafBill : drafBills) {
            DynamicObject basedata = (DynamicObject)drafBill.get("fbasedataid");
            if (basedata != null && "paybill".equals(basedata.getString("rptype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * First finds bill types whose settlementtypebd multi-select includes settlementTypeId. Only
     * when none match does it fall back to bill types of the same settlement category that have no
     * settlement type chosen. Returns their primary keys, which may be an empty list.
     */
    public static List<Object> getBillTypeIdList(Object settlementTypeId, String settlementType) {
        DynamicObject[] dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{
                new QFilter("settlementtypebd.fbasedataid.id", "in", settlementTypeId)
        });
        // 按结算方式未查到时，按结算方式类别查询未设置结算方式的票据类型
        if (dynObjWithId.length == 0) {
            dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{
                    new QFilter("settlementtype", "=", settlementType),
                    QFilter.isNull("settlementtypebd.fbasedataid.id")
            });
        }
        return Arrays.stream(dynObjWithId).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }
}
