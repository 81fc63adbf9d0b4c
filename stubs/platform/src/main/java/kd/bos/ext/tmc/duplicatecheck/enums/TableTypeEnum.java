// Stand-in for the platform: the kind of table of a bill that the duplicate check names.
package kd.bos.ext.tmc.duplicatecheck.enums;

public enum TableTypeEnum {
    HEAD,
    ENTRY
}
