// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.io.Serializable;

/**
 * The balance section of a deployed balance model: type (realtime or period), update policy
 * (A, B, C), tables, snapshot policy, statuses, the column roles as JSON, plugin classes as JSON
 * and the main occurred column.
 */
public class RuntimeBalanceInfoMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private String balanceType;
    private String updatePolicy;
    private String tableName;
    private String snapshotTable;
    private String snapshotPolicy;
    private String sysStatus;
    private String custStatus;
    private String fieldsXML;
    private String pluginClass;
    private String mainOccCol;

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getUpdatePolicy() {
        return updatePolicy;
    }

    public void setUpdatePolicy(String updatePolicy) {
        this.updatePolicy = updatePolicy;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSnapshotTable() {
        return snapshotTable;
    }

    public void setSnapshotTable(String snapshotTable) {
        this.snapshotTable = snapshotTable;
    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public void setSnapshotPolicy(String snapshotPolicy) {
        this.snapshotPolicy = snapshotPolicy;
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

    public String getFieldsXML() {
        return fieldsXML;
    }

    public void setFieldsXML(String fieldsXML) {
        this.fieldsXML = fieldsXML;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    public String getMainOccCol() {
        return mainOccCol;
    }

    public void setMainOccCol(String mainOccCol) {
        this.mainOccCol = mainOccCol;
    }
}
