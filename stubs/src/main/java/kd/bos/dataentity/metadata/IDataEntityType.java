// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The description of a data entity: its name, table, properties and primary key.
 */
public interface IDataEntityType {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    Object createInstance();
}
