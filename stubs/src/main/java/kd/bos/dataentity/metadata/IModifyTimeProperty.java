// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata;

/**
 * The property that holds the time a data entity was last modified.
 */
public interface IModifyTimeProperty extends ISimpleProperty {
}
