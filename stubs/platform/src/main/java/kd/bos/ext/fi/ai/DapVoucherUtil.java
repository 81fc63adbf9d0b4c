// Stand-in for the platform: the vouchers built for bills, read from the store (gl_voucher with sourcebilltype and sourcebill).
package kd.bos.ext.fi.ai;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DapVoucherUtil {
    private DapVoucherUtil() {
    }

    public static Set<Long> getBuildVch(Set<?> billIds, String entityNumber) {
        Set<Long> out = new HashSet<>();
        QFilter filter = new QFilter("sourcebilltype", "=", entityNumber).and(new QFilter("sourcebill", "in", billIds));
        for (DynamicObject voucher : Store.get().load("gl_voucher", new QFilter[] {filter}, "id")) {
            out.add(voucher.getLong("id"));
        }
        return out;
    }
}
