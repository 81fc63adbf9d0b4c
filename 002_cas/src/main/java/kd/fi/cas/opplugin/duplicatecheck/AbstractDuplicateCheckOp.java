/*
 * Lets a subclass push a bill's data to the duplicate-check service when its operation runs.
 * Before the data is loaded, it adds the field keys named by each duplicate setting whose type
 * matches this bill's entity, so those fields are present on the loaded entities. When the
 * operation transaction begins, it stops if the form is listed in the cas_extend_config record
 * numbered fi.cas.model.nocheckform. Otherwise it hands every data entity to
 * DuplicatePushCheckInvoke, with the operate type that a subclass maps from the operation key.
 */
package kd.fi.cas.opplugin.duplicatecheck;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.duplicatecheck.call.DuplicatePushCheckInvoke;
import kd.fi.cas.util.StringUtils;

/**
 * 重复数据推送校验 抽象类
 */
public abstract class AbstractDuplicateCheckOp extends AbstractOperationServicePlugIn {

    protected static final Log log = LogFactory.getLog(AbstractDuplicateCheckOp.class);

    /**
     * 添加必要字段避免拼接sql
     * 动态域处理
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // billEntityType is inherited from the plugin base, and its name chooses which duplicate
        // settings add fields here.
        addPropertys(billEntityType.getName(), fieldKeys);
    }

    /**
     * 操作事务开始时将数据推送到查重服务
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();

        // 判断是否配置不需要处理的单据form
        if (isNotNeedDo(infos[0].getDataEntityType().getName())) {
            return;
        }

        log.info("{}beginOperationTransaction:{}", "duplicatePushCheck:", e.getOperationKey());

        // 数据推送到服务器，操作类型由各业务插件自定
        DuplicatePushCheckInvoke.duplicateCheckInvoke(getOperateType(e.getOperationKey()), infos);
    }

    /**
     * 各业务插件自定处理
     * @param operateKey 操作标识
     * @return OperateEnum
     */
    protected OperateEnum getOperateType(String operateKey) {
        // Subclasses override this to turn an operation key into the OperateEnum that is sent with
        // the pushed data.
        return null;
    }

    /**
     * 动态域自动添加
     *
     * @param billType
     * @param fieldKeys
     */
    private void addPropertys(String billType, List<String> fieldKeys) {
        // 查询所有entityType维度存在的复写设置
        Set<DuplicateSetInfo> existSetInfos = DuplicateSetUtil.getDuplicateSetInfo("", billType).values().stream().collect(Collectors.toSet());

        // Settings whose type differs from billType, ignoring case, add nothing; several matching
        // settings can add the same keys more than once.
        for (DuplicateSetInfo existSetInfo:existSetInfos) {
            if (billType.equalsIgnoreCase(existSetInfo.gettType())) {
                fieldKeys.add(existSetInfo.gettPusedField());
                fieldKeys.add(existSetInfo.gettsEntryidField());
                fieldKeys.add(existSetInfo.gettsIdField());
                fieldKeys.add(existSetInfo.gettsTypeField());
            }
        }
    }
    private boolean isNotNeedDo(String formId) {
        // The form list is one comma-separated value read through the cache. For example, a value
        // of "a,b" becomes the set {a, b}, and true comes back only when formId equals one of
        // those pieces exactly.
        QFilter f_num = new QFilter("number","=","fi.cas.model.nocheckform");
        DynamicObject noCheckFormConfig = BusinessDataServiceHelper
                .loadSingleFromCache("cas_extend_config","configvalue",new QFilter[] {f_num});
        // 判断是否是空
        if(noCheckFormConfig != null) {
            // 单据们
            String formIds = noCheckFormConfig.getString("configvalue").trim().toLowerCase(Locale.getDefault());
            if(!StringUtils.isEmpty(formIds)) {
                Set<String> formSets = new HashSet(Arrays.asList(formIds.split(",")));
                return formSets.contains(formId);
            }
        }
        // When there is no config record or its value is empty, every form is pushed.
        return false;
    }
}
