/*
 * Checks receipts settled by draft or check on save and submit. The selected drafts must all be
 * found in cdm_payandrecdraft_f7, and their available amounts must add up to the receipt amount.
 * Receipts with another settle type, a cdm_drafttradebill source, or the in-pool endorsement
 * description are skipped.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 收款单保存/提交的票据校验：票据（支票）结算的收款单，所选票据都要在收付款票据中，
 * 其可用金额之和要等于收款金额，因为保存时按可用金额锁定票据。
 */
public class RecDraftSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The description is compared with this text as loaded for the current language.
        String alloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject recBill = data.getDataEntity();
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            boolean draftSettled = BaseDataHelper.isSettleTypeDraft(settleType) || BaseDataHelper.isSettleTypeCheck(settleType);
            // The same bills the draft lock leaves alone are left alone here.
            if (!draftSettled || "cdm_drafttradebill".equals(recBill.getString("sourcebilltype"))
                    || alloc.equals(recBill.getString("txt_description"))) {
                continue;
            }
            Set<Long> draftIds = new HashSet<>();
            // Rows with no draft picked are skipped. The set keeps a draft picked twice only once.
            for (DynamicObject row : recBill.getDynamicObjectCollection("draftbill")) {
                if (row.getDynamicObject("fbasedataid") != null) {
                    draftIds.add(row.getDynamicObject("fbasedataid").getLong("id"));
                }
            }
            if (draftIds.isEmpty()) {
                // A draft-settled receipt with no draft picked passes this check.
                continue;
            }
            BigDecimal available = BigDecimal.ZERO;
            int found = 0;
            for (DynamicObject draft : QueryServiceHelper.query("cdm_payandrecdraft_f7", "id,availableamount",
                    new QFilter[]{new QFilter("id", "in", draftIds)})) {
                available = available.add(draft.getBigDecimal("availableamount"));
                found++;
            }
            // One missing id is enough to fail. Found rows are counted against the distinct ids.
            if (found != draftIds.size()) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s：所选票据不存在或不可用于收款，请重新选择票据。", "RecDraftSaveValidator_0", "fi-cas-opplugin"),
                        recBill.getString("billno")));
            } else if (available.compareTo(recBill.getBigDecimal("actrecamt")) != 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s：收款金额%2$s与所选票据可用金额之和%3$s不一致。", "RecDraftSaveValidator_1", "fi-cas-opplugin"),
                        recBill.getString("billno"), recBill.getBigDecimal("actrecamt").toPlainString(), available.toPlainString()));
            }
        }
    }
}
