package kd.fi.cas.consts;

/**
 * Database routes the plug-ins address: tmc for the treasury tables shared with the draft
 * application, cas for cash management's own tables.
 */
public class DBRouteConst {

    private DBRouteConst() {
    }

    public static final String TMC = "tmc";
    public static final String cas = "cas";
}
