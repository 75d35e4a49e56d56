/*
 * Edits the balance configuration. New records and the reset button fill fields from the default
 * configuration map. A show-param button reveals a code panel with the selected balance's loaded
 * parameters as pretty-printed JSON. An old-API checkbox mirrors a flag in the bal application
 * cache: it is read from the cache on bind and written back on change, stored as the string 1 when
 * on and removed when off.
 */
package kd.bos.bal.formplugin;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;

public class BalConfigEdit extends AbstractBasePlugIn {
	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		final String key = evt.getItemKey();
		switch (key) {
		case "reset":
			this.clickReSet();
			break;
		case "showparam":
			this.clickShowParam();
			break;
		default:
			break;
		}
	}

	private void clickShowParam() {
		// The panel is hidden after every bind and is made visible only here.
		this.getView().setVisible(Boolean.TRUE, "paramdetailap");
		final String bal = this.getModel().getDataEntity().getString("bal.id");
		CodeEdit paramEditor = (CodeEdit)this.getControl("paramdetail");
		paramEditor.setText(BalConfig.loadBalConfig(bal).showParams().toString(SerializerFeature.PrettyFormat));
	}

	private void clickReSet() {
		this.initDefVal();
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		if ("oldapistatus".equals(name)) {
			this.changeOldApiStatus();
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		this.getView().setVisible(Boolean.FALSE, "paramdetailap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initDefVal();
		// Defaults filled in on create are not user edits, so the dirty flag is reset.
		this.getModel().setDataChanged(false);
	}

	private void initDefVal() {
		final IDataModel model = this.getModel();
		final Map<String, Object> colVals = BalConfig.getDevConf();
		for (final Map.Entry<String, Object> entry : colVals.entrySet()) {
			// Each map key is used directly as a field key of the model.
			model.setValue(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		final DynamicObject data = this.getModel().getDataEntity();
		final String flag = AppCache.get("bal").get("bal.oldapistatus", String.class);
		// Any cached value other than 1, or no entry at all, shows as unchecked.
		data.set("oldapistatus", "1".equals(flag));
		this.getModel().setDataChanged(false);
	}

	private void changeOldApiStatus() {
		final boolean status = this.getModel().getDataEntity().getBoolean("oldapistatus");
		final IAppCache cache = AppCache.get("bal");
		if (status) {
			cache.put("bal.oldapistatus", "1");
		} else {
			cache.remove("bal.oldapistatus");
		}
	}
}
