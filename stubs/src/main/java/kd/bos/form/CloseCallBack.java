// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Names the plugin told, with the action id, when a child form closes.
 */
public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
