/*
 * Drives the edit form of a duplicate-check setting, where a source bill type with its push entry
 * and fields is paired with a target bill type with its used entry, ID field and type field. Each
 * dropdown's options come from DuplicateSetPluginCommon.getComboValues for the chosen bill type
 * and entry, and are then filtered per property in setComboItems. Choosing a bill type or an entry
 * rebuilds the lists that depend on it and blanks their values, while loading a record rebuilds
 * every list from the stored values. Saving runs only when the required values are present, and it
 * first stamps a version and a bill number. Refresh is let through, and every other operation is
 * cancelled.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.DateUtils;

/**
 * 设置单插件
 */
public class DuplicateSetEditPlugin extends AbstractBillPlugIn {
    private static final String LOGTIP = "DuplicateSetEditPlugin:";
    private static final Log logger = LogFactory.getLog(DuplicateSetEditPlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            // The property name is lower-cased so that it matches the lower-case case labels
            // whatever casing the model reports.
            switch (e.getProperty().getName().toLowerCase(Locale.getDefault())) {
                // A new source bill type makes every source-side choice stale, so those lists are
                // rebuilt and their values blanked. The push field list is emptied rather than
                // rebuilt because the push entry it depends on has just been blanked.
                case "sbilltype":
                    // 总金额字段包含单据所有金额字段
                    initComboLists("stotalfield", "sbilltype", false, "head", AmountProp.class);
                    setValue("stotalfield", "");

                    // 源单单据分录包括单据头
                    initComboLists("spushentity", "sbilltype", true, "head", EntryProp.class);
                    setValue("spushentity", "");
                    // 源单字段根据源单据分录有联动修改,初始化为空
                    clearComboItems("spushfield");
                    break;
                case "spushentity":
                    // 下推字段只包括源单指定的分录包括的字段
                    initComboLists("spushfield", "sbilltype", false, getValue("spushentity"), AmountProp.class);
                    setValue("spushfield", "");
                    break;
                // A new target bill type resets the used entry. Every list that hangs off the used
                // entry or off the two positions is emptied; the position lists are rebuilt only
                // once a used entry is chosen.
                case "tbilltype":
                    initComboLists("tpusedentity", "tbilltype", true, "head", EntryProp.class);
                    setValue("tpusedentity", "");
                    // 本次使用字段根据本次使用分录有联动修改,初始化为空
                    clearComboItems("tpusedfield");
                    // 本次使用分录ID字段
                    clearComboItems("tsentryidfield");
                    // 设置IDfield为空
                    clearComboItems("tsidfield");
                    // 设置IDfield位置
                    clearComboItems("tsidpos");
                    // 设置Typefield位置
                    clearComboItems("tstypepos");
                    // 设置Typefield字段
                    clearComboItems("tstypefield");
                    break;
                case "tpusedentity":
                    // 本次使用字段包含分录所有金额字段
                    initComboLists("tpusedfield", "tbilltype", false, getValue("tpusedentity"), AmountProp.class);
                    setValue("tpusedfield", "");
                    // 本次使用分录ID字段
                    initComboLists("tsentryidfield", "tbilltype", false, getValue("tpusedentity"), BigIntProp.class);
                    setValue("tsentryidfield", "");
                    // 设置ID字段位置
                    initComboLists("tsidpos", "tbilltype", true, "head", EntryProp.class);
                    setValue("tsidpos", "");
                    // 设置TYPE字段位置
                    initComboLists("tstypepos", "tbilltype", true, "head", EntryProp.class);
                    setValue("tstypepos", "");
                    break;
                case "tsidpos":
                    // 设置ID字段
                    initComboLists("tsidfield", "tbilltype", false, getValue("tsidpos"), BigIntProp.class);
                    setValue("tsidfield", "");
                    break;
                case "tstypepos":
                    // 设置typefield字段
                    initComboLists("tstypefield", "tbilltype", false, getValue("tstypepos"), ComboProp.class);
                    setValue("tstypefield", "");
                    break;
            }
        } catch (Exception ex) {
            // Any failure is logged and replaced by a generic business error that carries the
            // request's trace ID, so the log entry can be found.
            logger.error(LOGTIP + ex);
            throw new KDBizException(
                    ResManager.loadResFormat("\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u67e5\u770b\u65e5\u5fd7[%1$s]\u3002", "DuplicateSetEditPlugin_2",
                            "fi-cas-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }

    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        try {
            // 总金额字段包含单据所有金额字段
            initComboLists("stotalfield", "sbilltype", false, "head", AmountProp.class);
            // 源单单据分录包括单据头
            initComboLists("spushentity", "sbilltype", true, "head", EntryProp.class);
            // 下推字段只包括源单指定的分录包括的字段
            initComboLists("spushfield", "sbilltype", false, getValue("spushentity"), AmountProp.class);
            initComboLists("tpusedentity", "tbilltype", true, "head", EntryProp.class);
            // 本次使用字段包含分录所有金额字段
            initComboLists("tpusedfield", "tbilltype", false, getValue("tpusedentity"), AmountProp.class);
            // 本次使用分录ID字段
            initComboLists("tsentryidfield", "tbilltype", false, getValue("tpusedentity"), BigIntProp.class);
            // 设置ID字段位置
            initComboLists("tsidpos", "tbilltype", true, "head", EntryProp.class);
            // 设置可选ID字段列表
            initComboLists("tsidfield", "tbilltype", false, getValue("tsidpos"), BigIntProp.class);
            // 设置TYPE字段位置
            initComboLists("tstypepos", "tbilltype", true, "head", EntryProp.class);
            // 设置可选TYPE字段列表
            initComboLists("tstypefield", "tbilltype", false, getValue("tstypepos"), ComboProp.class);
        } catch (Exception ex) {
            logger.error(LOGTIP + ex);
            throw new KDBizException(
                    ResManager.loadResFormat("\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u67e5\u770b\u65e5\u5fd7[%1$s]\u3002", "DuplicateSetEditPlugin_2",
                            "fi-cas-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * 初始化下拉字段可选枚举
     */
    private <T> void initComboLists(String property, String valueField, boolean getEntity, String entity,
                                    Class<T> t) {
        // Reads the bill type held in valueField, passes the entity flag and entity name through
        // unchanged, and hands the key-to-caption map to setComboItems for filtering.
        setComboItems(property, DuplicateSetPluginCommon.getComboValues(getValue(valueField), getEntity, entity, t));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            switch (operate.getOperateKey().toLowerCase(Locale.getDefault())) {
                case "save":
                    // 检验
                    DuplicateSetInfo setInfo = getSetInfo();
                    if (!isNullValue(setInfo)) {
                        // The version is computed before the bill number, and both are written
                        // into the model so that the save persists them.
                        setValue("verid", getMaxVer());
                        setValue("billno", getBillNo());
                    } else {
                        args.setCancel(true);
                    }
                    break;
                case "refresh":
                    break;
                default:
                    // Any operation other than save and refresh is cancelled on this form.
                    args.setCancel(true);
                    break;
            }
        } catch (Exception ex) {
            logger.error(LOGTIP + ex);
            throw new KDBizException(
                    ResManager.loadResFormat("\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u67e5\u770b\u65e5\u5fd7[%1$s]\u3002", "DuplicateSetEditPlugin_2",
                            "fi-cas-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * An existing bill number is kept. Otherwise one is generated from "BillNo_" plus the current
     * time in the yyyyMMddHHmmss pattern.
     */
    private String getBillNo() {
        // A blank check, so a null bill number and an empty one are both replaced.
        if (StringUtils.isBlank(getValue("billno"))) {
            return StringUtils.join(
                    new String[]{"BillNo_", DateUtils.formatString(new Date(), "yyyyMMddHHmmss")});
        } else {
            return getValue("billno");
        }
    }

    private <T> T getValue(String propertyName) {
        // Unchecked cast to whatever type the caller assigns the result to. A mismatch surfaces as
        // a ClassCastException at the call site, not here.
        return (T) this.getModel().getValue(propertyName);
    }

    private <T> void setValue(String property, T value) {
        this.getModel().setValue(property, value);
    }

    // 清空列表
    private void clearComboItems(String propertyName) {
        // Replaces the dropdown's options with an empty list. The model value itself is left
        // unchanged.
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList<>(1);
        propertyField.setComboItems(propertyItems);
    }

    // 设置下拉字段的可选项
    private void setComboItems(String propertyName, Map<String, String> values) {
        ComboEdit propertyField = (ComboEdit) this.getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList<>(values == null ? 1 : values.size());
        if (values != null && values.size() > 0) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                // A property outside the five special ones accepts every key. Each special
                // property accepts only keys that pass its own predicate, for example a key is
                // kept for "tsentryidfield" only if it contains "sourceentryid" or
                // "sourcebillentryid".
                if (isOtherField(propertyName)
                        || (istentrysEntryidField(propertyName, value.getKey()))
                        || (istentrysIdfield(propertyName, value.getKey()))
                        || (issTypefield(propertyName, value.getKey()))
                        || (issPosfield(propertyName, value.getKey()))) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(value.getValue()));
                    comboItem.setValue(value.getKey());
                    propertyItems.add(comboItem);

                }
            }
        }
        propertyField.setComboItems(propertyItems);
    }

    private boolean isOtherField(String propertyName) {
        // True for every property except tsentryidfield, tsidfield, tstypefield, tsidpos and
        // tstypepos, which have their own filters below.
        return !("tsentryidfield".equalsIgnoreCase(propertyName))
                && !("tsidfield".equalsIgnoreCase(propertyName))
                && !("tstypefield".equalsIgnoreCase(propertyName))
                && !("tsidpos".equalsIgnoreCase(propertyName))
                && !("tstypepos".equalsIgnoreCase(propertyName));
    }

    private boolean istentrysEntryidField(String propertyName, String value) {
        return ("tsentryidfield".equalsIgnoreCase(propertyName))
                && ((value.contains("sourceentryid") || value.contains("sourcebillentryid")));
    }

    private boolean istentrysIdfield(String propertyName, String value) {
        return ("tsidfield".equalsIgnoreCase(propertyName))
                && (value.contains("sourcebillid"));
    }

    private boolean issTypefield(String propertyName, String value) {
        return ("tstypefield".equalsIgnoreCase(propertyName))
                && ((value.contains("sourcebilltype") || value.contains("sourcetype")));
    }

    // 位置
    private boolean issPosfield(String propertyName, String value) {
        // Since && binds tighter than ||, this reads as (tsidpos and key is head or the current
        // used entry) or (tstypepos and key is head). The type position therefore only ever offers
        // the head. With no used entry chosen, equalsIgnoreCase(null) is false, so the ID position
        // also offers only the head.
        return ("tsidpos".equalsIgnoreCase(propertyName))
                && ((value.equalsIgnoreCase("head")) || (value.equalsIgnoreCase(getValue("tPusedEntity"))))
                || ("tstypepos".equalsIgnoreCase(propertyName))
                && (value.equalsIgnoreCase("head"));
    }


    // 设置单属性获取
    private DuplicateSetInfo getSetInfo() {
        // Only the total field and the entry-ID field are turned from null into empty strings; the
        // other values go in as the model holds them. The last two arguments are fixed at false
        // and "".
        return DuplicateSetUtil.buildDuplicateSetInfo(
                getValue("sBillType"),
                getValue("sPushEntity"),
                getValue("sTotalField") == null ? "" : getValue("sTotalField"),
                getValue("sPushField"),
                getValue("tBillType"),
                getValue("tPusedEntity"),
                getValue("tPusedField"),
                getValue("verid"),
                getValue("tsEntryidField") == null ? "" : getValue("tsEntryidField"),
                getValue("tsidpos"),
                getValue("tsidField"),
                getValue("tstypepos"),
                getValue("tstypefield"), false, "");
    }

    // 判断setInfo中的必录字段是否为空
    private boolean isNullValue(DuplicateSetInfo setInfo) {
        // Eight values are required. The total field, the entry-ID field and the two positions are
        // not checked. A true result means the notification has already been shown.
        if (StringUtils.isBlank(setInfo.getsType())
                || StringUtils.isBlank(setInfo.getsPushField())
                || StringUtils.isBlank(setInfo.getsPushEntity())
                || StringUtils.isBlank(setInfo.gettType())
                || StringUtils.isBlank(setInfo.gettPushedEntity())
                || StringUtils.isBlank(setInfo.gettPusedField())
                || StringUtils.isBlank(setInfo.gettsIdField())
                || StringUtils.isBlank(setInfo.gettsTypeField())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\u5fc5\u5f55\u9879\u6ca1\u6709\u5f55\uff0c\u4e0d\u80fd\u4fdd\u5b58\u3002",
                            "DuplicateSetEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    // 设置版本号
    private int getMaxVer() {
        // Loads every existing rule for the same source and target bill types, keeps those whose
        // key equals the current rule's key, and takes their highest version.
        DuplicateSetInfo curSetInfo = getSetInfo();
        // 获取已存在的重复性校验规则
        Set<DuplicateSetInfo> existSetInfos = DuplicateSetUtil.getDuplicateSetInfo(getValue("sBillType"), getValue("tBillType")).values().stream().collect(Collectors.toSet());
        int ver = 0;
        int max = 0;
        for (DuplicateSetInfo existSetInfo : existSetInfos) {
            if (existSetInfo.getKey().equalsIgnoreCase(curSetInfo.getKey())) {
                ver = existSetInfo.getVer();
                max = max > ver ? max : ver;
            }
        }
        // If the form's verid already equals that highest version it is kept, otherwise the next
        // one is used. Example: matching versions 1 and 3 with verid 3 gives 3, while verid 0
        // gives 4.
        max = Integer.parseInt((getValue("verid")).toString()) == max ? max : max + 1;
        // With no matching rule and verid 0, max stays 0 and is raised to 1, so the first version
        // is 1.
        return max == 0 ? ++max : max;
    }

}
