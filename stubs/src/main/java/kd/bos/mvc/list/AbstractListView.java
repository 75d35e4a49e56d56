// Stand-in of the platform: only what the balance module calls.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.form.FormHost;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/**
 * The view of an open list.
 */
public abstract class AbstractListView extends FormView implements IListView {

    protected AbstractListView(FormHost host) {
        super(host);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getHost().getSelectedRows();
    }

    @Override
    public Object getFocusRowPkId() {
        return getHost().getFocusRowPkId();
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        // The list's tree is built from the data each time it is asked for, so nothing is kept.
    }
}
