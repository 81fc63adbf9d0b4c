/*
 * Finds the enabled write-back service configuration that matches a task's target entity, its
 * source entity and sometimes its operation, then calls that service through
 * DispatchServiceHelper. Both entry points first run a cleanup at most once per cached day. The
 * cleanup deletes successful task records whose last execution time falls on or before a cutoff
 * derived from the current date and 180. The configured service string is split into cloud, app,
 * service and an optional method. Invocation arguments come from overridable hooks, which return
 * null here.
 */
package kd.fi.cas.business.writeback;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

public class WriteBackConfigInvoker implements WriteBackTaskConsumer{

	private static final Log logger = LogFactory.getLog(WriteBackConfigInvoker.class);
	private static final String LOCK_DELDATE = "CAS_DELWRITEBACK_DLOCK_";
	/**
	 * Stores the date of the last completed cleanup under KEY_DELDATE, so later calls on the same
	 * day skip the delete.
	 */
	private IAppCache iAppCache = TmcAppCache.get("cas", "writeback","del");
	private static final String KEY_DELDATE = "WriteBackConfigInvoker:deldate";

	@Override
	public <T> T consumeTask(WriteBackTask task) {
		deleteWriteBackTask();
		boolean isNew = false;
		Map<String, Object> map = task.getCustomParams();
		if (map != null && map.containsKey("isNew")) {
			// The cast unboxes the value, so a null or non-Boolean "isNew" entry throws instead of
			// defaulting to false.
			isNew = (boolean) map.get("isNew");
		}
		logger.info(String.format("反写开始---源单标识：%s，目标单标识：%s，反写操作：%s",
				task.getSourceEntityKey(), task.getEntityKey(), task.getOperation()));
		QFilter filter = new QFilter("targetentity", "=", task.getEntityKey())
				.and(new QFilter("sourceentity", "=", task.getSourceEntityKey()))
				.and(new QFilter("enable","=","1"));
		// Payment application bills add only an operation match. pm_purorderbill, or any task with
		// isNew true, must also match entry.isnew. Any other source matches on entities and enable
		// alone, and queryOne takes one row.
		if ("cas_payapplybill".equals(task.getSourceEntityKey())) {
			filter = filter.and(new QFilter("entry.operation", "=",task.getOperation().getValue()));
		} else if(noSupportNewService().contains(task.getSourceEntityKey()) || isNew){
			filter = filter.and(new QFilter("entry.operation", "=",task.getOperation().getValue()))
					.and(new QFilter("entry.isnew", "=",isNew));
		}
			DynamicObject writeBackConfig = QueryServiceHelper.queryOne("cas_writebackconfig", "entry.service",
					filter.toArray());
			if (writeBackConfig == null) {
				logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s",
						task.getSourceEntityKey(), task.getEntityKey(), task.getOperation()));
				return null;
			}
			Object[] invokeParams = getInvokeParams(task);
			// The arguments are stored on the task before the call is made.
			task.setParams(invokeParams);
			return invoke(writeBackConfig, invokeParams);
		}

	/**
	 * 删除反写任务
	 */
	private void deleteWriteBackTask() {
		try {
			String deldate = iAppCache.get(KEY_DELDATE, String.class);
			String currDate = DateUtils.formatString(new Date(), "yyyy-MM-dd");
			// The cleanup is skipped when the cached date already equals today in yyyy-MM-dd form.
			if (!StringUtils.isEmpty(deldate) && deldate.equals(currDate)){
			} else {
				DLock dl = DLock.create(LOCK_DELDATE);
				// If the lock is not obtained within the timeout, this call skips the cleanup and
				// leaves the cache unchanged, so a later call tries again.
				if (dl.tryLock(3000)) {
					try (TXHandle tx =TX.requiresNew()){
						QFilter dateFilter = new QFilter("lastexecutetime", "<=", DateUtils.getLastDay(DateUtils.getCurrentDate(), 180));
						QFilter resultFilter = new QFilter("result", "=", "1");
						DeleteServiceHelper.delete("cas_writebacktask", new QFilter[]{dateFilter,resultFilter});
						// The date is cached only after the delete returns without error.
						iAppCache.put(KEY_DELDATE,currDate);
					}finally{
						dl.unlock();
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so the cleanup never stops the write-back itself.
			logger.info("WriteBackConfigInvoker delrecord:"+ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	@Override
	public <T> T consumeTaskList(List<WriteBackTask> task) {
		deleteWriteBackTask();
		// The first task alone decides the filter, so an empty list throws
		// IndexOutOfBoundsException.
		QFilter filter = new QFilter("targetentity", "=", task.get(0).getEntityKey())
				.and(new QFilter("sourceentity", "=", task.get(0).getSourceEntityKey()))
				.and(new QFilter("enable","=","1"));
		// Unlike the single-task path, only pm_purorderbill adds an operation match here, and
		// entry.isnew is never checked.
		if(noSupportNewService().contains(task.get(0).getSourceEntityKey())){
			filter = filter.and(new QFilter("entry.operation", "=",task.get(0).getOperation().getValue()));
		}
		DynamicObject writeBackConfig = QueryServiceHelper.queryOne("cas_writebackconfig", "entry.service",
				filter.toArray());
		if (writeBackConfig == null) {
			logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s",
					task.get(0).getSourceEntityKey(), task.get(0).getEntityKey(), task.get(0).getOperation()));
			return null;
		}
		Object[] invokeParams = getInvokeParamsList(task);
		return invoke(writeBackConfig, invokeParams);
	}

	private  Set<String> noSupportNewService() {
		Set<String> sourceEntityKeys = new HashSet<String>();
		sourceEntityKeys.add("pm_purorderbill");
		return sourceEntityKeys;
	}

	public <T> T invoke(DynamicObject config, Object[] params) {
		// For example, "a.b.c" gives cloud a, app b, service c and method execute, while "a.b.c.m"
		// uses method m. Fewer than three parts throws ArrayIndexOutOfBoundsException.
		String[] serviceInfos = config.getString("entry.service").split("[.]");
		String cloud = serviceInfos[0];
		String app = serviceInfos[1];
		String service = serviceInfos[2];
		String method = "execute";
		if (serviceInfos.length > 3 && StringUtils.isNotEmpty(serviceInfos[3]))
			method = serviceInfos[3];
        // A cloud containing "-", such as "x-y", is rewritten to "x.y" and routed through
        // invokeService instead of invokeBizService.
        if (cloud.contains("-")){
            cloud = cloud.replaceAll("-", ".");
            return (T) DispatchServiceHelper.invokeService(cloud, app, service, method, params);
        }
		return invoke(cloud, app, service, method, params);
	}

	protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
		return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
	}

	/**
	 * These are hooks for subclasses; the default null becomes the argument array passed to the
	 * service.
	 */
	protected Object[] getInvokeParams(WriteBackTask task) {
		return null;
	}
	protected Object[] getInvokeParamsList(List<WriteBackTask> task) {
		return null;
	}
}
