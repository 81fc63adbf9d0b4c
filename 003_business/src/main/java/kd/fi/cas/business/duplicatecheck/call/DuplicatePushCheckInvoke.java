/*
 * Entry point for the duplicate-push check on a batch of bills. The bill type is taken from the
 * first object and used to pick a builder through BuildBillInfoFactory. The builder turns the
 * objects into BillDataInfo records for the given operation, and DuplicatePushCheckService checks
 * them. Business exceptions pass through unchanged; any other failure is logged and replaced by a
 * generic message that carries the request trace id.
 */
package kd.fi.cas.business.duplicatecheck.call;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.IBuildBillInfo;
import kd.bos.ext.tmc.duplicatecheck.check.DuplicatePushCheckService;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.duplicatecheck.buildbillinfo.BuildBillInfoFactory;

public class DuplicatePushCheckInvoke {
    private static  final Log log = LogFactory.getLog(DuplicatePushCheckInvoke.class);

    public static void duplicateCheckInvoke(OperateEnum operateType, DynamicObject[] infos) {
        log.info(StringUtils.join(new Serializable[] {"duplicatePushCheck:", RequestContext.get().getTraceId(),".begin duplicateCheckInvoke.size: ", infos == null ? 0 : infos.length}));
        // Null or empty input, or a missing operation, makes the call a no-op, so callers may pass
        // empty selections freely.
        if (infos == null || infos.length == 0 || operateType == null) {
            log.info("{}duplicateCheckInvoke_return;", "duplicatePushCheck:");
            return;
        }
        try {
            log.info(StringUtils.join(new Serializable[] {"duplicatePushCheck:", "OperationKey:", operateType }));
            // Only the first object's entity type is read, so every object in the array is treated
            // as that type.
            String targetBillType = infos[0].getDataEntityType().getName();
            IBuildBillInfo creator = BuildBillInfoFactory.createBuildBillInfoer(targetBillType);
            Collection<BillDataInfo> billInfos = creator.doBuildBillInfo(infos, targetBillType,operateType);
            DuplicatePushCheckService.getInstance().duplicatePushCheck(targetBillType, billInfos,operateType);
            log.info("duplicatePushCheck:.end duplicateCheckInvoke.");
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("duplicatePushCheck:" + ex);
            // The trace id in the message lets the user's report be matched with the error logged
            // just above.
            throw new KDBizException(String.format(ResManager.loadKDString("资金防重检查发生异常，请联系管理员查看日志[traceId:%1$s]。", "DuplicatePushCheckInvoke_1", "fi-cas-business"), RequestContext.get().getTraceId()));
        }
    }
}
