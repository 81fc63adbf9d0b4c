package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The pending opening-balance log entries (initialisations, resets, anti-initialisations).
 */
public class BalanceInitOrAnti {
    private final List<BalanceInitOrAntiInit> balanceInitOrAntiInitList = new ArrayList<>();

    public List<BalanceInitOrAntiInit> getBalanceInitOrAntiInitList() {
        return balanceInitOrAntiInitList;
    }

    /**
     * One entry: the log id, balance type, form type (INIT_CASH, INIT_STATE, RESET, START_STATE
     * or an anti-initialisation), org, account, currency, period and opening amount.
     */
    public static class BalanceInitOrAntiInit {
        private final Long id;
        private final String balanceType;
        private final String formType;
        private final DynamicObject org;
        private final DynamicObject account;
        private final DynamicObject currency;
        private final DynamicObject period;
        private final BigDecimal amount;

        public BalanceInitOrAntiInit(Long id, String balanceType, String formType, DynamicObject org, DynamicObject account,
                                     DynamicObject currency, DynamicObject period, BigDecimal amount) {
            this.id = id;
            this.balanceType = balanceType;
            this.formType = formType;
            this.org = org;
            this.account = account;
            this.currency = currency;
            this.period = period;
            this.amount = amount;
        }

        public Long getId() {
            return id;
        }

        public String getBalanceType() {
            return balanceType;
        }

        public String getFormType() {
            return formType;
        }

        public DynamicObject getOrg() {
            return org;
        }

        /** The account of a cash entry. */
        public DynamicObject getCashAcct() {
            return account;
        }

        /** The account of a bank journal or statement entry. */
        public DynamicObject getBankAcct() {
            return account;
        }

        public DynamicObject getCurrency() {
            return currency;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
