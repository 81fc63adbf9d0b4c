/*
 * Rejects confirmation of selected automatic match results (cas_autocalresult), whose primary keys
 * arrive as a comma-separated option; validation is skipped when that option is absent. Each
 * result's entry rows hold one transaction-detail row, marked by record "0", and the business bill
 * rows it was matched to. While loading the results, the loop throws at once on an already matched
 * result or on a bill matched at both head and entry level. It also collects detail numbers
 * matched to different business bill types across results. Afterwards the detail bills themselves
 * are loaded, and any bill already flagged smartmatch rejects the whole selection.
 */
package kd.fi.cas.validator.smartmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;

public class ConfirmMatchValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (this.getOption().containsVariable("selectedRowsData")) {
            String selectedRowsDatas = this.getOption().getVariableValue("selectedRowsData");

            String[] selectedPkDatas = selectedRowsDatas.split(",");

            // A blank option throws before any loading; a non-numeric piece instead makes
            // Long.valueOf fail when the keys are converted.
            if(CasHelper.isEmpty(selectedRowsDatas) || selectedPkDatas.length==0){
                throw new KDBizException(ResManager.loadKDString("请选择数据行", "ConfirmMatchValidator_01",
                        "fi-cas-opplugin", new Object[0]));
            }

            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_autocalresult");
            List<Long> selectedPkDatasNew = Arrays.stream(selectedPkDatas).map(Long::valueOf).collect(Collectors.toList());
            DynamicObject[] objs = BusinessDataServiceHelper.load(selectedPkDatasNew.toArray(), mainEntityType);
            // These are shared across the loop: matchMap holds each detail number's latest
            // business record type, the set collects repeated detail numbers, the list gathers
            // detail bill ids for the final smartmatch check, and matchHeadEntry records head or
            // entry matching per business bill id.
            Map<String, String> matchMap = new HashMap<>(objs.length);
            Set<String> repDetailBillNo = new HashSet<>(16);
            List<Long> detailBillIdList = new ArrayList<>(objs.length);
            Map<Long,Boolean> matchHeadEntry=new HashMap<>(16);
            for (DynamicObject obj : objs) {
                // Each result must hold a row with record "0" and at least one other row;
                // otherwise findFirst().get() throws NoSuchElementException.
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
                //获取交易明细数据
                DynamicObject record = entryColl.stream().filter(item -> "0".equals(item.get("record"))).findFirst().get();
                //关联的业务单据数据
                List<DynamicObject> billList = entryColl.stream().filter(item -> !item.get("record").equals("0")).collect(Collectors.toList());
                String detailBillNo = record.getString("num");
                Long detailBillId = record.getLong("billid");
                detailBillIdList.add(detailBillId);
                // The same detail number in an earlier result matching another business bill type
                // is collected as a repeat. Repeats are reported together after the loop.
                if (matchMap.containsKey(detailBillNo) && !matchMap.get(detailBillNo).equals(billList.get(0).getString("record"))) {
                    // For example, results for detail T1 matched to types X and then Y put T1 in
                    // the set, while X and then X do not. Because matchMap keeps only the latest
                    // type, X, Y, X adds T1 twice, and the set collapses the duplicate.
                    repDetailBillNo.add(detailBillNo);
                }
                // This check runs after the repeat test and, unlike repeats, throws immediately,
                // so later results are not examined.
                if(ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(obj.get("matchstatus"))){
                    throw new KDBizException(ResManager.loadKDString("选择的记录中包含已匹配的记录,请重新选择!","ConfirmMatchValidator_02", "fi-cas-opplugin", new Object[0]));
                }
                DynamicObject bizRecord = entryColl.stream().filter(item -> !"0".equals(item.get("record"))).findFirst().get();
                String bizBillDesc = bizRecord.getString("record");
                // Only the first business row's record type is stored, so several bill rows within
                // one result are never compared with each other.
                matchMap.put(detailBillNo, bizBillDesc);
                // The map is shared across all selected results. The first row for a bill id
                // decides head or entry matching: entry when billentryid is non-zero. Later rows
                // with that bill id must agree: billentryid 0 means head, non-zero means entry.
                billList.forEach(b->{
                    long billId=b.getLong("billid");
                    long billEntryid=b.getLong("billentryid");
                    if(!matchHeadEntry.containsKey(billId)){
                        if(billEntryid!=0){
                            matchHeadEntry.put(billId,true);
                        }else{
                            matchHeadEntry.put(billId,false);
                        }
                    }else{
                        // For example, bill 5 first seen with billentryid 0 is marked head; a
                        // later row for bill 5 with billentryid 9 throws, naming that row's num.
                        if((matchHeadEntry.get(billId) && billEntryid==0) || (!matchHeadEntry.get(billId) && billEntryid!=0)){
                            throw new KDBizException(ResManager.loadKDString(String.format("匹配的单据编号：%1$s，不能同时匹配分录和单据头，请重新选择。",b.getString("num")),"ConfirmMatchValidator_04", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                });
            }
            // Repeats are reported only when no earlier check threw, with all the collected
            // numbers joined by commas.
            if (repDetailBillNo.size() > 0) {
                throw new KDBizException(ResManager.loadKDString(String.format("选择的记录中包含%1$s条交易明细记录（交易明细单据编号：%2$s）匹配了多个不同类型的业务单据，请重新选择。",

                        repDetailBillNo.size(), String.join(",", repDetailBillNo)),"ConfirmMatchValidator_03", "fi-cas-opplugin", new Object[0]));
            }
            // 获取交易明细数据
            DynamicObject[] detailArr = BusinessDataServiceHelper.load(detailBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
            // A detail bill flagged smartmatch counts as already matched, and every such bill
            // number is listed in a single error.
            List<DynamicObject> smartMatchList = Arrays.stream(detailArr).filter(item -> item.getBoolean("smartmatch"))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(smartMatchList)) {
                List<String> billNoList = smartMatchList.stream().map(item -> item.getString("billno")).collect(Collectors.toList());
                throw new KDBizException(ResManager.loadKDString(String.format("交易明细(交易明细单据编号：%s)已匹配，请重新选择。",String.join(",",billNoList)),
                        "ConfirmMatchValidator_05", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
