// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Base of the editors of a custom operation's parameter. The editor opens with the custom params
 * "parameter" (the stored parameter) and "entitynumber" (the entity the operation belongs to); it
 * shows the stored parameter after binding, and its OK button ("btnok") returns the edited
 * parameter to the caller and closes.
 */
public abstract class CustOpParameterPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    protected void showParameter(CustOperationParameter operationParameter) {
    }

    protected void returnParameter(CustOperationParameter operationParameter) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustOperationParameter parameter = new CustOperationParameter();
        parameter.setParameter((String) getView().getFormShowParameter().getCustomParam("parameter"));
        showParameter(parameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            CustOperationParameter parameter = new CustOperationParameter();
            returnParameter(parameter);
            ((FormView) getView()).getHost().returnDataToParent(parameter.getParameter());
            getView().close();
        }
    }

    /**
     * The fields of the form the operation belongs to: one list of maps with "_Type_" (EntryEntity
     * for an entry), "Key" and "Name"; null when the editor was opened without an entity.
     */
    public Object getFormContext() {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
        if (entityNumber == null) {
            return null;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            Map<String, Object> field = new HashMap<>();
            field.put("_Type_", prop instanceof EntryProp ? "EntryEntity"
                    : prop instanceof BasedataProp ? "BasedataField" : "Field");
            field.put("Key", prop.getName());
            String name = prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue();
            field.put("Name", name == null ? prop.getName() : name);
            fields.add(field);
        }
        List<List<Map<String, Object>>> context = new ArrayList<>();
        context.add(fields);
        return context;
    }
}
