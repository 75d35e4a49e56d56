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

/**
 * The view of an open form.
 */
public class FormView implements IFormView {
    @Override
    public IDataModel getModel() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public <T extends Control> T getControl(String key) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public <T> T getService(Class<T> type) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void showTipNotification(String message) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void showSuccessNotification(String message) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void updateView(String key) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
