// Stand-in for the platform: the default builder of pushed amounts (source type from the bill's sourcebilltype).
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

public class BuildBillInfoBase implements IBuildBillInfo {
    private static final BuildBillInfoBase INSTANCE = new BuildBillInfoBase();

    public static BuildBillInfoBase getInstance() {
        return INSTANCE;
    }

    /** The source bill type of a target bill. */
    public String getSBillType(DynamicObject tbill) {
        return tbill.getString("sourcebilltype");
    }

    @Override
    public Collection<BillDataInfo> doBuildBillInfo(DynamicObject[] bills, String targetBillType, OperateEnum operateType) {
        List<BillDataInfo> out = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String sBillType = getSBillType(bill);
            if (sBillType == null || sBillType.isEmpty()) {
                continue;
            }
            for (DuplicateSetInfo rule : latestRules(sBillType, targetBillType)) {
                out.addAll(infosOf(bill, rule));
            }
        }
        return out;
    }

    /** The highest version of each rule from the source to the target bill type. */
    public static Collection<DuplicateSetInfo> latestRules(String sBillType, String targetBillType) {
        Map<String, DuplicateSetInfo> latest = new LinkedHashMap<>();
        for (DuplicateSetInfo rule : DuplicateSetUtil.getDuplicateSetInfo(sBillType, targetBillType).values()) {
            DuplicateSetInfo known = latest.get(rule.getKey());
            if (known == null || known.getVer() < rule.getVer()) {
                latest.put(rule.getKey(), rule);
            }
        }
        return latest.values();
    }

    /** One pushed amount per row of the rule's used entry (the bill itself when that is the head) that names a source. */
    public static List<BillDataInfo> infosOf(DynamicObject bill, DuplicateSetInfo rule) {
        List<DynamicObject> rows = isHead(rule.gettPushedEntity()) ? Collections.singletonList(bill)
                : bill.getDynamicObjectCollection(rule.gettPushedEntity());
        List<BillDataInfo> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object sourceId = valueAt(bill, row, rule.gettsIdPos(), rule.gettsIdField());
            if (sourceId == null || "".equals(sourceId) || "0".equals(String.valueOf(sourceId))) {
                continue;
            }
            Object sourceEntryId = isBlank(rule.gettsEntryidField()) ? null : row.get(rule.gettsEntryidField());
            out.add(new BillDataInfo(rule, bill, sourceId, sourceEntryId, row.getBigDecimal(rule.gettPusedField())));
        }
        return out;
    }

    private static Object valueAt(DynamicObject bill, DynamicObject row, String pos, String field) {
        if (isBlank(field)) {
            return null;
        }
        return isHead(pos) || row == bill ? bill.get(field) : row.get(field);
    }

    public static boolean isHead(String entity) {
        return isBlank(entity) || "head".equalsIgnoreCase(entity);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
