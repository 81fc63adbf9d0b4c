package kd.fi.cas.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one operation run (its option variables and what the plug-ins add), read by
 * key.
 */
public class ParamMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params = new HashMap<>();

    public Map<String, Object> getParams() {
        return params;
    }

    public Object get(String key) {
        return params.get(key);
    }
}
