// Stand-in for the platform: a drop-down field's control; the choices set are recorded by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        if (getView() instanceof FormView) {
            ((FormView) getView()).record("choices " + getKey() + " " + this.comboItems);
        }
    }
}
