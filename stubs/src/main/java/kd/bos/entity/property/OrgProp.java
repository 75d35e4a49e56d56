// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

/**
 * A field referring to an organisation.
 */
public class OrgProp extends BasedataProp {
}
