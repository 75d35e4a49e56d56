// Stand-in of the platform: only what the balance module calls.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.host.form.FormHost;

/**
 * The view of an open form; the page it belongs to ({@link FormHost}) keeps what it shows.
 */
public class FormView implements IFormView {

    private final FormHost host;

    public FormView(FormHost host) {
        this.host = host;
    }

    /** The page of the stand-in host behind this view. */
    public FormHost getHost() {
        return host;
    }

    @Override
    public IDataModel getModel() {
        return host.getModel();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return host.getFormShowParameter();
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return host.getControl(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return host.getService(type);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.showForm(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        host.showMessage("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.showMessage("success", message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        host.showConfirm(message, callBack);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return host.invokeOperation(operateKey);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        host.setVisible(visible, keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        host.setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        host.setEnable(enable, rowIndex, keys);
    }

    @Override
    public void updateView(String key) {
        // The page keeps no rendered copy: the model is what the caller reads.
    }

    @Override
    public void refresh() {
        host.refresh();
    }

    @Override
    public void close() {
        host.close();
    }
}
