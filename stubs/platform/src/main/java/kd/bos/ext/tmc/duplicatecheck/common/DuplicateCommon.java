// Stand-in for the platform: constants of the duplicate-check extension.
package kd.bos.ext.tmc.duplicatecheck.common;

import kd.bos.db.DBRoute;

public class DuplicateCommon {
    public static final DBRoute DBROUTE_CAS = DBRoute.of("cas");

    private DuplicateCommon() {
    }
}
