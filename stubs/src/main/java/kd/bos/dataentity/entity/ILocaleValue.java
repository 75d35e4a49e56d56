// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.entity;

/**
 * A value kept per language.
 */
public interface ILocaleValue<T> {

    T getLocaleValue();
}
