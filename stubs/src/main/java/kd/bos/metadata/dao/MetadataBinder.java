// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

/**
 * Maps the element names of a model type's serialized form to their classes.
 */
public class MetadataBinder {
}
