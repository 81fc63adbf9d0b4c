// Stand-in for the platform: the user pressed search in a list's filter panel.
package kd.bos.form.events;

import java.util.List;

public class FilterContainerSearchClickArgs {
    private final List<Long> selectMainOrgIds;

    public FilterContainerSearchClickArgs(List<Long> selectMainOrgIds) {
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
