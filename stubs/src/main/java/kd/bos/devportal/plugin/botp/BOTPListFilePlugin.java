// Stand-in of the platform: only what the balance module calls.
package kd.bos.devportal.plugin.botp;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Base of design lists whose records are kept as design files, with an app tree on the left: a
 * click on a tree node filters the list by {@link #nodeClickFilter()}.
 */
public abstract class BOTPListFilePlugin extends AbstractListPlugin {
    /**
     * The filter of the list for the tree node last clicked.
     */
    protected abstract QFilter nodeClickFilter();

    /**
     * The file utility for the design files of this list.
     */
    protected abstract BOTPFileUtil createFileUtil();

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        ((FormView) getView()).getHost().setTreeFilter(nodeClickFilter());
        getView().refresh();
    }
}
