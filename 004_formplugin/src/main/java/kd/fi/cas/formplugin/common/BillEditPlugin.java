/*
 * Thin wrappers over getModel() that let subclasses read and write bill fields by key; the
 * setValue overload with row names the entry row explicitly.
 */
package kd.fi.cas.formplugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资金单据编辑插件基类：按字段名读写当前单据数据模型的简便方法。
 */
public abstract class BillEditPlugin extends AbstractBillPlugIn {

    /**
     * 取基础资料字段的值；字段为空时返回 null。
     */
    protected DynamicObject getDynamicObject(String key) {
        // Casts whatever the model holds, so a field whose value is not a DynamicObject fails with
        // ClassCastException.
        return (DynamicObject) this.getModel().getValue(key);
    }

    protected Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    /**
     * 给字段赋值（分录字段赋给分录当前行），由数据模型触发值更新事件。
     */
    protected void setValue(String key, Object value) {
        this.getModel().setValue(key, value);
    }

    /**
     * 给分录第 row 行的字段赋值。
     */
    protected void setValue(String key, Object value, int row) {
        this.getModel().setValue(key, value, row);
    }
}
