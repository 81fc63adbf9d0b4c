package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.cas.util.StringUtils;

/**
 * Bill numbers from the entity's coding rule.
 */
public class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /**
     * The next number of the entity's coding rule for the bill and org; the default number when
     * the rule gives none.
     */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String defaultNumber) {
        String number = CodeRuleServiceHelper.getNumber(entity, bill, orgId);
        return StringUtils.isEmpty(number) ? defaultNumber : number;
    }
}
