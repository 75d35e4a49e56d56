// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.entity;

/**
 * The root element of an entity's metadata.
 */
public class Entity {
}
