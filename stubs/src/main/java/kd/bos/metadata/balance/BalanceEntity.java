// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * The root element of a balance model's metadata.
 */
public class BalanceEntity extends Entity {

    /** The balance section as deployed. */
    RuntimeBalanceInfoMeta info;

    /**
     * The balance section of the model whose root this is, as a new object.
     */
    public RuntimeBalanceInfoMeta buildBalanceInfoMeta(EntityMetadata metadata) {
        if (metadata == null || metadata.getRootEntity() != this) {
            throw new IllegalArgumentException("the metadata is not the one of this balance entity");
        }
        RuntimeBalanceInfoMeta meta = new RuntimeBalanceInfoMeta();
        meta.setBalanceType(info.getBalanceType());
        meta.setUpdatePolicy(info.getUpdatePolicy());
        meta.setTableName(info.getTableName());
        meta.setSnapshotTable(info.getSnapshotTable());
        meta.setSnapshotPolicy(info.getSnapshotPolicy());
        meta.setSysStatus(info.getSysStatus());
        meta.setCustStatus(info.getCustStatus());
        meta.setFieldsXML(info.getFieldsXML());
        meta.setPluginClass(info.getPluginClass());
        meta.setMainOccCol(info.getMainOccCol());
        return meta;
    }
}
