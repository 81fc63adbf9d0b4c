package kd.fi.cas.mservice.digit;

import java.util.List;
import java.util.Map;

/**
 * 数字员工技能处理器：一个技能一个共享实例，不保存状态
 */
public interface IDigitEmployeeSkillHandler {

    /**
     * Runs the skill's statistics and returns their rows together.
     */
    List<Map<String, String>> handle();
}
