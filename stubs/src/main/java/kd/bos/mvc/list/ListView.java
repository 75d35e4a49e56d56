// Stand-in of the platform: only what the balance module calls.
package kd.bos.mvc.list;

/**
 * The view of an open entity list.
 */
public class ListView extends AbstractListView {
}
