// Stand-in for the platform: builds the pushed amounts of target bills for the duplicate check.
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

public interface IBuildBillInfo {
    Collection<BillDataInfo> doBuildBillInfo(DynamicObject[] bills, String targetBillType, OperateEnum operateType);
}
