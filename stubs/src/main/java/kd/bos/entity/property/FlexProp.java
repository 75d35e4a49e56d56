// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

/**
 * A flexible (auxiliary) field.
 */
public class FlexProp extends BasedataProp {
}
