package kd.fi.cas.formplugin.journal.manual;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工日记账保存扩展：挂在手工录入日记账表单上的扩展插件实现此接口，可在每条日记账保存前补充字段。
 */
public interface ManualJournalExtend {

    /**
     * @param saveInfo         即将保存的日记账
     * @param headerDataEntity 手工录入表单的单据数据
     * @param rowIndex         生成该日记账的分录行号
     */
    void extendSaveInfo(DynamicObject saveInfo, DynamicObject headerDataEntity, int rowIndex);
}
