// Stand-in of the platform: only what the balance module calls.
package kd.bos.mvc.list;

import kd.bos.host.form.FormHost;

/**
 * The view of an open entity list.
 */
public class ListView extends AbstractListView {

    public ListView(FormHost host) {
        super(host);
    }
}
