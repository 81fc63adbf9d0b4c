// Stand-in for the platform: a distributed-transaction session; records the work registered for business ids.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A session begins, names its business ids and registers the work of another service. The
 * stand-in runs no distributed transaction: the registered work is recorded (and printed), and
 * the business ids of a session stay locked from its begin until work is registered for it.
 */
public class ECGlobalSession {
    private static final List<String> REGISTERED = new ArrayList<>();
    private static final List<String> LOCKED = new ArrayList<>();
    private static String txName;
    private static String businessType;
    private static List<String> businessInfo = new ArrayList<>();

    private ECGlobalSession() {
    }

    public static synchronized void begin(String name, Object route, boolean async) {
        txName = name;
        businessType = null;
        businessInfo = new ArrayList<>();
    }

    public static synchronized void setBusinessType(String type) {
        businessType = type;
    }

    public static synchronized void setBusinessInfo(List<String> ids) {
        businessInfo = new ArrayList<>(ids);
        LOCKED.addAll(businessInfo);
    }

    public static synchronized void register(String cloudId, String appId, String serviceName, Object param, String entity, String info) {
        String work = txName + "/" + businessType + ": " + cloudId + "." + appId + "." + serviceName + " " + entity + " " + businessInfo;
        REGISTERED.add(work);
        System.out.println("registered work: " + work + " " + Arrays.asList(param));
        LOCKED.removeAll(businessInfo);
    }

    public static synchronized List<String> lockedIds() {
        return new ArrayList<>(LOCKED);
    }
}
