package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * What the receipt write-back transaction carries: the receipt ids and the operation ("rec",
 * "cancelRec").
 */
public class RecParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> ids;
    private String operate;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
