// Stand-in of the platform: only what the balance module calls.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
