// Stand-in for the platform: a plug-in told when the user has signed.
package kd.bos.form;

public interface SignCallbackLisenter {
    void signCallback(SignCallbackEvent event);
}
