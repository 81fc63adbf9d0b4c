/*
 * Gives this skill no statistic rows: handle returns a new, empty, modifiable list on every call.
 */
package kd.fi.cas.mservice.digit.handler.suborders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.cas.mservice.digit.IDigitEmployeeSkillHandler;

/**
 * 智能分单：本包尚无统计处理器，没有数据行
 */
public class AccumulateDealSubOrdersHandler implements IDigitEmployeeSkillHandler {

    @Override
    public List<Map<String, String>> handle() {
        return new ArrayList<>();
    }
}
