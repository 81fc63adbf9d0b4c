package kd.fi.cas.pojo;

import java.util.List;

/**
 * A batch of balance-model beans, sent as the request and read back as the answer.
 */
public class ModelRequestBean {
    private List<BizBalanceModelBean> bizBeans;

    public List<BizBalanceModelBean> getBizBeans() {
        return bizBeans;
    }

    public void setBizBeans(List<BizBalanceModelBean> bizBeans) {
        this.bizBeans = bizBeans;
    }
}
