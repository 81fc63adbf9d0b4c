package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * Application caches of the treasury applications, one region per application, business and
 * purpose.
 */
public class TmcAppCache {

    private TmcAppCache() {
    }

    /** The cache of the app's region for the business and purpose, such as ("cas", "writeback", "del"). */
    public static IAppCache get(String appId, String business, String purpose) {
        return AppCache.get(appId + "_" + business + "_" + purpose);
    }
}
