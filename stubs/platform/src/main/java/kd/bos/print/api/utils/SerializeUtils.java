// Stand-in for the platform: JSON text of objects and back.
package kd.bos.print.api.utils;

import com.alibaba.fastjson.JSON;

public class SerializeUtils {
    private SerializeUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
