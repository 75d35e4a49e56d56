// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

/**
 * The kind of metadata looked up.
 */
public enum MetaCategory {
    Entity
}
