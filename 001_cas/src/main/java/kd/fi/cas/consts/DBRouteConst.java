package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * Database routes the plug-ins address: tmc for the treasury tables shared with the draft
 * application, cas for cash management's own tables.
 */
public class DBRouteConst {

    private DBRouteConst() {
    }

    public static final DBRoute TMC = DBRoute.of("tmc");
    public static final DBRoute cas = DBRoute.of("cas");
}
