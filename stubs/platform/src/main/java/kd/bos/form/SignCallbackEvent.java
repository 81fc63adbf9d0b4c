// Stand-in for the platform: the user's signature came back.
package kd.bos.form;

public class SignCallbackEvent {
    private final IFormView view;
    private final String callbackId;
    private final ClientMethodResult result;
    private final String clearText;

    public SignCallbackEvent(IFormView view, String callbackId, ClientMethodResult result, String clearText) {
        this.view = view;
        this.callbackId = callbackId;
        this.result = result;
        this.clearText = clearText;
    }

    public IFormView getView() {
        return view;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}
