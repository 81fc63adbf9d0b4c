// Stand-in for the platform: localized texts; with no resource pack here, the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text.replaceAll("%(\\d+)(?!\\$)", "%$1\\$s"), args);
    }
}
