// Stand-in for the platform: a call back from the user's client.
package kd.bos.form;

public class ClientCallback {
    public enum SignClientType {
        Primary, Secondry
    }
}
