package kd.fi.cas.enums;

/**
 * Kind of payment bill a new bill is made for: AP payable, ER expense, OTR other, SYN same-name
 * transfer, CASH cash deposit or withdrawal, SPAN cross-entity allocation. The list passes the
 * constant's name to the bill form.
 */
public enum PaymentTypeEnum {
    AP,
    ER,
    OTR,
    SYN,
    CASH,
    SPAN
}
