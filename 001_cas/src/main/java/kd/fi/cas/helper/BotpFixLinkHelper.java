package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Mends the links of a bill pushed from a source bill at header level: its entry rows point to
 * the source entry, and the bill is linked to the source bill.
 */
public class BotpFixLinkHelper {

    /**
     * @param bill the target bill
     * @param entryKey its entry
     * @param srcTypeField the header field holding the source entity
     * @param sourceBillId the source bill's id
     * @param sourceEntry the source entry row's id
     * @param entrySrcEntryField the row field holding the source entry row's id
     */
    public void fixRowLink(DynamicObject bill, String entryKey, String srcTypeField, String sourceBillId, String sourceEntry, String entrySrcEntryField) {
        String srcEntity = bill.getString(srcTypeField);
        if (CasHelper.isEmpty(srcEntity) || CasHelper.isEmpty(sourceBillId)) {
            return;
        }
        if (CasHelper.isNotEmpty(sourceEntry)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (CasHelper.isEmpty(row.get(entrySrcEntryField))) {
                    row.set(entrySrcEntryField, Long.valueOf(sourceEntry));
                }
            }
        }
        if (CasHelper.isNotEmpty(bill.getPkValue())) {
            CasBotpHelper.saveRelation(srcEntity, Long.valueOf(sourceBillId), bill.getDataEntityType().getName(), bill.getLong("id"));
        }
    }
}
