package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Source-to-target bill links (the link table botp_link: sourceentity, sourcebillid,
 * targetentity, targetbillid) and pushes.
 */
public class CasBotpHelper {

    private static final String LINK = "botp_link";

    private CasBotpHelper() {
    }

    /**
     * Per source bill, its target bills of the target entity; a source without any has no key.
     */
    public static Map<Long, Set<Long>> batchGetDestBillBySrcBill(String srcEntity, Long[] srcIds, String destEntity) {
        Map<Long, Set<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sourceentity", "=", srcEntity).and(new QFilter("sourcebillid", "in", srcIds))
                .and(new QFilter("targetentity", "=", destEntity));
        for (DynamicObject link : QueryServiceHelper.query(LINK, "sourcebillid, targetbillid", new QFilter[]{filter})) {
            targets.computeIfAbsent(link.getLong("sourcebillid"), k -> new HashSet<>()).add(link.getLong("targetbillid"));
        }
        return targets;
    }

    /**
     * The source bills of the source entity that the target bill was made from.
     */
    public static Set<Long> getSrcBillByDestBill(Long destId, String destEntity, String srcEntity) {
        Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destId});
        Set<Long> srcIds = sources.get(srcEntity);
        return srcIds == null ? Collections.emptySet() : srcIds;
    }

    /**
     * Drops the links from the source bill to target bills of the entity: those listed, or all of
     * them when none is listed.
     */
    public static void deleteRation(DBRoute route, String destEntity, Long[] destIds, long srcId) {
        QFilter filter = new QFilter("sourcebillid", "=", srcId).and(new QFilter("targetentity", "=", destEntity));
        if (destIds != null && destIds.length > 0) {
            filter.and(new QFilter("targetbillid", "in", destIds));
        }
        DeleteServiceHelper.delete(LINK, new QFilter[]{filter});
    }

    /**
     * Drops every link from the source bill to target bills of the entities.
     */
    public static void deleteRation(Object srcPk, String[] destEntities) {
        QFilter filter = new QFilter("sourcebillid", "=", srcPk).and(new QFilter("targetentity", "in", destEntities));
        DeleteServiceHelper.delete(LINK, new QFilter[]{filter});
    }

    public static void saveRelation(String srcEntity, Long srcId, String destEntity, Long destId) {
        QFilter filter = new QFilter("sourceentity", "=", srcEntity).and(new QFilter("sourcebillid", "=", srcId))
                .and(new QFilter("targetentity", "=", destEntity)).and(new QFilter("targetbillid", "=", destId));
        if (QueryServiceHelper.exists(LINK, new QFilter[]{filter})) {
            return;
        }
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
        link.set("sourceentity", srcEntity);
        link.set("sourcebillid", srcId);
        link.set("targetentity", destEntity);
        link.set("targetbillid", destId);
        SaveServiceHelper.save(new DynamicObject[]{link});
    }

    public static void saveRelation(DBRoute route, String srcEntity, long srcId, String destEntity, List<Long> destIds) {
        for (Long destId : destIds) {
            saveRelation(srcEntity, srcId, destEntity, destId);
        }
    }

    public static void saveRelation(DynamicObject src, DynamicObject dest) {
        saveRelation(src.getDataEntityType().getName(), src.getLong("id"), dest.getDataEntityType().getName(), dest.getLong("id"));
    }

    /**
     * Records, for pushed target bills, the links to the source bills they were made from.
     */
    public static void saveRelation(DynamicObject[] targets) {
        for (DynamicObject target : targets) {
            String destEntity = target.getDataEntityType().getName();
            Long destId = target.getLong("id");
            Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destId});
            for (Map.Entry<String, HashSet<Long>> source : sources.entrySet()) {
                for (Long srcId : source.getValue()) {
                    saveRelation(source.getKey(), srcId, destEntity, destId);
                }
            }
        }
    }

    /**
     * Pushes the (stored) source bill to the target entity; the targets are not saved. A failed
     * push raises its messages.
     */
    public static DynamicObject[] push(DynamicObject src, String destEntity) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(src.getDataEntityType().getName());
        args.setTargetEntityNumber(destEntity);
        List<Object> rows = new ArrayList<>(1);
        rows.add(src.getPkValue());
        args.setSelectedRows(rows);
        ConvertOperationResult result = new ConvertEngine().push(args);
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(result.getMessage());
            for (SourceBillReport report : result.getBillReports()) {
                if (!report.isSuccess()) {
                    msg.append(report.getFailMessage());
                }
            }
            throw new KDBizException(msg.toString());
        }
        return result.getTargets().toArray(new DynamicObject[0]);
    }
}
