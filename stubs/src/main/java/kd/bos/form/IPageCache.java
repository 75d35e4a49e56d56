// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * String values kept for one open page.
 */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
