// Stand-in for the platform: application metadata by number (the ids are the numbers, which the system parameters are kept under).
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
