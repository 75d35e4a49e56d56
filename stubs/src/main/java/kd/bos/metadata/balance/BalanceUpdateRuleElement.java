// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceLogicConf;
import kd.bos.metadata.balance.policy.BalanceSortCol;

/**
 * An update rule: which bill operations update (or roll back) which balance model, from which
 * bill rows, with which column mappings.
 */
public class BalanceUpdateRuleElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private LocaleString name = new LocaleString();
    private String balanceTableNumber;
    private String sourceEntityNumber;
    private String update;
    private String rollback;
    private String updateType;
    private String sysStatus;
    private String custStatus;
    private String periodFilterType;
    private String periodQtyType;
    private String readableType;
    private String srcMainField;
    private String bizDateField;
    private String periodField;
    private String yearField;
    private String monthField;
    private BalanceDataFilterPolicy dfPolicy = new BalanceDataFilterPolicy();
    private BalanceFieldMapPolicy fieldMapPolicy = new BalanceFieldMapPolicy();
    private List<BalanceSortCol> sortEntryRows = new ArrayList<>();
    private List<BalanceLogicConf> logicConfs = new ArrayList<>();
    private long oriVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBalanceTableNumber() {
        return balanceTableNumber;
    }

    public void setBalanceTableNumber(String balanceTableNumber) {
        this.balanceTableNumber = balanceTableNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getRollback() {
        return rollback;
    }

    public void setRollback(String rollback) {
        this.rollback = rollback;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getSysStatus() {
        return sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    public String getPeriodFilterType() {
        return periodFilterType;
    }

    public void setPeriodFilterType(String periodFilterType) {
        this.periodFilterType = periodFilterType;
    }

    public String getPeriodQtyType() {
        return periodQtyType;
    }

    public void setPeriodQtyType(String periodQtyType) {
        this.periodQtyType = periodQtyType;
    }

    public String getReadableType() {
        return readableType;
    }

    public void setReadableType(String readableType) {
        this.readableType = readableType;
    }

    public String getSrcMainField() {
        return srcMainField;
    }

    public void setSrcMainField(String srcMainField) {
        this.srcMainField = srcMainField;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getYearField() {
        return yearField;
    }

    public void setYearField(String yearField) {
        this.yearField = yearField;
    }

    public String getMonthField() {
        return monthField;
    }

    public void setMonthField(String monthField) {
        this.monthField = monthField;
    }

    public BalanceDataFilterPolicy getDfPolicy() {
        return dfPolicy;
    }

    public void setDfPolicy(BalanceDataFilterPolicy dfPolicy) {
        this.dfPolicy = dfPolicy;
    }

    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public void setFieldMapPolicy(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }

    public List<BalanceSortCol> getSortEntryRows() {
        return sortEntryRows;
    }

    public void setSortEntryRows(List<BalanceSortCol> sortEntryRows) {
        this.sortEntryRows = sortEntryRows;
    }

    public List<BalanceLogicConf> getLogicConfs() {
        return logicConfs;
    }

    public void setLogicConfs(List<BalanceLogicConf> logicConfs) {
        this.logicConfs = logicConfs;
    }

    public long getOriVersion() {
        return oriVersion;
    }

    public void setOriVersion(long oriVersion) {
        this.oriVersion = oriVersion;
    }
}
