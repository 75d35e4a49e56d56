// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * What to open: the form, how it opens, its custom parameters and the close callback.
 */
public class FormShowParameter {
    private String formId;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;

    /**
     * Builds a parameter from a map: "formId" names the form, every other entry becomes a custom
     * parameter.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> entry : para.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId((String) entry.getValue());
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
