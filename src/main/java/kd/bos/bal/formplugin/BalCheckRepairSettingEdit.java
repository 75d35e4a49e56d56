/*
 * Edits a rule entry grid tied to a chosen balance. Picking a balance refills the grid with one
 * row per update rule cached for that balance. Each row can carry a serialized condition, and its
 * readable description is shown in a clickable text field. Clicking that field opens a condition
 * form built from the field tree of the row's source entity; the form's close callback, keyed by
 * the same field name, writes both the JSON and the description back to the current row. On bind
 * the descriptions are rebuilt from the stored JSON, and clearing the description or changing the
 * filter flag wipes the JSON so the two stay in step.
 */
package kd.bos.bal.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bal.common.FormUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalCheckRepairSettingEdit extends AbstractBasePlugIn {
    /**
     * Dotted path read from the data entity in balChanged to get the selected balance's number.
     */
    private static final String F_BAL_NUMBER = "bal.number";
    private static final String EF_HAS_FILTER = "hasfilter";
    private static final String F_BAL = "bal";
    private static final String E_RULE_ENTRY = "ruleentry";
    /**
     * Entry field holding the condition as JSON; billfs_st holds only its display text and is the
     * field the user clicks.
     */
    private static final String EF_BILL_FS = "billfs_tag";
    private static final String EF_BILL_FS_ST = "billfs_st";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only the description field is registered, so click only ever receives that key.
        this.addClickListeners(EF_BILL_FS_ST);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        switch (key) {
            case EF_BILL_FS_ST:
                clickBillFsSt(evt); break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final DynamicObject data = this.getModel().getDataEntity(true);
        // Descriptions are not stored, so each entry with non-blank JSON gets its text regenerated
        // from the parsed condition before the view binds.
        final DynamicObjectCollection entrys = data.getDynamicObjectCollection(E_RULE_ENTRY);

        CRCondition condition = null;
        String fsStr = null;
        for (final DynamicObject entry : entrys) {
            fsStr = entry.getString(EF_BILL_FS);
            if (StringUtils.isNotBlank(fsStr)) {
                condition = SerializationUtils.fromJsonString(fsStr, CRCondition.class);
                entry.set(EF_BILL_FS_ST, condition.getExprDesc());
            }
        }
        // Filling in display text is not a user edit, so the flag is reset and the form does not
        // report unsaved changes on open.
        this.getModel().setDataChanged(false);

    }

    private void clickBillFsSt(final EventObject evt) {
        final IDataModel model = this.getModel();
        // The clicked row is taken as the entry grid's current row; the callback reads the current
        // row again rather than keeping this index.
        final int row = model.getEntryCurrentRowIndex(E_RULE_ENTRY);

        final DynamicObject rule = (DynamicObject) model.getValue("rule", row);
        // The field tree offered in the condition form comes from the source entity of the row's
        // update rule.
        final String billName = rule.getString("sourceentitynumber.number");
        final MainEntityType srcType = MetadataServiceHelper.getDataEntityType(billName);

        final String conditionJson = (String) model.getValue(EF_BILL_FS, row);
        final TreeNode tree = FormTreeBuilder.buildDynamicPropertyTree(srcType, null);
        final String jsonTree = SerializationUtils.toJsonString(tree);
        this.showConditionForm(conditionJson, srcType.getName(), jsonTree, EF_BILL_FS_ST);
    }

    private void showConditionForm(final String conditionJson, final String entityNumber, final String fieldNodes, final String fieldKey) {
        final FormShowParameter showParameter = FormUtil.buildConditionForm(conditionJson, entityNumber, fieldNodes);
        // The field key becomes the callback action id, which closedCallBack switches on to route
        // the result.
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        switch (actionId) {
            case EF_BILL_FS_ST:
                billFsStCallBack(e); break;
            default:
                break;
        }
    }

    private void billFsStCallBack(final ClosedCallBackEvent e) {
        final String conditionJson = (String) e.getReturnData();
        // A blank return leaves the row unchanged.
        if (StringUtils.isNotBlank(conditionJson)) {
            final CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);

            final String expression = condition.getExpression();
            // A condition that carries a free-form expression is refused with a tip and not saved,
            // so only conditions without one are stored.
            if (StringUtils.isNoneBlank(expression)) {
                this.getView().showTipNotification(ResManager.loadKDString("高级过滤条件暂不支持，请关注后续版本。", "BalCheckRepairSettingEdit_0", "bos-biz-balance"));
                return;
            }

            final IDataModel model = this.getModel();
            final int row = model.getEntryCurrentRowIndex(E_RULE_ENTRY);
            // The description is set before the JSON. If this raises propertyChanged,
            // billFsStChanged sees non-blank text and leaves the JSON written next untouched.
            model.setValue(EF_BILL_FS_ST, condition.getExprDesc(), row);
            model.setValue(EF_BILL_FS, conditionJson, row);
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        switch (name) {
            case F_BAL:
                this.balChanged(); break;
            case EF_HAS_FILTER:
                hasFilterChanged(e); break;
            case EF_BILL_FS_ST:
                billFsStChanged(e); break;
            default:
                break;
        }
    }

    @SuppressWarnings("rawtypes")
    private void billFsStChanged(final PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and the row index comes from it.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        final String fsSt = (String) model.getValue(EF_BILL_FS_ST, rowIndex);
        // Clearing the description text also drops the stored JSON for that row.
        if (StringUtils.isBlank(fsSt)) {
            model.setValue(EF_BILL_FS, null, rowIndex);
        }
    }

    @SuppressWarnings("rawtypes")
    private void hasFilterChanged(final PropertyChangedArgs e) {
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        final String hasFilter = (String) model.getValue(EF_HAS_FILTER, rowIndex);
        // Any flag value other than A, including null, clears both the JSON and its description.
        if (!"A".equals(hasFilter)) {
            model.setValue(EF_BILL_FS, null, rowIndex);
            model.setValue(EF_BILL_FS_ST, null, rowIndex);
        }
    }

    private void balChanged() {
        // Existing rows are removed first, so rules from a previous balance never remain.
        this.getModel().deleteEntryData(E_RULE_ENTRY);
        final IDataModel model = this.getModel();
        final String balName = model.getDataEntity().getString(F_BAL_NUMBER);
        // With no balance selected, the grid is left empty.
        if (balName == null) {
            return;
        }
        final List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
        final int size = rules.size();
        if (size > 0) {
            // Rows are created in one batch and filled in rule order, with rule i going to
            // rows[i]. For example, three cached rules yield three new rows, each pointing at one
            // rule id.
            final int[] rows = model.batchCreateNewEntryRow(E_RULE_ENTRY, rules.size());
            for (int i = 0; i < size; ++i) {
                model.setValue("rule", rules.get(i).getId(), rows[i]);
            }
        }
    }
}
