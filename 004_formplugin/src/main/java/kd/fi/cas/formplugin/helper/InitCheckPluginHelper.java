/*
 * Checks one org's init status; when the check fails, it shows a tip naming the org and returns
 * false.
 */
package kd.fi.cas.formplugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 表单插件中的出纳初始化检查。
 */
public class InitCheckPluginHelper {

    private InitCheckPluginHelper() {
    }

    /**
     * 组织是否已完成出纳初始化；未完成（或没有组织）时在界面提示并返回 false。
     */
    public static boolean checkInitForPlugin(IFormView view, DynamicObject org) {
        // A null org passes a null id to the status check instead of failing here.
        Long orgId = org == null ? null : Long.valueOf(org.getLong("id"));
        if (SystemStatusCtrolHelper.isInitEnable(orgId)) {
            return true;
        }
        view.showTipNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
        return false;
    }
}
