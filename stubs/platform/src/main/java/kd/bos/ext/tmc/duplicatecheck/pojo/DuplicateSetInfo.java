// Stand-in for the platform: one duplicate-check rule (source bill and amount, target bill and used amount, link fields, version).
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.util.Objects;

public class DuplicateSetInfo {
    private String sType;
    private String sPushEntity;
    private String sTotalField;
    private String sPushField;
    private String tType;
    private String tPushedEntity;
    private String tPusedField;
    private int ver;
    private String tsEntryidField;
    private String tsIdPos;
    private String tsIdField;
    private String tsTypePos;
    private String tsTypeField;
    private boolean deleted;
    private String number;

    public DuplicateSetInfo() {
    }

    public DuplicateSetInfo(String sType, String sPushEntity, String sTotalField, String sPushField, String tType,
                            String tPushedEntity, String tPusedField, int ver, String tsEntryidField, String tsIdPos,
                            String tsIdField, String tsTypePos, String tsTypeField, boolean deleted, String number) {
        this.sType = sType;
        this.sPushEntity = sPushEntity;
        this.sTotalField = sTotalField;
        this.sPushField = sPushField;
        this.tType = tType;
        this.tPushedEntity = tPushedEntity;
        this.tPusedField = tPusedField;
        this.ver = ver;
        this.tsEntryidField = tsEntryidField;
        this.tsIdPos = tsIdPos;
        this.tsIdField = tsIdField;
        this.tsTypePos = tsTypePos;
        this.tsTypeField = tsTypeField;
        this.deleted = deleted;
        this.number = number;
    }

    public String getsType() {
        return sType;
    }

    public String getsPushEntity() {
        return sPushEntity;
    }

    public String getsTotalField() {
        return sTotalField;
    }

    public String getsPushField() {
        return sPushField;
    }

    public String gettType() {
        return tType;
    }

    public String gettPushedEntity() {
        return tPushedEntity;
    }

    public String gettPusedField() {
        return tPusedField;
    }

    public int getVer() {
        return ver;
    }

    public String gettsEntryidField() {
        return tsEntryidField;
    }

    public String gettsIdPos() {
        return tsIdPos;
    }

    public String gettsIdField() {
        return tsIdField;
    }

    public String gettsTypeField() {
        return tsTypeField;
    }

    /** The rule's identity apart from its version: source bill, entry and field to target bill, entry and field. */
    public String getKey() {
        return String.join("|", String.valueOf(sType), String.valueOf(sPushEntity), String.valueOf(sPushField),
                String.valueOf(tType), String.valueOf(tPushedEntity), String.valueOf(tPusedField)).toLowerCase();
    }

    /** The number a target bill records when this rule checked it: given, or the key with the version. */
    public String getNumber() {
        return number == null || number.trim().isEmpty() ? getKey() + "#" + ver : number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DuplicateSetInfo && getNumber().equals(((DuplicateSetInfo) o).getNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getNumber());
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
