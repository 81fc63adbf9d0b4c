package kd.fi.cas.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the system parameters of cash management and of the bill-management (cdm) application
 * for an org.
 * <p>
 * The journal booking mode of an org is the cash-management combo parameter {@code journalmode}:
 * "bill" (journals are booked from the bills), "vouchermix" (from bills and vouchers), "manual"
 * (entered by hand) or "trademix" (from bank transaction details and by hand).
 */
public class SystemParameterHelper {

    private static final String CAS_APP = "cas";
    private static final String CDM_APP = "cdm";
    private static final String TMC_APP = "tmc";
    private static final String VIEW_TYPE = "08";

    private static final String JOURNAL_MODE = "journalmode";

    private SystemParameterHelper() {
    }

    /**
     * A boolean parameter of the bill-management application for the org; false when it is not set.
     */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        return toBoolean(SystemParamServiceHelper.getAppParameter(CDM_APP, VIEW_TYPE, orgId, key));
    }

    /**
     * A boolean parameter of cash management for the org; false when it is not set.
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        return toBoolean(getParameter(orgId, key));
    }

    /**
     * An integer parameter (a combo whose options are numbers) of cash management for the org;
     * 0 when it is not set.
     */
    public static int getParameterInteger(long orgId, String key) {
        Object value = getParameter(orgId, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /**
     * The options chosen in a multi-select combo parameter of cash management for the org. The
     * value is kept as the option values joined by commas (",1,3," or "1,3"); empty when none.
     */
    public static Set<String> getParameterComboxs(long orgId, String key) {
        Object value = getParameter(orgId, key);
        Set<String> options = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                options.add(String.valueOf(o));
            }
        } else if (value != null) {
            for (String part : value.toString().split(",")) {
                if (!part.trim().isEmpty()) {
                    options.add(part.trim());
                }
            }
        }
        return options;
    }

    /**
     * One cash-management parameter for each org, keyed by the org id as text; an org without a
     * value maps to null.
     */
    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String key) {
        return getSystemParamsByOrgIds(CAS_APP, orgIds, key);
    }

    /**
     * One parameter of the given application for each org, keyed by the org id as text.
     */
    public static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String key) {
        Map<String, Object> params = new HashMap<>(orgIds.size());
        for (Object orgId : orgIds) {
            long id = Long.parseLong(String.valueOf(orgId));
            params.put(String.valueOf(id), SystemParamServiceHelper.getAppParameter(appId, VIEW_TYPE, id, key));
        }
        return params;
    }

    /**
     * All cash-management parameters of each org, keyed by the org id as text, then by parameter.
     */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> params = new HashMap<>(orgIds.size());
        for (Object orgId : orgIds) {
            long id = Long.parseLong(String.valueOf(orgId));
            params.put(String.valueOf(id), SystemParamServiceHelper.getAppParameters(CAS_APP, VIEW_TYPE, id));
        }
        return params;
    }

    /**
     * Whether bills of the org must be committed to the bank-enterprise link (treasury parameter
     * tm018), which makes the account's authorization and status count.
     */
    public static boolean isBizBillCommitBe(long orgId) {
        return toBoolean(SystemParamServiceHelper.getAppParameter(TMC_APP, VIEW_TYPE, orgId, "tm018"));
    }

    /** Journals of the org are booked from the bills. */
    public static boolean isBillBookJournal(long orgId) {
        return "bill".equals(getJournalMode(orgId));
    }

    /** Journals of the org are booked from bills and vouchers together. */
    public static boolean isVoucherMixBookJournal(long orgId) {
        return "vouchermix".equals(getJournalMode(orgId));
    }

    /** Journals of the org are entered by hand. */
    public static boolean isManualJournal(long orgId) {
        return "manual".equals(getJournalMode(orgId));
    }

    /** Journals of the org come from bank transaction details together with manual entries. */
    public static boolean isTradeMixHandJournal(long orgId) {
        return "trademix".equals(getJournalMode(orgId));
    }

    private static String getJournalMode(long orgId) {
        Object mode = getParameter(orgId, JOURNAL_MODE);
        return mode == null ? "" : mode.toString();
    }

    private static Object getParameter(long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(CAS_APP, VIEW_TYPE, orgId, key);
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
