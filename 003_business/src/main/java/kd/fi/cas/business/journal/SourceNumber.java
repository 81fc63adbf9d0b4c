package kd.fi.cas.business.journal;

/**
 * The numbers a journal record is known by in other documents; the voucher number of the voucher
 * made from it.
 */
public class SourceNumber {
    private String voucherNo;

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
