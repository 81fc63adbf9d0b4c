// Stand-in for the platform: the source-to-target bill link table, kept in the store as entity "botp_link".
package kd.bos.stub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Links {
    public static final String ENTITY = "botp_link";

    private Links() {
    }

    public static void add(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        DynamicObject link = new DynamicObject(Store.get().type(ENTITY));
        link.set("sourceentity", sourceEntity);
        link.set("sourcebillid", Store.toId(sourceId));
        link.set("targetentity", targetEntity);
        link.set("targetbillid", Store.toId(targetId));
        Store.get().save(new DynamicObject[] {link});
    }

    /** The linked bills on the other side, by entity number: targets of sources when down is true, else sources of targets. */
    public static Map<String, HashSet<Long>> find(String entity, Long[] ids, boolean down) {
        String side = down ? "source" : "target";
        String other = down ? "target" : "source";
        Map<String, HashSet<Long>> out = new HashMap<>();
        HashSet<Long> wanted = new HashSet<>();
        for (Long id : ids) {
            wanted.add(id);
        }
        for (DynamicObject link : Store.get().load(ENTITY, null, "id")) {
            if (entity.equalsIgnoreCase(link.getString(side + "entity")) && wanted.contains(link.getLong(side + "billid"))) {
                out.computeIfAbsent(link.getString(other + "entity"), k -> new HashSet<>()).add(link.getLong(other + "billid"));
            }
        }
        return out;
    }
}
