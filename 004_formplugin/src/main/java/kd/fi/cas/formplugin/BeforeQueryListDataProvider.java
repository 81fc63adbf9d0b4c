/*
 * Before each page of list rows is read, walks every list filter and its nests and gathers org
 * ids, bank or cash account ids, currency ids and the bizdate bounds into protected fields. It
 * then calls the subclass's doProcess, and getData runs the base query with the same filters
 * afterwards. doProcess can rely on every field, because before fills all of them first. The
 * fields describe the latest getData call only.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

/**
 * 查询前处理的列表数据提供者：取数前先从列表过滤条件中解析出组织、账户、币别和业务日期范围，
 * 交给子类的 doProcess 生成或更新列表要显示的数据，再按过滤条件查询。
 */
public abstract class BeforeQueryListDataProvider extends ListDataProvider {

    /** 本数据提供者的标识，子类生成的数据用它标记 */
    protected String pageId = UUID.randomUUID().toString().replace("-", "");
    /**
     * Replaced by getOrgIds on every before call; an empty list means no org filter was found.
     */
    protected List<Long> orgIds = new ArrayList<>();
    /**
     * Holds the values of both accountbank and accountcash filters; the set drops an id that both
     * give.
     */
    protected Set<Long> acctIds = new HashSet<>();
    protected Set<Long> currencyIds = new HashSet<>();
    /**
     * Both bounds stay null when no bizdate filter holds a Date value.
     */
    protected Date dateFilterBegin;
    protected Date dateFilterEnd;

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Runs on every page request, so doProcess runs once per getData call and always before
        // the base query reads.
        this.before();
        return super.getData(start, limit);
    }

    public void setFilterList(List<QFilter> filters) {
        this.setQFilters(filters);
    }

    /**
     * 解析过滤条件（含嵌套条件）：组织 org、账户 accountbank/accountcash、币别 currency 的取值，
     * 业务日期 bizdate 的下限（>、>=）与上限（<、<=），然后执行 doProcess。
     */
    public void before() {
        QFilter orgFilter = null;
        // Reset here so ids and dates from an earlier query cannot leak into this one.
        acctIds = new HashSet<>();
        currencyIds = new HashSet<>();
        dateFilterBegin = null;
        dateFilterEnd = null;
        for (QFilter filter : allFilters()) {
            String property = baseProperty(filter.getProperty());
            if ("org".equals(property)) {
                // With several org filters, the last one in walk order wins.
                orgFilter = filter;
            } else if ("accountbank".equals(property) || "accountcash".equals(property)) {
                acctIds.addAll(longValues(filter.getValue()));
            } else if ("currency".equals(property)) {
                currencyIds.addAll(longValues(filter.getValue()));
            } else if ("bizdate".equals(property) && filter.getValue() instanceof Date) {
                // Only the first character is tested, so > and >= both give the lower bound and <
                // and <= give the upper one.
                String cp = filter.getCP();
                if (cp.startsWith(">")) {
                    dateFilterBegin = (Date) filter.getValue();
                } else if (cp.startsWith("<")) {
                    dateFilterEnd = (Date) filter.getValue();
                }
            }
        }
        orgIds = this.getOrgIds(orgFilter);
        this.doProcess();
    }

    /** 按解析出的条件生成列表数据 */
    public abstract void doProcess();

    /** 组织过滤条件中的组织 id；没有组织条件时为空列表 */
    protected List<Long> getOrgIds(QFilter filter) {
        return filter == null ? new ArrayList<>() : longValues(filter.getValue());
    }

    private List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (this.getQFilters() != null) {
            for (QFilter filter : this.getQFilters()) {
                all.add(filter);
                for (QFilterNest nest : filter.getNests(true)) {
                    all.add(nest.getFilter());
                }
            }
        }
        return all;
    }

    /** "org.id"、"org" 都是组织 */
    private static String baseProperty(String property) {
        if (property == null) {
            return "";
        }
        // Strips a trailing .id, so org.id gives org, while org.name stays as it is and matches no
        // branch.
        return property.endsWith(".id") ? property.substring(0, property.length() - 3) : property;
    }

    private static List<Long> longValues(Object value) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = value == null ? new ArrayList<>() : Arrays.asList(value);
        }
        List<Long> ids = new ArrayList<>(values.size());
        for (Object v : values) {
            if (v != null && !String.valueOf(v).trim().isEmpty()) {
                // Text is trimmed and blank or null items are skipped, so [" 12", null, ""] gives
                // [12].
                ids.add(Long.valueOf(String.valueOf(v).trim()));
            }
        }
        return ids;
    }
}
