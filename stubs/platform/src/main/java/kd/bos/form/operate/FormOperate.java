// Stand-in for the platform: the operation a form's invokeOperation runs.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate implements IEntityOperate {
    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }

    /** Whether the list skips reloading its rows after this operation; the view records the choice. */
    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("refresh after " + getOperateKey() + (cancelRefresh ? " cancelled" : " kept"));
        }
    }
}
