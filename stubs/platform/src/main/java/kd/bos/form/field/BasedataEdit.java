// Stand-in for the platform: a base-data field's control; opening its picker tells the F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Runs the listeners on a picker for the given base-data entity; null when one cancels. */
    public ListShowParameter select(String baseEntity) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(baseEntity);
        param.setFormId("bos_listf7");
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, param);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(evt);
        }
        return evt.isCancel() ? null : param;
    }
}
