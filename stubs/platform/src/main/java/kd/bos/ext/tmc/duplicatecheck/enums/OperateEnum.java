// Stand-in for the platform: the operation a duplicate push check serves (a save checks and records, a delete releases).
package kd.bos.ext.tmc.duplicatecheck.enums;

public enum OperateEnum {
    SAVE,
    DELETE
}
