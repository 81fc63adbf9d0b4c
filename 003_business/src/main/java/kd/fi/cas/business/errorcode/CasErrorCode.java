/*
 * Each method builds a new ErrorCode on every call. It pairs a fixed code with a message loaded
 * from the fi-cas-business resources by its key, in the current language. The methods are instance
 * methods, so callers need an instance.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes shared by the cash-management bills.
 */
public class CasErrorCode {

    public ErrorCode ORG_NOT_ACCTAUTH() {
        return new ErrorCode("ORG_NOT_ACCTAUTH", ResManager.loadKDString("当前组织没有该账户的使用权限。", "CasErrorCode_0", "fi-cas-business"));
    }

    public ErrorCode ACCT_IS_FREEZE() {
        return new ErrorCode("ACCT_IS_FREEZE", ResManager.loadKDString("账户已冻结，暂无法进行业务处理。", "CasErrorCode_1", "fi-cas-business"));
    }

    public ErrorCode ACCT_IS_CLOSE() {
        return new ErrorCode("ACCT_IS_CLOSE", ResManager.loadKDString("账户已销户，暂无法进行业务处理。", "CasErrorCode_2", "fi-cas-business"));
    }
}
