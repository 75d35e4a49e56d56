// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text kept per language, keyed by language code.
 */
public interface ILocaleString extends ILocaleValue<String>, Map<String, String> {
}
