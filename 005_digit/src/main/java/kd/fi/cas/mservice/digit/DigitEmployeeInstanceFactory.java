/*
 * Maps three fixed skill codes to handler instances that are created once when the class loads, so
 * every lookup for a code returns the same shared handler.
 */
package kd.fi.cas.mservice.digit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.cas.mservice.digit.handler.matchorders.AccumulateDealMatchOrdersHandler;
import kd.fi.cas.mservice.digit.handler.payrecv.AccumulateDealRecPayEntryHandler;
import kd.fi.cas.mservice.digit.handler.suborders.AccumulateDealSubOrdersHandler;

/**
 * 根据技能编码创建技能处理器，单例
 */
public class DigitEmployeeInstanceFactory {
    private static final Map<String, IDigitEmployeeSkillHandler> SKILL_HANDLER_MAP;

    static {
        Map<String, IDigitEmployeeSkillHandler> skillHandlerMap = new HashMap<>(16);
        skillHandlerMap.put("znsf", new AccumulateDealRecPayEntryHandler());
        skillHandlerMap.put("znfd", new AccumulateDealSubOrdersHandler());
        skillHandlerMap.put("pdjqr", new AccumulateDealMatchOrdersHandler());

        // The map is wrapped read-only and never changed after class initialisation, so
        // getInstance returns null for any code other than the three registered here.
        SKILL_HANDLER_MAP = Collections.unmodifiableMap(skillHandlerMap);
    }

    public static IDigitEmployeeSkillHandler getInstance(String skillNumber) {
        return SKILL_HANDLER_MAP.get(skillNumber);
    }
}
