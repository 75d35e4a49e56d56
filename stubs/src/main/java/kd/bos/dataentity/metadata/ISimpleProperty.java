// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata;

/**
 * A property holding a plain value.
 */
public interface ISimpleProperty extends IDataEntityProperty {

    void setValue(Object dataEntity, Object value);
}
