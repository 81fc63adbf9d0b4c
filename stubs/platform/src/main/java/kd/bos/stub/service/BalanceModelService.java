// Stand-in for the platform: the treasury balance model's running balances of bank accounts.
package kd.bos.stub.service;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * A request is {"bizBeans": [{accountId, currencyId, balanceType}, ...]}; the answer is the same
 * beans, each with the amount and time (lastTime) of the newest bank balance record (bei_bankbalance
 * by modifytime) of its account and currency, or without them when there is none.
 */
public final class BalanceModelService {
    private BalanceModelService() {
    }

    public static Object getRunningBalanceBatch(String request) {
        JSONObject answer = JSON.parseObject(request);
        JSONArray beans = answer.getJSONArray("bizBeans");
        for (int i = 0; beans != null && i < beans.size(); i++) {
            JSONObject bean = beans.getJSONObject(i);
            List<DynamicObject> found = Store.get().load("bei_bankbalance", new QFilter[]{
                    new QFilter("accountbank", "=", bean.getLong("accountId")), new QFilter("currency", "=", bean.getLong("currencyId"))}, "modifytime desc");
            if (!found.isEmpty()) {
                bean.put("amount", found.get(0).getBigDecimal("amount"));
                bean.put("lastTime", found.get(0).getDate("modifytime"));
            }
        }
        return answer;
    }
}
