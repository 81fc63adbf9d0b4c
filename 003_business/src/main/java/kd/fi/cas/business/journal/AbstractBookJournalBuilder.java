package kd.fi.cas.business.journal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Turns a bill into the journal lines it books; one subclass per bill type. The journal service
 * adapter asks it for the lines of one bill, or of many at once.
 */
public abstract class AbstractBookJournalBuilder {

    /** The lines of one bill. */
    public abstract List<JournalInfo> getJournalInfoList(DynamicObject bill);

    /** The lines of all the bills together. */
    public abstract List<JournalInfo> getJournalInfoList(DynamicObjectCollection bills);

    /** The lines of each bill by bill id; a bill that can't be built gets its exception in errorResult. */
    public abstract Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection bills, Map<Long, Exception> errorResult);
}
