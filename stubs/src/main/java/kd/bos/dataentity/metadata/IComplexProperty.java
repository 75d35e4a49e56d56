// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata;

/**
 * A property referring to another data entity.
 */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
