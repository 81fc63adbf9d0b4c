// Stand-in for the platform: the operation a form's invokeOperation runs.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate implements IEntityOperate {
    private boolean cancelRefresh;

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }
}
