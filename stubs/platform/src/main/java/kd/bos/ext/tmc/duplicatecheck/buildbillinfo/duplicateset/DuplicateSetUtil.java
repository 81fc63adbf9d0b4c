// Stand-in for the platform: builds duplicate-check rules and reads the saved ones (table t_cas_duplicateset).
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.stub.Store;

public class DuplicateSetUtil {
    /** The table of the rule form; its records are the saved rules. */
    public static final String TABLE = "t_cas_duplicateset";

    private DuplicateSetUtil() {
    }

    public static DuplicateSetInfo buildDuplicateSetInfo(String sBillType, String sPushEntity, String sTotalField,
                                                         String sPushField, String tBillType, String tPusedEntity,
                                                         String tPusedField, Integer verId, String tsEntryIdField,
                                                         String tsIdPos, String tsIdField, String tsTypePos,
                                                         String tsTypeField, boolean deleted, String number) {
        return new DuplicateSetInfo(sBillType, sPushEntity, sTotalField, sPushField, tBillType, tPusedEntity,
                tPusedField, verId == null ? 0 : verId, tsEntryIdField, tsIdPos, tsIdField, tsTypePos, tsTypeField,
                deleted, number);
    }

    /**
     * The saved rules from the given source bill type (blank: any) to the given target bill type, by number.
     * The rows of t_cas_duplicateset are the records of the entity whose table that is.
     */
    public static Map<String, DuplicateSetInfo> getDuplicateSetInfo(String sBillType, String tBillType) {
        Map<String, DuplicateSetInfo> out = new LinkedHashMap<>();
        for (String entity : Store.get().entities()) {
            if (!TABLE.equalsIgnoreCase(Store.get().type(entity).getAlias())) {
                continue;
            }
            for (DynamicObject row : Store.get().load(entity, null, "id")) {
                boolean sourceMatches = sBillType == null || sBillType.isEmpty() || sBillType.equalsIgnoreCase(row.getString("sbilltype"));
                if (sourceMatches && row.getString("tbilltype").equalsIgnoreCase(tBillType)) {
                    DuplicateSetInfo info = buildDuplicateSetInfo(row.getString("sbilltype"), row.getString("spushentity"),
                            row.getString("stotalfield"), row.getString("spushfield"), row.getString("tbilltype"),
                            row.getString("tpusedentity"), row.getString("tpusedfield"), row.getInt("verid"),
                            row.getString("tsentryidfield"), row.getString("tsidpos"), row.getString("tsidfield"),
                            row.getString("tstypepos"), row.getString("tstypefield"), false, "");
                    out.put(info.getNumber(), info);
                }
            }
        }
        return out;
    }
}
