// Stand-in for the platform: the outcome of a push: per-source reports and the target bills made.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess) && !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /**
     * The target bills made by the push, as data objects of the target type. The reader loads the
     * referenced records by id; references the push copied are refreshed through it.
     */
    public List<DynamicObject> loadTargetDataObjects(BiFunction<Object[], DynamicObjectType, Map<Object, DynamicObject>> reader, DynamicObjectType targetType) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject target : targets) {
            target.setDynamicObjectType(targetType);
            for (Map.Entry<String, Object> e : target.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    Map<Object, DynamicObject> loaded = reader.apply(new Object[] {ref.getPkValue()}, ref.getDataEntityType());
                    DynamicObject fresh = loaded.get(ref.getPkValue());
                    if (fresh != null) {
                        e.setValue(fresh);
                    }
                }
            }
            out.add(target);
        }
        return out;
    }
}
