// Stand-in for the platform: asks the user to sign before an operation goes on; the view records the request.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.mvc.form.FormView;

public class SignOperateCallback {
    private final IFormView view;
    private final SignCallbackLisenter listener;
    private final OperateOption option;
    private final String callbackId;

    public SignOperateCallback(IFormView view, SignCallbackLisenter listener, OperateOption option,
                               ClientCallback.SignClientType type, String callbackId) {
        this.view = view;
        this.listener = listener;
        this.option = option;
        this.callbackId = callbackId;
    }

    /** Asks the client to sign; the result says whether the request went out. */
    public OperationResult sign(OperationResult result) {
        if (view instanceof FormView) {
            ((FormView) view).askSign(callbackId, listener, option);
        }
        return new OperationResult();
    }
}
