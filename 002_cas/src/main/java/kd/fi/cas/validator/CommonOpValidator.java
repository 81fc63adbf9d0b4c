/*
 * Runs shared pre-operation checks on each bill before delegating to an IOpService. The checks run
 * in order: a lock check, then an initialization check for payment, receipt and agent payment
 * bills on save or submit, then the service's own validate. Organization status is fetched once,
 * in a batch, for all entities before the loop. A KDBizException or KDException raised for one
 * entity becomes an error message on that entity and marks the result unsuccessful, and the loop
 * goes on to the next entity.
 */
package kd.fi.cas.validator;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class CommonOpValidator extends AbstractValidator {

	protected IOpService iservice;
	
	protected String entityKey;
	
	protected String operationName;
	
	/**
	 * Maps a bill's primary key, as a string, to whether a lock was obtained for it; a false value
	 * rejects the bill as locked by another operation.
	 */
	protected Map<String, Boolean> requestMap;
	
	/**
	 * When true and requestMap is null, the data lock table is queried for each bill instead.
	 */
	protected boolean bizLock;
	
	public CommonOpValidator() {
	
	}
	
	public CommonOpValidator(IOpService iservice) {
		this.iservice = iservice;
	}
	
	public CommonOpValidator(IOpService iservice, String entityKey, String operationName) {
		this.iservice = iservice;
		this.entityKey = entityKey;
		this.operationName = operationName;
	}
	/**
	 * @deprecated 不推荐使用该构造方法 推荐使用CommonOpValidator(IOpService iservice, String entityKey, String operationName, boolean bizLock)传入bizLock参数
	 */
	@Deprecated
	public CommonOpValidator(IOpService iservice, String entityKey, String operationName, Map<String, Boolean> requestMap) {
		this.iservice = iservice;
		this.entityKey = entityKey;
		this.operationName = operationName;
		this.requestMap = requestMap;
	}
	
	public CommonOpValidator(IOpService iservice, String entityKey, String operationName, boolean bizLock) {
		this.iservice = iservice;
		this.entityKey = entityKey;
		this.operationName = operationName;
		this.bizLock = bizLock;
	}
	
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		setOperationName(operationName);// 设置操作名称
	}
	
	@Override
	public void validate() {
		
		Set<Long> orgIdList = Arrays.stream(this.dataEntities).map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
		// Holds the org ids that count as initialized; each bill's org pk is checked against it
		// with contains below.
		List<Object> isInitOrgList = SystemStatusCtrolHelper.getBatchSystemStatusControl(orgIdList);
		
		getOption();
		
		for(ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			try {			
				String pk = info.getPkValue().toString();
				// requestMap takes precedence: when it is present, bizLock is not consulted.
				if(null != requestMap) {
					boolean isLocked = requestMap.get(pk).booleanValue();
					if(!isLocked) {
						throw new KDBizException(ResManager.loadKDString("单据被其他操作锁定！", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
					}
				}else if(bizLock && hasLock(pk)) {
						throw new KDBizException(ResManager.loadKDString("单据被其他操作锁定！", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
				}
				
				String entityName = info.getDynamicObjectType().getName();
				if(entityName.equals("cas_paybill") || entityName.equals("cas_recbill") || entityName.equals("cas_agentpaybill")) {

					String operateKey = super.getOperateKey();
					// Only save and submit of these three bill types require the org to be
					// initialized; other operations and entity types skip this check.
					if((operateKey.equals("save") || operateKey.equals("submit")) && !isInitOrgList.contains(info.getDynamicObject("org").getPkValue())) {
						throw new KDBizException(ResManager.loadKDString("请您前往出纳初始化设置,再进行当前操作！", "CommonOpValidator_1", "fi-cas-opplugin", new Object[0]));
					}
				}
				
				iservice.validate(info);
			} catch(KDBizException e) {
				exceptionProcess(dataEntity, e, ErrorLevel.Error);
			}catch(KDException e){
				exceptionProcess(dataEntity, e, ErrorLevel.Error);
			}
		}

	}
	
	/**
	 * Records the exception's message at Error level and flags the whole validation result as
	 * failed.
	 */
	protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
		addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
		getValidateResult().setSuccess(false);
	}
	
	/**
	 * True when T_BD_DataLock holds at least one row for this validator's entity key, the current
	 * operation key and the bill's primary key; the query goes to the cas database route.
	 */
	private boolean hasLock(String pk) {
		String querySQL = "select FID from T_BD_DataLock where FEntityKey = ? and FOperationKey = ? and FObjectID = ? ";
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FEntityKey",Types.VARCHAR, entityKey);
		params[1] = new SqlParameter(":FOperationKey",Types.VARCHAR, getOperateKey());
		params[2] = new SqlParameter(":FObjectID",Types.VARCHAR, pk);
		return DB.query(DBRouteConst.cas , querySQL, params, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				boolean found = false;
				if(rs.next()) {
					found = true;
				}
				return found;
			}
			
		});
	}

}
