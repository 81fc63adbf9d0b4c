package kd.fi.cas.business.opservice.factory;

import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.impl.RecBillRecImpl;

/**
 * Gives the services of the receipt bill's operations.
 */
public class RecBillFactory {

    private RecBillFactory() {
    }

    /** The service of "confirm receipt". */
    public static IOpService getRecService() {
        return new RecBillRecImpl();
    }
}
