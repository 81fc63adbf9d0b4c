/*
 * Contract for the balance service: three calculation passes (init and anti-init, recalculation
 * for one request, and log processing), each returning a boolean, plus balance queries for a
 * single request or a list, keyed by string.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.util.List;
import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;

public interface ICalculateBalanceService {

    boolean doInitOrAntiInit() throws Exception;

    boolean reCalculate(RequestBalanceParameter requestBalanceParameter) throws  Exception;

    boolean calculateLog(String type) throws Exception;

    Map<String, ResponseBalance> getBalances(List<RequestBalanceParameter> requestBalanceParameters,String type) throws Exception;

    Map<String,ResponseBalance> getBalances(RequestBalanceParameter requestBalanceParameter,String type) throws Exception;

}
