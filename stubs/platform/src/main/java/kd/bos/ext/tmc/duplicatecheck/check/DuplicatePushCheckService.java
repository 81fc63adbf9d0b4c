// Stand-in for the platform: the push check. A target bill may not push more than its source holds, counting what other bills pushed before.
package kd.bos.ext.tmc.duplicatecheck.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.BuildBillInfoBase;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DuplicatePushCheckService {
    private static final DuplicatePushCheckService INSTANCE = new DuplicatePushCheckService();

    public static DuplicatePushCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * On save: refuses when a source (row) would have more pushed than it holds, else marks each bill with the
     * number of the rule that checked it (duplicatesetnumber). A delete frees its amounts by the bill's removal.
     */
    public void duplicatePushCheck(String targetBillType, Collection<BillDataInfo> billInfos, OperateEnum operateType) {
        if (operateType != OperateEnum.SAVE || billInfos == null || billInfos.isEmpty()) {
            return;
        }
        Map<String, List<BillDataInfo>> bySource = new LinkedHashMap<>();
        Set<Long> batchIds = new HashSet<>();
        for (BillDataInfo info : billInfos) {
            String key = info.getSetInfo().getNumber() + "/" + Values.toText(info.getSourceBillId()) + "/" + Values.toText(info.getSourceEntryId());
            bySource.computeIfAbsent(key, k -> new ArrayList<>()).add(info);
            Long id = Store.toId(info.getBill().getPkValue());
            if (id != null && id != 0L) {
                batchIds.add(id);
            }
        }
        for (List<BillDataInfo> group : bySource.values()) {
            BillDataInfo first = group.get(0);
            BigDecimal now = group.stream().map(BillDataInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal before = pushedBefore(targetBillType, first, batchIds);
            BigDecimal total = sourceTotal(first);
            if (before.add(now).compareTo(total) > 0) {
                throw new KDBizException(ResManager.loadResFormat("源单%1$s的下推金额超出：源单金额%2$s，已下推%3$s，本次%4$s。",
                        "DuplicatePushCheckService_1", "tmc-ext", Values.toText(first.getSourceBillId()),
                        total.toPlainString(), before.toPlainString(), now.toPlainString()));
            }
        }
        for (BillDataInfo info : billInfos) {
            info.getBill().set("duplicatesetnumber", info.getSetInfo().getNumber());
        }
    }

    /** The amount the source (row) holds: its push field on the row, else the total field, else the push field(s). */
    private BigDecimal sourceTotal(BillDataInfo info) {
        DuplicateSetInfo rule = info.getSetInfo();
        DynamicObject source = Store.get().loadById(rule.getsType(), info.getSourceBillId());
        if (source == null) {
            return BigDecimal.ZERO;
        }
        boolean head = BuildBillInfoBase.isHead(rule.getsPushEntity());
        if (!head && info.getSourceEntryId() != null) {
            for (DynamicObject row : source.getDynamicObjectCollection(rule.getsPushEntity())) {
                if (Values.same(row.getPkValue(), info.getSourceEntryId())) {
                    return row.getBigDecimal(rule.getsPushField());
                }
            }
            return BigDecimal.ZERO;
        }
        if (rule.getsTotalField() != null && !rule.getsTotalField().isEmpty()) {
            return source.getBigDecimal(rule.getsTotalField());
        }
        if (head) {
            return source.getBigDecimal(rule.getsPushField());
        }
        return source.getDynamicObjectCollection(rule.getsPushEntity()).stream()
                .map(r -> r.getBigDecimal(rule.getsPushField())).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** What the stored target bills outside this batch pushed from the same source (row). */
    private BigDecimal pushedBefore(String targetBillType, BillDataInfo info, Set<Long> batchIds) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject stored : Store.get().load(targetBillType, null, null)) {
            if (batchIds.contains(Store.toId(stored.getPkValue()))) {
                continue;
            }
            for (BillDataInfo other : BuildBillInfoBase.infosOf(stored, info.getSetInfo())) {
                if (Values.same(other.getSourceBillId(), info.getSourceBillId())
                        && (info.getSourceEntryId() == null || Values.same(other.getSourceEntryId(), info.getSourceEntryId()))) {
                    sum = sum.add(other.getAmount());
                }
            }
        }
        return sum;
    }
}
