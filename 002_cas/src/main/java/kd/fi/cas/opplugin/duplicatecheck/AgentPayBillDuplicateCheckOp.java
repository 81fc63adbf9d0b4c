/*
 * Maps the agent pay bill's operation keys to the operation types used by the inherited duplicate
 * check: save and submit both map to SAVE, and delete maps to DELETE.
 */
package kd.fi.cas.opplugin.duplicatecheck;

import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;

/**
 * 代发单重复数据推送校验：保存、提交时按防重设置推送检查（失败重付的代发单不得超过原代发单），
 * 删除时释放已推送的金额。
 */
public class AgentPayBillDuplicateCheckOp extends AbstractDuplicateCheckOp {

    @Override
    protected OperateEnum getOperateType(String operateKey) {
        switch (operateKey) {
            case "save":
            case "submit":
                return OperateEnum.SAVE;
            case "delete":
                return OperateEnum.DELETE;
            default:
                // Any other key gives null. A null key would make the switch throw
                // NullPointerException.
                return null;
        }
    }
}
