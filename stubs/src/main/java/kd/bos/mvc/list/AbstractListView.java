// Stand-in of the platform: only what the balance module calls.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/**
 * The view of an open list.
 */
public abstract class AbstractListView extends FormView implements IListView {
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Object getFocusRowPkId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
