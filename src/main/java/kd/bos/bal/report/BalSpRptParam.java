/*
 * Carries the snapshot report's filter values from BalSpRptForm.verifyQuery to the query, which
 * finds the object in the query's custom parameters under this class's full name. A null field
 * means that filter was left empty, since the form sets strings only when they are non-blank and
 * integers only when they are present. The fixed serialVersionUID keeps serialized forms readable
 * as long as the fields stay the same.
 */
package kd.bos.bal.report;

import java.io.Serializable;
import java.util.List;

public class BalSpRptParam implements Serializable {
    private static final long serialVersionUID = 8897581588413747251L;
    /**
     * Filled from the id of the balancetb_s object on the form.
     */
    private String balancetb;
    private String billno;
    private Integer entryseq;
    private String updatetype;
    private String status;
    private String isnew;
    private String keycol;
    private Integer period;
    private String sptb;
    /**
     * Bill and entry id lists taken as-is from the show parameter; these may be null.
     */
    private List<Object> billIds;
    private List<Object> entryIds;
    /**
     * Holds the id of the billname_s object on the form.
     */
    private String billName;

    public String getBalancetb() {
        return balancetb;
    }

    public void setBalancetb(String balancetb) {
        this.balancetb = balancetb;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Integer getEntryseq() {
        return entryseq;
    }

    public void setEntryseq(Integer entryseq) {
        this.entryseq = entryseq;
    }

    public String getUpdatetype() {
        return updatetype;
    }

    public void setUpdatetype(String updatetype) {
        this.updatetype = updatetype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsnew() {
        return isnew;
    }

    public void setIsnew(String isnew) {
        this.isnew = isnew;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public String getSptb() {
        return sptb;
    }

    public void setSptb(String sptb) {
        this.sptb = sptb;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public List<Object> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Object> entryIds) {
        this.entryIds = entryIds;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

}
