package kd.fi.cas.business.ebservice;

/**
 * Base of the property-key holders of the bills handed to the bank-enterprise service; each
 * subclass adds the keys of its bill.
 */
public class TmcBillDataProp {
}
