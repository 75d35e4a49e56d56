/*
 * Edits one balance update rule in a form. It loads an existing rule named by the "ruleid" custom
 * parameter or starts a blank one, keeps that rule as JSON in the page cache, and after a
 * successful save merges the form data into it and writes it back. Most fields come in pairs: a
 * code field such as "yearfield" and a display field with "name" appended. Clicking a display
 * field builds a property tree of the source bill, balance table or period entity and opens a
 * modal picker or editor; closedCallBack then routes the returned value by action id back into
 * both fields. propertyChanged keeps dependent fields consistent, saving is blocked in a
 * production environment, and a rule whose ISV id differs from the current one is shown read-only.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.FormUtil;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则新增&编辑
 *
 */
public class RuleEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
		IConfirmCallBack {

	/**
	 * Every key registered for clicks here has a case in click; "bal" and "logiccol" are the two
	 * names passed to FormUtil.addF7Listener, and beforeF7Select handles exactly those two.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("datafilter", "billmaincolname", "bizdatefieldname", "yearfieldname", "monthfieldname",
				"periodfieldname", "dimbillcolname", "occbillcolname", "sortcolname", "logicsrcname", "occavbqty",
				"dimexpr");
		addItemClickListeners("bar_main");

		FormUtil.addF7Listener(this, "bal", "logiccol");
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		// A blank ruleid means a new rule; otherwise the stored rule is read by that id.
		String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("ruleid");
		BalanceUpdateRuleMetadata ruleMetadata = null;
		if (StringUtils.isNotBlank(ruleId)) {
			BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
			ruleMetadata = reader.loadMeta(ruleId, false);

			BalanceUpdateRuleElement element = ruleMetadata.getRuleElement();
			String entity = element.getBalanceTableNumber();

			try {
				// Any exception from this lookup is taken to mean the balance table entity no
				// longer exists; the returned type itself is not used.
				MetadataServiceHelper.getDataEntityType(entity);
			} catch (Exception ex) {
				String msg = ResManager.loadKDString("余额表{0}实体不存在。", "RuleEdit_10", "bos-biz-balance",
						entity);
				this.getView().showTipNotification(msg);
				// Returning here skips RuleBindHandler.init and cacheRuleMetaData, so the form is
				// left unbound and the page cache holds no rule for doSave to read.
				return;
			}

			entity = element.getSourceEntityNumber();
			try {
				MetadataServiceHelper.getDataEntityType(entity);
			} catch (Exception ex) {
				String msg = ResManager.loadKDString("来源单据{0}实体不存在。", "RuleEdit_11", "bos-biz-balance",
						entity);
				this.getView().showTipNotification(msg);
				return;
			}
		} else {
			BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
			ruleMetadata = template.CreateBlankRule();
			// 传入开发商标识
			ruleMetadata.setIsv(ISVService.getISVInfo().getId());
		}

		// The rule is cached after binding, so the cached JSON reflects the object's state once
		// init has returned.
		RuleBindHandler.init(this.getView(), ruleMetadata);

		cacheRuleMetaData(ruleMetadata);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		// In a production environment the save item is cancelled at click time, so
		// afterDoOperation never reaches doSave there; other items pass through.
		if (EnvTypeHelper.isProductEnv()) {
			String itemKey = evt.getItemKey();
			if ("save".equals(itemKey)) {

				this.getView().showTipNotification(ResManager.loadKDString(
						"生产环境不能直接调整配置，请在开发环境修改验证后，发布到生产环境。", "RuleEdit_9", "bos-biz-balance", new Object[] {}));

				evt.setCancel(true);
			}
		}
	}

	/**
	 * 缓存规则配置硬模型
	 */
	private void cacheRuleMetaData(BalanceUpdateRuleMetadata ruleMetadata) {
		// The rule is kept as a JSON string under "update_rule_cache"; getCachedRuleMetaData
		// rebuilds it, and doSave packages the form data into the rebuilt object.
		BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
		String json = template.serializeToJSONString(ruleMetadata, null);
		this.getPageCache().put("update_rule_cache", json);
	}

	private BalanceUpdateRuleMetadata getCachedRuleMetaData() {
		String json = this.getPageCache().get("update_rule_cache");
		// No cached entry, for example after afterCreateNewData stopped on a missing entity,
		// yields null rather than an exception.
		if (StringUtils.isBlank(json)) {
			return null;
		}
		BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
		return (BalanceUpdateRuleMetadata) template.deserializeFromJSONString(json,
				null);
	}

	/**
	 * 当前开发商标识是否和规则的开发商标识一致.
	 *
	 */
	private boolean isSameIsv() {
		// A missing ISV id counts as a mismatch and also shows a notice, so afterBindData then
		// makes the form read-only.
		ISVInfo info = ISVService.getISVInfo();
		if (info == null || info.getId() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("缺少开发商标识，请找系统管理员维护。", "RuleEdit_0",
					"bos-biz-balance", new Object[] {}));
			return false;
		}
		// Compared with the rule's "isv" field; a null field value gives false, which also means
		// read-only.
		return info.getId().equals((String) this.getModel().getValue("isv"));
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);

		// ISV 不一致，只读模式
		boolean notSameIsv = !isSameIsv();
		// The "lbisv" label is visible only in the mismatch case and hidden otherwise.
		this.getView().setVisible(notSameIsv, "lbisv");
		if (notSameIsv) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			// Any queued setFormStatus action is dropped first, then replaced by one that puts the
			// client in view status.
			clientViewProxy.removeAction("setFormStatus");
			clientViewProxy.addAction("setFormStatus", BillOperationStatus.VIEW.getValue());
		}

		// 新增时，余额表、单据列、更新类型才可编辑
		String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("ruleid");
		// With a ruleid the rule already exists, so balance table, source bill and update type
		// stay locked; only a new rule may set them.
		this.getView().setEnable(StringUtils.isBlank(ruleId), "bal", "bill", "updatetype");
	}

	@Override
	public void click(EventObject evt) {

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Each case opens a picker or editor whose close callback carries an action id handled in
		// closedCallBack; the ids can differ from these keys, e.g. "billmaincolname" opens with
		// "billmaincol".
		switch (key) {
		case "datafilter":
			clickDataFilter(evt);
			break;
		case "dimexpr":
			clickDimExpr();
			break;
		case "dimbillcolname":
			clickDimBillCol();
			break;
		case "occbillcolname":
			clickOccBillCol();
			break;
		case "occavbqty":
			clickOccAvbQty();
			break;
		case "sortcolname":
			clickSortCol();
			break;
		case "bizdatefieldname":
			clickBizDate();
			break;
		case "billmaincolname":
			clickMainCol();
			break;
		case "yearfieldname":
			clickYear();
			break;
		case "monthfieldname":
			clickMonth();
			break;
		case "periodfieldname":
			clickPeriod();
			break;
		case "logicsrcname":
			clickLogicSrc();
			break;
		default:
			break;
		}
	}

	private void clickDimExpr() {
		IDataModel model = this.getModel();
		// Works on the current dimentry row; the stored JSON in "dimexprformula_tag" seeds the
		// editor, and the field tree includes the primary key.
		int rowIndex = model.getEntryCurrentRowIndex("dimentry");
		String formula = (String) model.getValue("dimexprformula_tag", rowIndex);
		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);

		TreeNode billTree = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showFormulaForm(formula, SerializationUtils.toJsonString(billTree), "dimexpr");
	}

	private void clickLogicSrc() {
		IDataModel model = this.getModel();
		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");

		PropTreeBuildOption ops = new PropTreeBuildOption();
		// The primary key is left out of this tree, unlike the dimension expression tree.
		ops.setIncludePKField(false);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "logicsrc");
	}

	private void clickPeriod() {
		MainEntityType billEntity = RuleUtil.getMainEntityType(this.getModel(), "bill");

		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Only basedata properties of the source bill are offered for the period field.
		ops.addMatchedClassTypes(BasedataProp.class);

		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "periodfield");
	}

	private void clickMonth() {
		MainEntityType billEntity = getMainEntityType4YearMonth();

		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Month, like year, is limited to integer properties of the entity chosen by the period
		// policy.
		ops.addMatchedClassTypes(IntegerProp.class);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "monthfield");
	}

	private MainEntityType getMainEntityType4YearMonth() {
		DynamicObject data = getModel().getDataEntity();
		// Policy "2" reads year and month from the period entity, "0" from the source bill; any
		// other value, null included, throws with a notice asking for one of those two policies.
		String policy = data.getString("periodpolicy");

		// 年月字段取自期间实体
		if ("2".equals(policy)) {
			return RuleUtil.getPeriodEntityType(getModel());
		}

		// 年月字段取自源单
		if ("0".equals(policy)) {
			return RuleUtil.getMainEntityType(getModel(), "bill");
		}

		throw new KDBizException(ResManager.loadKDString("期间计算策略需选中“按源单期间年月字段计算”或“按源单期间字段计算”。", "RuleEdit_1",
				"bos-biz-balance"));
	}

	private void clickYear() {

		MainEntityType billEntity = getMainEntityType4YearMonth();

		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.addMatchedClassTypes(IntegerProp.class);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "yearfield");
	}

	private void clickMainCol() {

		MainEntityType billEntity = RuleUtil.getMainEntityType(this.getModel(), "bill");

		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Only organisation properties of the source bill are offered as the main column.
		ops.addMatchedClassTypes(OrgProp.class);

		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "billmaincol");
	}

	private void clickBizDate() {

		MainEntityType billEntity = RuleUtil.getMainEntityType(this.getModel(), "bill");

		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Only date-time properties of the source bill are offered as the business date.
		ops.addMatchedClassTypes(DateTimeProp.class);

		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "bizdatefield");
	}

	private void clickOccAvbQty() {

		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("occentry");

		// An update policy of "0", which calUpdatePolicy sets when no dimension row uses value
		// type "5", disables this editor without a notice.
		String updatePolicy = (String) model.getValue("updatepolicy");
		if ("0".equals(updatePolicy)) {
			return;
		}

		// 取数类型为覆盖时不可编辑
		String colType = (String) model.getValue("occcoltype", rowIndex);
		if (BizDataType.COVER.getNumber().equals(colType)) {
			return;
		}

		// 可用库存公式
		String avbQtyColFormula = (String) model.getValue("occavbqtyformula", rowIndex);

		// 取等号左边字段的数据类型，用作右边函数的条件参数类型
		String balField = (String) this.getModel().getValue("occbalcol", rowIndex);
		MainEntityType balEntity = RuleUtil.getMainEntityType(this.getModel(), "bal");
		IDataEntityProperty balPro = balEntity.findProperty(balField);

		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);
		ops.setMatchedProperty(balPro);

		// Unlike the dimension expression editor, this tree comes from the balance table entity,
		// matched to the row's occbalcol property.
		TreeNode billTree = FormTreeBuilder.buildDynamicPropertyTree(balEntity, ops);
		showFormulaForm(avbQtyColFormula, SerializationUtils.toJsonString(billTree), "occavbqty");
	}

	private boolean isMatchedBaseDataProp(IDataEntityProperty prop) {
		// FlexProp is tested first, so a flex property is rejected even where it is also a
		// BasedataProp.
		if (prop instanceof FlexProp) {
			return false;
		}
		return prop instanceof BasedataProp;
	}

	/**
	 * 保留单据表头(billhead)和单据实体节点
	 * 
	 */
	private List<TreeNode> filterParentNodes(MainEntityType billEntity, TreeNode billTree) {
		// Holds the tree root plus its "billhead" child and every child whose id resolves to an
		// EntryProp; appendMidNode scans the children of these nodes.
		List<TreeNode> parentNodes = new ArrayList<>(3);
		parentNodes.add(billTree);

		List<TreeNode> children = billTree.getChildren();
		if (children == null) {
			// A root without children still yields a one-element list holding the root.
			return parentNodes;
		}
		for (TreeNode node : children) {

			String nodeId = node.getId();
			if ("billhead".equals(nodeId) || billEntity.findProperty(nodeId) instanceof EntryProp) {
				parentNodes.add(node);
			}
		}
		return parentNodes;
	}

	private void appendMidNode(List<TreeNode> parentNodes, MainEntityType billEntity) {

		for (TreeNode parentNode : parentNodes) {
			List<TreeNode> cls = parentNode.getChildren();
			if (cls == null) {
				continue;
			}

			// Sized for the worst case in which every child gains a companion node.
			List<TreeNode> newCls = new ArrayList<>(cls.size() * 2);
			for (TreeNode propNode : cls) {
				newCls.add(propNode);

				// The "billhead" node is a child of the root and is copied as is; its own children
				// are handled when billhead comes up as a parent.
				if ("billhead".equals(propNode.getId())) {
					continue;
				}

				// 基础资料添加中间字段
				IDataEntityProperty prop = billEntity.findProperty(propNode.getId());
				// Children not found on the bill entity, or not basedata, are copied without a
				// companion.
				if (prop == null || !isMatchedBaseDataProp(prop)) {
					continue;
				}

				// A basedata entity without a "masterid" property gets no companion node.
				prop = getMidProp((BasedataProp) prop);
				if (prop == null) {
					continue;
				}

				String propName = prop.getDisplayName().getLocaleValue();
				if (StringUtils.isBlank(propName)) {
					// Fallback label when the masterid property has no display name.
					propName = "masterid";
				}

				// Example: a basedata node with id "material" and text "Material" gets a sibling
				// right after it, sharing its parent id, with id "material.masterid" and text
				// "Material." followed by the masterid display name.
				TreeNode midNode = new TreeNode(propNode.getParentid(), propNode.getId() + ".masterid",
						propNode.getText() + "." + propName);
				newCls.add(midNode);
			}

			// Children are replaced on the parent node itself, so the caller's tree is changed
			// directly.
			parentNode.setChildren(newCls);
		}
	}

	private void appendMid4BaseDataCol(MainEntityType billEntity, TreeNode billTree, IDataEntityProperty balPro) {
		// Companion masterid nodes are added only when the balance column is basedata; other
		// balance columns get the plain tree.
		if (!isMatchedBaseDataProp(balPro)) {
			return;
		}

		List<TreeNode> parentNodes = filterParentNodes(billEntity, billTree);
		appendMidNode(parentNodes, billEntity);
	}

	private IDataEntityProperty getMidProp(BasedataProp prop) {
		String entityId = prop.getBaseEntityId();
		// Loads the referenced basedata entity's metadata by the id stored on the property.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
		return entityType.findProperty("masterid");
	}

	private void clickOccBillCol() {

		// 取数类型为单据字段时才可编辑
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("occentry");

		// Only value type "0" opens the picker; any other type, empty included, returns without
		// feedback.
		String valType = (String) model.getValue("occvaltype", rowIndex);
		if (!"0".equals(valType)) {
			return;
		}

		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");

		String balField = (String) this.getModel().getValue("occbalcol", rowIndex);
		IDataEntityProperty balPro = balEntity.findProperty(balField);

		// getColMatchTreeOp throws when occbalcol is not a property of the balance table, so such
		// a row shows that error instead of a picker.
		PropTreeBuildOption ops = getColMatchTreeOp(balPro, balField);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "occbillcol");
	}

	private void clickDimBillCol() {

		// 取数类型为单据字段时才可编辑
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("dimentry");

		String valType = (String) model.getValue("dimvaltype", rowIndex);
		if (!"0".equals(valType)) {
			return;
		}

		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");

		// 取等号左边字段的数据类型，用作右边函数的条件参数类型
		String balField = (String) this.getModel().getValue("dimbalcol", rowIndex);
		IDataEntityProperty balPro = balEntity.findProperty(balField);

		// Matching works as in clickOccBillCol; the masterid companions below are specific to
		// dimension rows.
		PropTreeBuildOption ops = getColMatchTreeOp(balPro, balField);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);

		// 基础资料增加中间字段
		appendMid4BaseDataCol(billEntity, srcBillNode, balPro);
		showSelectFieldForm(srcBillNode, "dimbillcol");
	}

	private void clickSortCol() {

		// With no candidate columns no tree is built and a notice is shown instead.
		Set<String> cols = getSortCols();
		if (cols.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有可排序字段。", "RuleEdit_2", "bos-biz-balance"));
			return;
		}

		IDataModel model = getModel();
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);
		// Only physical fields, primary key included, are candidates.
		ops.setOnlyPhysicsField(true);
		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
		TreeNode balTree = FormTreeBuilder.buildDynamicPropertyTree(balEntity, ops);
		List<TreeNode> cls = balTree.getChildren();
		List<TreeNode> newCls = new ArrayList<>(16);

		// Only children of the "billhead" node whose ids are in cols survive, lifted to sit
		// directly under the root; entry nodes are dropped. Example: cols {"qty","material"}
		// leaves just those two header fields.
		for (TreeNode cl : cls) {
			if ("billhead".equals(cl.getId())) {
				List<TreeNode> subCls = cl.getChildren();
				for (TreeNode subCl : subCls) {
					if (cols.contains(subCl.getId())) {
						newCls.add(subCl);
					}
				}
			}
		}
		balTree.setChildren(newCls);

		showSelectFieldForm(balTree, "sortcol");
	}

	private Set<String> getSortCols() {

		// Candidates are the balance columns of dimension rows with value type "5" plus every
		// occentry row's balance column; the set drops a column that appears in both.
		Set<String> cols = new HashSet<>(8);

		DynamicObject data = this.getModel().getDataEntity(true);
		DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");
		for (DynamicObject row : rows) {
			if ("5".equals(row.getString("dimvaltype"))) {
				cols.add(row.getString("dimbalcol"));
			}
		}

		rows = data.getDynamicObjectCollection("occentry");
		for (DynamicObject row : rows) {
			cols.add(row.getString("occbalcol"));
		}

		return cols;
	}

	/**
	 * The condition editor gets the full property tree, built with no options, and the source
	 * bill's entity name; a blank name makes showConditionForm open nothing.
	 */
	private void clickDataFilter(EventObject evt) {
		DynamicObject data = this.getModel().getDataEntity();
		MainEntityType srcType = RuleUtil.getMainEntityType(this.getModel(), "bill");
		String conditionJson = data.getString("datafilterformula_tag");

		TreeNode tree = FormTreeBuilder.buildDynamicPropertyTree(srcType, null);
		String jsonTree = SerializationUtils.toJsonString(tree);
		showConditionForm(conditionJson, srcType.getName(), jsonTree, "datafilter");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A picker or editor closed without a result returns null and leaves the form unchanged.
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}

		String actionId = e.getActionId();
		// Action ids are the keys passed to showSelectFieldForm, showFormulaForm and
		// showConditionForm; an unknown id is ignored.
		switch (actionId) {
		case "datafilter":
			receiveDataFilter((String) returnData);
			break;
		case "dimbillcol":
			callBack4DimBillCol((String) returnData);
			break;
		case "occbillcol":
			callBack4OCCBillCol((String) returnData);
			break;
		case "sortcol":
			callBack4SortCol((String) returnData);
			break;
		case "occavbqty":
			callBack4OccAvbQty((String) returnData);
			break;
		case "billmaincol":
			callBack4MainCol((String) returnData);
			break;
		case "periodfield":
			callBack4Period((String) returnData);
			break;
		case "bizdatefield":
			callBack4BizDate((String) returnData);
			break;
		case "monthfield":
			callBack4Month((String) returnData);
			break;
		case "yearfield":
			callBack4Year((String) returnData);
			break;
		case "logicsrc":
			callBack4LogicSrcCol((String) returnData);
			break;
		case "dimexpr":
			callBack4DimExpr((String) returnData);
			break;
		default:
			break;
		}
	}

	private void callBack4DimExpr(String formulaJson) {
		if (StringUtils.isBlank(formulaJson)) {
			return;
		}
		BalanceFormula formula = SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class);

		// A formula with a blank expression is ignored, so the row keeps its previous description
		// and JSON.
		if (StringUtils.isBlank(formula.getExpression())) {
			return;
		}

		// Writes into whichever dimentry row is current when the editor closes.
		int row = this.getModel().getEntryCurrentRowIndex("dimentry");
		String exprDesc = formula.getExprDesc();
		getModel().setValue("dimexpr", exprDesc, row);
		getModel().setValue("dimexprformula_tag", formulaJson, row);
	}

	private void callBack4LogicSrcCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		IDataModel model = getModel();
		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		// Writes into the current logicentry row, with the display name resolved against the
		// source bill entity.
		int row = model.getEntryCurrentRowIndex("logicentry");
		model.setValue("logicsrc", field, row);
		model.setValue("logicsrcname", RuleUtil.getColFullName(billEntity, field), row);
	}

	private void callBack4Period(String returnData) {
		setFieldValue(returnData, "periodfield");
	}

	private void callBack4Year(String returnData) {

		DynamicObject data = getModel().getDataEntity();
		String policy = data.getString("periodpolicy");

		// 年字段取自期间实体
		if ("2".equals(policy)) {
			// The display name must come from the entity the field was picked from, so policy "2"
			// resolves it against the period entity; any other policy uses the source bill.
			setFieldValue(returnData, "yearfield", RuleUtil.getPeriodEntityType(getModel()));
			return;
		}

		setFieldValue(returnData, "yearfield");
	}

	private void setFieldValue(String returnData, String key, MainEntityType entity) {
		if (StringUtils.isBlank(returnData)) {
			return;
		}

		IDataModel model = getModel();
		// The code goes into key and its full name into key + "name"; e.g. key "yearfield" fills
		// "yearfield" and "yearfieldname". A non-blank name is what setNull4Col checks before
		// keeping the code.
		model.setValue(key, returnData);
		model.setValue(key + "name", RuleUtil.getColFullName(entity, returnData));
	}

	private void setFieldValue(String returnData, String key) {
		if (StringUtils.isBlank(returnData)) {
			return;
		}
		// This overload always resolves names against the source bill entity.
		setFieldValue(returnData, key, RuleUtil.getMainEntityType(getModel(), "bill"));
	}

	private void callBack4Month(String returnData) {

		DynamicObject data = getModel().getDataEntity();
		String policy = data.getString("periodpolicy");

		// 月字段取自期间实体
		if ("2".equals(policy)) {
			setFieldValue(returnData, "monthfield", RuleUtil.getPeriodEntityType(getModel()));
			return;
		}

		setFieldValue(returnData, "monthfield");
	}

	private void callBack4BizDate(String returnData) {
		setFieldValue(returnData, "bizdatefield");
	}

	private void callBack4MainCol(String returnData) {
		setFieldValue(returnData, "billmaincol");
	}

	private void callBack4OccAvbQty(String formulaJson) {

		if (StringUtils.isBlank(formulaJson)) {
			return;
		}
		BalanceFormula formula = SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class);

		// Unlike callBack4DimExpr, no expression check is made; description and JSON go into the
		// current occentry row as returned.
		int row = this.getModel().getEntryCurrentRowIndex("occentry");
		String exprDesc = formula.getExprDesc();
		getModel().setValue("occavbqty", exprDesc, row);
		getModel().setValue("occavbqtyformula", formulaJson, row);
	}

	private void callBack4SortCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		// Every sort row is checked, the current one included, so re-picking a row's own column
		// also shows the notice.
		if (alreadyExist(field)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("已在排序列表中。", "RuleEdit_3", "bos-biz-balance"));
			return;
		}

		IDataModel model = getModel();
		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
		int row = model.getEntryCurrentRowIndex("sortentry");
		model.setValue("sortcol", field, row);
		model.setValue("sortcolname", RuleUtil.getColFullName(balEntity, field), row);
	}

	private boolean alreadyExist(String field) {

		IDataModel model = getModel();
		int count = model.getEntryRowCount("sortentry");
		// Exact string match on "sortcol"; a null row value never matches.
		for (int i = 0; i < count; i++) {
			String sortCol = (String) model.getValue("sortcol", i);
			if (field.equals(sortCol)) {
				return true;
			}
		}
		return false;
	}

	private void callBack4DimBillCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		IDataModel model = getModel();
		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		int row = model.getEntryCurrentRowIndex("dimentry");
		// The code and its display name go into the current dimentry row.
		model.setValue("dimbillcol", field, row);
		model.setValue("dimbillcolname", RuleUtil.getColFullName(billEntity, field), row);
	}

	private void callBack4OCCBillCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		IDataModel model = getModel();
		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		int row = model.getEntryCurrentRowIndex("occentry");
		model.setValue("occbillcol", field, row);
		model.setValue("occbillcolname", RuleUtil.getColFullName(billEntity, field), row);
	}

	private void receiveDataFilter(String conditionJson) {

		if (StringUtils.isNotBlank(conditionJson)) {

			// 高级过滤条件暂不支持
			BalanceCondition condition = SerializationUtils.fromJsonString(conditionJson,
					BalanceCondition.class);
			String expression = condition.getExpression();
			// The test is on the expression part alone; the description and JSON are stored only
			// when it is blank.
			if (StringUtils.isNoneBlank(expression)) {
				this.getView().showTipNotification(ResManager.loadKDString("高级过滤条件暂不支持，请关注后续版本。", "RuleEdit_4",
						"bos-biz-balance"));
				return;
			}

			// Stores the readable description for display and the full JSON for reopening the
			// editor.
			getModel().setValue("datafilter", condition.getExprDesc());
			getModel().setValue("datafilterformula_tag", conditionJson);
		}
	}

	/**
	 * 显示表达式编辑器
	 * 
	 */
	private void showFormulaForm(String formulaJson, String fieldNodes, String sourceCtrlKey) {

		// Opens the "botp_formula" editor modally with the current formula JSON and the serialized
		// field tree; the function type list is passed empty.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_formula");
		showParameter.getCustomParams().put("formula", formulaJson);
		showParameter.getCustomParams().put("treenodes", fieldNodes);

		String funcsXML = "";
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		// The close callback carries sourceCtrlKey as its action id, which closedCallBack uses to
		// route the result.
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private PropTreeBuildOption getColMatchTreeOp(IDataEntityProperty balPro, String balField) {

		// A balance column missing from the balance table is reported as a metadata design error
		// instead of building a tree.
		if (balPro == null) {
			throw new KDBizException(ResManager.loadKDString("余额表中不存在属性{0}，请检查元数据是否设计正确。", "RuleEdit_5",
					"bos-biz-balance", balField));
		}

		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);
		// The tree is limited to properties compatible with the balance column, with the primary
		// key and all master properties included.
		ops.setMatchedProperty(balPro);
		ops.setIncludeAllMasterProps(true);
		return ops;
	}

	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {

		// Labels are changed on the caller's tree before it is serialized, so nodes added by
		// appendMidNode are labelled too.
		appendNumber4Node(srcBillNode, 0);

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private void appendNumber4Node(TreeNode srcBillNode, int loopCount) {
		// Recursion stops past depth 10, so at most eleven levels get labels; a null node is
		// skipped.
		if (srcBillNode == null || loopCount > 10) {
			return;
		}

		// Example: a node with text "Date" and id "bizdate" becomes "Date(bizdate)".
		srcBillNode.setText(srcBillNode.getText() + "(" + srcBillNode.getId() + ")");

		List<TreeNode> children = srcBillNode.getChildren();
		if (children == null) {
			return;
		}

		loopCount++;
		for (TreeNode child : children) {
			appendNumber4Node(child, loopCount);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		// Dispatches on the F7 property name; other names pass through unchanged.
		String name = evt.getProperty().getName();
		switch (name) {
		case "bal":
			addBalanceTBFilter(evt);
			break;
		case "logiccol":
			selectLogicCol(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * The cast assumes the F7 opens a list form.
	 */
	private void selectLogicCol(BeforeF7SelectEvent evt) {
		// 改为单选
		((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false);
	}

	private void addBalanceTBFilter(BeforeF7SelectEvent evt) {

		// 只显示非模板的余额表
		ListFilterParameter fs = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		QFilter f = new QFilter("istemplate", "=", "0");
		fs.getQFilters().add(f);
	}

	/**
	 * 显示条件表达式编辑器
	 * 
	 */
	private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String fieldKey) {

		// Without an entity number no editor opens.
		if (StringUtils.isBlank(entityNumber)) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_condition");
		// Same modal pattern as showFormulaForm, but on "botp_condition" and with the entity
		// number added.
		showParameter.setCustomParam("formula", conditionJson);
		showParameter.setCustomParam("entitynumber", entityNumber);
		showParameter.setCustomParam("treenodes", fieldNodes);

		String funcsXML = "";
		showParameter.setCustomParam("functiontypes", funcsXML);
		showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Every property change marks the data changed before dispatching; checkDataChanged reads
		// this flag when the form closes.
		getModel().setDataChanged(true);

		IDataEntityProperty prop = e.getProperty();

		// A display field ending in "name" clears its paired code when its text was erased; the
		// other cases reset fields that depend on the changed one.
		switch (prop.getName()) {
		case "bill":
			srcBillChanged(e);
			break;
		case "bal":
			balEntityChanged(e);
			break;
		case "dimvaltype":
			dimValTypeChanged(e);
			break;
		case "occvaltype":
			occValTypeChanged(e);
			break;
		case "dimexpr":
			dimExprChanged(e);
			break;
		case "occbillcolname":
			occBillColChanged(e);
			break;
		case "dimbillcolname":
			dimBillColChanged(e);
			break;
		case "logicsrcname":
			logicBillColChanged(e);
			break;
		case "occavbqty":
			occAvbQtyChanged(e);
			break;
		case "sortcolname":
			sortColChanged(e);
			break;
		case "periodqtytype":
			periodQtyTypeChanged(e);
			break;
		case "periodpolicy":
			periodPolicyChanged(e);
			break;
		case "periodfieldname":
			periodColChanged(e);
			break;
		case "bizdatefieldname":
			bizDateColChanged(e);
			break;
		case "yearfieldname":
			yearColChanged(e);
			break;
		case "monthfieldname":
			monthColChanged(e);
			break;
		case "billmaincolname":
			billMainColChanged(e);
			break;
		default:
			break;
		}
	}

	private void logicBillColChanged(PropertyChangedArgs e) {

		// The row comes from the first entry in the change set; other rows in the same set are not
		// handled.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("logicsrc", rowIndex);
	}

	private void dimExprChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String val = (String) model.getValue("dimexpr", rowIndex);
		if (StringUtils.isBlank(val)) {
			// Clearing the description also clears the stored formula JSON, so the editor does not
			// reopen with a stale formula.
			model.setValue("dimexprformula_tag", null, rowIndex);
		}
	}

	private void billMainColChanged(PropertyChangedArgs e) {
		setNull4Col("billmaincol");
	}

	private void monthColChanged(PropertyChangedArgs e) {
		setNull4Col("monthfield");
	}

	private void yearColChanged(PropertyChangedArgs e) {
		setNull4Col("yearfield");
	}

	private void bizDateColChanged(PropertyChangedArgs e) {
		setNull4Col("bizdatefield");
	}

	private void periodColChanged(PropertyChangedArgs e) {
		setNull4Col("periodfield");
	}

	private void periodPolicyChanged(PropertyChangedArgs e) {
		// A new policy invalidates the period, year, month and business date fields, since year
		// and month may now be picked from a different entity.
		clearSelectCols("periodfield", "yearfield", "monthfield", "bizdatefield");
	}

	private void clearSelectCols(String... cols) {
		IDataModel model = getModel();
		for (String col : cols) {
			// Both the code and its "name" display field are cleared.
			model.setValue(col, null);
			model.setValue(col + "name", null);
		}
	}

	private void periodQtyTypeChanged(PropertyChangedArgs e) {
		RuleBindHandler.periodQtyTypeChanged(this.getView());
	}

	private void setNull4EntryCol(String col, int rowIndex) {

		IDataModel model = this.getModel();
		// The code is cleared only when the display text is blank, so typing other text keeps the
		// old code.
		String val = (String) model.getValue(col + "name", rowIndex);
		if (StringUtils.isBlank(val)) {
			model.setValue(col, null, rowIndex);
		}
	}

	private void setNull4Col(String col) {
		IDataModel model = this.getModel();
		// Header-level counterpart of setNull4EntryCol.
		String nameVal = (String) model.getValue(col + "name");
		if (StringUtils.isBlank(nameVal)) {
			model.setValue(col, null);
		}
	}

	private void sortColChanged(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("sortcol", rowIndex);
	}

	private void occAvbQtyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String val = (String) model.getValue("occavbqty", rowIndex);
		if (StringUtils.isBlank(val)) {
			model.setValue("occavbqtyformula", null, rowIndex);
		}
	}

	private void dimBillColChanged(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("dimbillcol", rowIndex);
	}

	private void occBillColChanged(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("occbillcol", rowIndex);
	}

	private void srcBillChanged(PropertyChangedArgs e) {
		// A new source bill invalidates its filter, entry configuration, operation selection and
		// the picked period fields; periodPolicyChanged ignores its argument, so null is passed.
		resetDataFilter();
		RuleBindHandler.setEntryConfig(this.getView(), null);
		RuleUtil.reSetOpSelect(this.getView());
		periodPolicyChanged(null);
	}

	private void resetDataFilter() {
		this.getModel().setValue("datafilter", null);
		this.getModel().setValue("datafilterformula_tag", null);
	}

	/**
	 * 余额表变更时，处理如下： 1.期间类型的余额表，期间数量取数类型设为2 2.重设分组列取值方式 3.重设分录配置
	 * 
	 */
	private void balEntityChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		DynamicObject data = model.getDataEntity();
		DynamicObject bal = data.getDynamicObject("bal");

		// A cleared "bal" counts as non-period; non-period tables keep whatever period quantity
		// type is already set.
		boolean isPeriodBal = bal != null && "period".equals(bal.getString("balancetype"));
		if (isPeriodBal) {
			model.setValue("periodqtytype", "2");
		}

		RuleBindHandler.setDimValtypes(this.getView());
		RuleBindHandler.setEntryConfig(this.getView(), null);
	}

	/**
	 * 取数方式为5时，清空对应字段
	 * 
	 */
	private void occValTypeChanged(PropertyChangedArgs e) {

		IDataModel model = this.getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String typeStr = (String) model.getValue("occvaltype", rowIndex);
		// Only value type "5" clears the row's bill column and available-quantity formula; other
		// types keep them.
		if ("5".equals(typeStr)) {
			model.setValue("occbillcol", null, rowIndex);
			model.setValue("occbillcolname", null, rowIndex);
			model.setValue("occavbqty", null, rowIndex);
			model.setValue("occavbqtyformula", null, rowIndex);
		}
	}

	/**
	 * 取数方式改变时，处理如下： 1.如果取数方式是0、4、6，将其他取数方式对应的字段值清空 2.如果取数方式不是5，清空该列对应的排序列
	 * 3.联动更新更新类型
	 */
	private void dimValTypeChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		int index = e.getChangeSet()[0].getRowIndex();
		String typeStr = (String) model.getValue("dimvaltype", index);

		// Case "0" clears the expression, "4" clears the expression and the bill column, "6"
		// clears the bill column; other types keep both.
		switch (typeStr) {
		case "0":
			model.setValue("dimexpr", null, index);
			model.setValue("dimexprformula_tag", null, index);
			break;
		case "4":
			model.setValue("dimexpr", null, index);
			model.setValue("dimexprformula_tag", null, index);
			model.setValue("dimbillcol", null, index);
			model.setValue("dimbillcolname", null, index);
			break;
		case "6":
			model.setValue("dimbillcol", null, index);
			model.setValue("dimbillcolname", null, index);
			break;
		default:
			break;
		}

		// 取数方式不是5时，清空可能存在的排序数据
		if (!"5".equals(typeStr)) {
			// Matches by the dimension's balance column, which is the id getSortCols collects for
			// type "5" rows.
			String balCol = (String) model.getValue("dimbalcol", index);
			clearSortCol(balCol);
		}

		calUpdatePolicy();
	}

	private void clearSortCol(String col) {

		IDataModel model = getModel();
		int count = model.getEntryRowCount("sortentry");
		List<Integer> indexs = new ArrayList<>(8);
		for (int i = 0; i < count; i++) {
			String sortCol = (String) model.getValue("sortcol", i);
			// Blank sort rows are skipped.
			if (StringUtils.isBlank(sortCol)) {
				continue;
			}

			// Only the part before the first dot is compared: for col "material", sort values
			// "material" and "material.number" both match, "qty" does not.
			String[] strArr = sortCol.split("\\.");
			if (col.equals(strArr[0])) {
				indexs.add(i);
			}
		}

		if (indexs.isEmpty()) {
			return;
		}

		// Indexes are gathered first and deleted in one call, so rows do not shift under the loop.
		int[] indexArr = new int[indexs.size()];
		int i = 0;
		for (Integer index : indexs) {
			indexArr[i++] = index;
		}
		model.deleteEntryRows("sortentry", indexArr);
	}

	private void calUpdatePolicy() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("dimentry");

		// Any dimension row with value type "5" sets the policy to "1"; with none, or no rows at
		// all, it is "0" and the whole sort entry is emptied.
		boolean matchAll = true;
		for (DynamicObject entry : entrys) {
			if ("5".equals(entry.getString("dimvaltype"))) {
				matchAll = false;
				break;
			}
		}

		model.setValue("updatepolicy", matchAll ? "0" : "1");
		if(matchAll) {
			this.getModel().deleteEntryData("sortentry");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		// Only the "save" operation is handled here.
		String key = e.getOperateKey();
		switch (key) {
		case "save":
			doSave(e);
			break;
		default:
			break;
		}
	}

	private void doSave(AfterDoOperationEventArgs e) {
		OperationResult result = e.getOperationResult();
		// A failed save operation leaves the rule unwritten.
		if (!result.isSuccess()) {
			return;
		}

		// The cached rule is the base: the form's full data is packaged into it before
		// BalanceUpdateRuleWriter persists it.
		BalanceUpdateRuleMetadata rule = getCachedRuleMetaData();
		DynamicObject data = getModel().getDataEntity(true);
		RulePackager.packageRule(rule, data);

		Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(rule);
		// A refused save shows the writer's message and leaves the form's data changed.
		if (!(boolean) saveResult.get("success")) {
			getView().showTipNotification((String) saveResult.get("message"));
			return;
		}

		// Clearing the flag lets the form close without the unsaved-changes prompt.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Only closes that ask for a change check are intercepted.
		if (!e.isCheckDataChange()) {
			return;
		}

		if (checkDataChanged(e)) {
			// The close is cancelled and replaced by a confirmation; confirmCallBack closes the
			// form when the user picks Yes.
			e.setCancel(true);

			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);

			Map<Integer, String> btnNameMaps = new HashMap<>();
			// Cancel is labelled as returning to edit and Yes as exiting directly.
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "RuleEdit_6", "bos-biz-balance"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "RuleEdit_7", "bos-biz-balance"));

			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "RuleEdit_8",
					"bos-biz-balance");
			// Turns literal backslash-r backslash-n text in the loaded message into a real line
			// break; a blank message passes through.
			msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;

			this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
					btnNameMaps);

			return;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if (!"close".equals(e.getCallBackId()) || e.getResult() != MessageBoxResult.Yes) {
			return;
		}
		// The flag is cleared before closing so beforeClosed finds no change and does not cancel
		// this close again.
		getModel().setDataChanged(false);
		this.getView().close();
	}

	private boolean checkDataChanged(BeforeClosedEvent e) {
		// Both the changed flag and a non-blank change description are needed; a flag set with no
		// recorded change does not block closing.
		return getModel().getDataChanged() && StringUtils.isNotBlank(getModel().getChangeDesc());
	}

}
