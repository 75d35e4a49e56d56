// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property of a data entity: its name, column (alias), caption and value type.
 */
public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    String getTableGroup();
}
