/*
 * On filter-panel init, stores the init args, lets the subclass seed the org cache, reloads
 * selectedOrgIdList from the page cache and asks the subclass to build the column items.
 * Subclasses can fill acctsShow from getAcctsShowByOrg and turn it into items with getAcctItems
 * and getCurrencyItems. On search, a changed, non-empty org selection is written to the cache and
 * the items are rebuilt with the saved init args. The page cache carries the selection between
 * requests, and the fields are refreshed from it.
 */
package kd.fi.cas.formplugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 资金列表常用过滤插件基类：过滤面板按所选组织给出账户、币别的可选项。
 * 所选组织以 id 文本列表缓存在页面缓存 selectedOrgIdList 中；子类决定首次选中的组织（cacheFirstSelectedOrg）
 * 和各过滤列的可选项（initFilterItems），组织改变后重新设置可选项。
 */
public abstract class CasCommonFilterListPlugin extends AbstractListPlugin {

    /**
     * Page-cache key shared by the reader and the writer below; its value is a JSON list of org id
     * texts.
     */
    private static final String CACHE_SELECTED_ORGS = "selectedOrgIdList";
    private static final String ORG_COLUMN = "org.id";
    /**
     * Selects the bank-account query branch; any other account entity is filtered by its org
     * field.
     */
    private static final String BANK_ACCOUNT_ENTITY = "bd_accountbanks";

    /** 当前选中的组织（id 文本） */
    protected List<String> selectedOrgIdList = new ArrayList<>();
    /** 选中组织可用的账户 */
    protected List<DynamicObject> acctsShow = new ArrayList<>();

    /**
     * Saved so that a search click can rebuild the items; it stays null if this instance never saw
     * filterContainerInit, and then the rebuild is skipped.
     */
    private FilterContainerInitArgs initArgs;

    /** 账户实体：银行账户 bd_accountbanks 或现金账户 cas_accountcash */
    protected abstract String getAcctEntity();

    /** 首次打开时确定并缓存选中的组织（已有缓存时不处理） */
    protected abstract void cacheFirstSelectedOrg(FilterContainerInitArgs args);

    /** 按选中的组织设置过滤列的可选项 */
    protected abstract void initFilterItems(FilterContainerInitArgs args);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        // Must run before the cache is read, so that selectedOrgIdList picks up the subclass's
        // first choice.
        this.cacheFirstSelectedOrg(args);
        this.selectedOrgIdList = toIdTexts(this.getCachedOrgList());
        this.initFilterItems(args);
    }

    /**
     * 查询时组织选择变了：缓存新的组织并按它们重设账户、币别可选项；没选组织时不处理。
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<String> orgs = toIdTexts(new ArrayList<>(args.getSelectMainOrgIds()));
        // Both sides are compared as text, so a cached ["100"] equals a selection of 100L and
        // nothing is rebuilt; an empty selection keeps the earlier one.
        if (orgs.isEmpty() || orgs.equals(toIdTexts(this.getCachedOrgList()))) {
            return;
        }
        this.cacheSelectedOrgIdList(orgs);
        this.selectedOrgIdList = orgs;
        if (this.initArgs != null) {
            this.initFilterItems(this.initArgs);
        }
    }

    /** 缓存的选中组织；没有缓存时返回 null */
    protected List<Object> getCachedOrgList() {
        String cached = this.getPageCache().get(CACHE_SELECTED_ORGS);
        // Elements keep whatever type the JSON parser gives them, which is why callers turn them
        // into text.
        return cached == null ? null : SerializationUtils.fromJsonString(cached, List.class);
    }

    /** 缓存选中组织；null 清除缓存 */
    protected void cacheSelectedOrgIdList(List<String> orgIds) {
        this.getPageCache().put(CACHE_SELECTED_ORGS, orgIds == null ? null : SerializationUtils.toJsonString(orgIds));
    }

    /** 过滤面板组织列的全部可选组织 */
    protected List<String> getAllOrgIdList(FilterContainerInitArgs args) {
        List<String> orgIds = new ArrayList<>();
        for (FilterColumn column : args.getCommonFilterColumns()) {
            // A column must have the org field name and be a common-filter column; every matching
            // column adds its items.
            if (ORG_COLUMN.equals(column.getFieldName()) && column instanceof CommonFilterColumn) {
                for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                    orgIds.add(item.getValue());
                }
            }
        }
        return orgIds;
    }

    /**
     * 组织可用的账户：银行账户为组织自己的及共享给它的，现金账户为组织的。
     */
    protected List<DynamicObject> getAcctsShowByOrg(List<String> orgIds) {
        List<DynamicObject> accts = new ArrayList<>();
        // No orgs means no query and an empty list.
        if (orgIds == null || orgIds.isEmpty()) {
            return accts;
        }
        String entity = this.getAcctEntity();
        QFilter filter = null;
        if (BANK_ACCOUNT_ENTITY.equals(entity)) {
            for (String orgId : orgIds) {
                QFilter one = AccountBankHelper.getAccountBankFilterByOrg(Long.valueOf(orgId));
                // Chains one filter per org with OR, so orgs 100 and 200 give
                // filter100.or(filter200) and accounts matched for either org appear.
                filter = filter == null ? one : filter.or(one);
            }
        } else {
            filter = new QFilter("org", "in", orgIds.stream().map(Long::valueOf).collect(Collectors.toList()));
        }
        // Loads only id, name and currency, ordered by id, and that order becomes the order of the
        // account items.
        for (DynamicObject acct : BusinessDataServiceHelper.load(entity, "id,name,currency", new QFilter[]{filter}, "id")) {
            accts.add(acct);
        }
        return accts;
    }

    /** 账户可选项（值为账户 id） */
    protected List<ComboItem> getAcctItems() {
        List<ComboItem> items = new ArrayList<>(acctsShow.size());
        for (DynamicObject acct : acctsShow) {
            items.add(new ComboItem(new LocaleString(CasHelper.getLocalValue(acct, "name")), String.valueOf(acct.getPkValue())));
        }
        return items;
    }

    /** 可选账户的币别，各一项（值为币别 id） */
    protected List<ComboItem> getCurrencyItems() {
        // Keyed by currency pk in first-seen order, so accounts in currencies 1, 1 and 2 yield two
        // items, 1 then 2.
        Map<Object, ComboItem> items = new LinkedHashMap<>();
        for (DynamicObject acct : acctsShow) {
            DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
            for (DynamicObject row : currencys) {
                // Each currency row holds its basedata in fbasedataid; rows where it is empty are
                // skipped.
                DynamicObject currency = row.getDynamicObject("fbasedataid");
                if (currency != null && !items.containsKey(currency.getPkValue())) {
                    items.put(currency.getPkValue(), new ComboItem(new LocaleString(CasHelper.getLocalValue(currency, "name")),
                            String.valueOf(currency.getPkValue())));
                }
            }
        }
        return new ArrayList<>(items.values());
    }

    /** 是否银行账户的过滤列 */
    protected boolean isBankAccountFilterColumn(String fieldName) {
        // accountbank.id matches, while a bare accountbank does not, since the dot is part of the
        // prefix.
        return fieldName != null && fieldName.startsWith("accountbank.");
    }

    private static List<String> toIdTexts(List<?> ids) {
        List<String> texts = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                texts.add(String.valueOf(id));
            }
        }
        return texts;
    }
}
