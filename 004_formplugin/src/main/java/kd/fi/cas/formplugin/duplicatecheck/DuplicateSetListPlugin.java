/*
 * Controls the list of duplicate-check settings. Before any operation, and when a row is opened
 * through its link, canDo blocks modify and delete if the rule's number already appears in the
 * head or entry table of its target bill type. It loads the rule by primary key for this check.
 * Row data is passed through a wrapping provider that swaps each stored field or entry key for the
 * caption the edit form shows.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class DuplicateSetListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        // Every operation is routed here, but canDo only checks modify and delete. Its business
        // exception stops the operation.
        this.canDo(operate.getOperateKey(), null);
    }

    public void hyperLinkClick(final HyperLinkClickEvent evt) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Opening a row through its link counts as modify, so the same reference check applies to the clicked row.
        canDo("modify", ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the list's data provider with a subclass that rewrites each page after the
        // standard query.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection datas = super.getData(start, limit);
                for (DynamicObject data : datas) {
                    // The raw entry and position keys are read before any column is overwritten,
                    // because the later field lookups need these keys and not the captions written
                    // over them.
                    String sbillType = data.getString("sbilltype");
                    String tbillType = data.getString("tbilltype");
                    String spushentity = data.getString("spushentity");
                    String tpusedentity = data.getString("tpusedentity");
                    String tsidpos = data.getString("tsidpos");
                    String tstypepos = data.getString("tstypepos");
                    // Each column is mapped with the same getComboValues call the edit form uses
                    // for its list. A stored key that is not in the map yields null from get, so
                    // the cell shows empty.
                    data.set("stotalfield", DuplicateSetPluginCommon.getComboValues(sbillType, false, "head",
                            AmountProp.class).get(data.getString("stotalfield")));
                    data.set("spushentity", DuplicateSetPluginCommon.getComboValues(sbillType, true, "head",
                            EntryProp.class).get(data.getString("spushentity")));
                    data.set("spushfield", DuplicateSetPluginCommon.getComboValues(sbillType, false, spushentity,
                            AmountProp.class).get(data.getString("spushfield")));
                    data.set("tpusedentity", DuplicateSetPluginCommon.getComboValues(tbillType, true, "head",
                            EntryProp.class).get(data.getString("tpusedentity")));
                    data.set("tpusedfield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tpusedentity,
                            AmountProp.class).get(data.getString("tpusedfield")));
                    data.set("tsentryidfield", DuplicateSetPluginCommon.getComboValues(tbillType, false,
                            tpusedentity, BigIntProp.class).get(data.getString("tsentryidfield")));
                    data.set("tsidpos", DuplicateSetPluginCommon.getComboValues(tbillType, true, "head",
                            EntryProp.class).get(data.getString("tsidpos")));
                    data.set("tsidfield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tsidpos,
                            BigIntProp.class).get(data.getString("tsidfield")));
                    data.set("tstypepos", DuplicateSetPluginCommon.getComboValues(tbillType, true, "head",
                            EntryProp.class).get(data.getString("tstypepos")));
                    data.set("tstypefield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tstypepos,
                            ComboProp.class).get(data.getString("tstypefield")));
                }
                return datas;
            }
        });
    }

    /**
     * True when at least one row in the given table of the rule's target bill type carries this
     * rule's number. A null rule gives false.
     */
    private boolean isUsed(DuplicateSetInfo curSetinfo, String tableName) {
        // A null rule gives false. The rule number is bound as a parameter, while the table name
        // is formatted into the SQL. The query runs on the database route of the target bill type.
        if (curSetinfo != null) {
            String targetBillType = curSetinfo.gettType();
            String sql = String.format("select fduplicatesetnumber from %1$s WHERE fduplicatesetnumber = ?",
                    tableName);
            try (DataSet ds = DB.queryDataSet("BuildBillInfoUtil", TableUtil.getDBRoute(targetBillType), sql,
                    new Object[]{curSetinfo.getNumber()})) {
                if (ds.hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }

    private DuplicateSetInfo getSetInfo(Long setinfoid) {
        // Loads one setting row by primary key from t_cas_duplicateset on the cash route and
        // rebuilds the rule from its columns.
        String sql = String.format("select fid,fsbilltype,fspushentity,fstotalfield,fspushfield,ftbilltype,ftpusedentity,ftpusedfield,fverid,ftsentryidfield,ftsidpos,ftsidfield,ftstypepos,ftstypefield from t_cas_duplicateset "
                + "where fid = %1$s ", setinfoid);
        try (DataSet ds = DB.queryDataSet("BuildBillInfoUtil", DuplicateCommon.DBROUTE_CAS, sql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                return DuplicateSetUtil.buildDuplicateSetInfo(row.getString("FSBILLTYPE"), row.getString("FSPUSHENTITY"), row.getString("FSTOTALFIELD"),
                        row.getString("FSPUSHFIELD"), row.getString("FTBILLTYPE"), row.getString("FTPUSEDENTITY"), row.getString("FTPUSEDFIELD"), row.getInteger("FVERID"),
                        row.getString("FTSENTRYIDFIELD"), row.getString("FTSIDPOS"), row.getString("FTSIDFIELD"),
                        row.getString("FTSTYPEPOS"), row.getString("FTSTYPEFIELD"), false, "");
            }
        }
        // When no row matches, a new, unfilled DuplicateSetInfo is returned instead of null, so
        // isUsed still runs its queries for it.
        return new DuplicateSetInfo();
    }

    // 判断当前行是否为非修改行 (rowPk: the clicked row; null: the selected row)
    private void canDo(String operate, Object rowPk) {
        switch (operate.toLowerCase(Locale.getDefault())) {
            case "modify":
            case "delete":
                // 如果当前是被使用的数据，不能更新（包含 删除，更新）
                DuplicateSetInfo curSetinfo = getSetInfo(rowPk != null ? (Long) rowPk : getSelectRow());
                // 检查主单及分录是否被引用
                if (isUsed(curSetinfo, TableUtil.getTable(curSetinfo.gettType(), TableTypeEnum.HEAD))
                        || isUsed(curSetinfo, TableUtil.getTable(curSetinfo.gettType(), TableTypeEnum.ENTRY))) {
                    throw new KDBizException(
                            ResManager.loadKDString("\u5f53\u524d\u8bb0\u5f55\u5df2\u7ecf\u88ab\u4e0b\u63a8\u8fc7\uff0c\u4e0d\u80fd\u4fee\u6539\u6216\u8005\u5220\u9664\u3002",
                                    "DuplicateSetListPlugin_2", "fi-cas-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    // 获取 选中
    private <T> T getSelectRow() {
        final BillList list = (BillList) this.getView().getControl("billlistap");
        final ListSelectedRowCollection lstCollection = list.getSelectedRows();
        // Zero or several selected rows are rejected, so callers always get a single key.
        if (lstCollection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5904\u7406\u7684\u6570\u636e\u3002", "DuplicateSetListPlugin_1",
                    "fi-cas-formplugin", new Object[0]));
        }
        if (lstCollection.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("\u6bcf\u6b21\u53ea\u80fd\u5904\u7406\u4e00\u6761\u6570\u636e\u3002", "DuplicateSetListPlugin_3",
                    "fi-cas-formplugin", new Object[0]));
        }
        // Unchecked cast of the primary key to the caller's type, which canDo treats as Long.
        return (T) lstCollection.get(0).getPrimaryKeyValue();
    }
}
