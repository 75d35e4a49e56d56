/*
 * Serves a list page of balance update rules that has a left tree of business clouds and their
 * apps. When the server is a production environment, toolbar items that change configuration are
 * cancelled. After a new, copy, ext or inherit operation succeeds, the matching handler builds new
 * rule metadata from the selected rule, saves it with BalanceUpdateRuleWriter and reports through
 * checkSaveResult. Hyperlink clicks and "new" open the rule edit form in a new tab, and closing it
 * refreshes the list. Tree nodes are built from all clouds and apps and cached as JSON in the page
 * cache. The last clicked node id becomes a bizappid filter through nodeClickFilter.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.devportal.plugin.botp.BOTPListFilePlugin;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * 余额更新规则的列表页面。
 */
public class RuleTreeList extends BOTPListFilePlugin {

	/**
	 * These operation keys are matched against the operate key in afterDoOperation. Op_Modify is
	 * used instead as the close-callback action id of the edit form.
	 */
	private static final String Op_Add = "new";
	private static final String Op_Copy = "copy";
	private static final String Op_Modify = "modify";
	private static final String Op_Ext = "ext";// extend
	private static final String Op_Inherit = "inherit";

	/**
	 * The rule field that the tree selection filters on.
	 */
	private static final String KEY_BIZAPPID = "bizappid";
	/**
	 * The tree button panel, which initTreeToolbar hides.
	 */
	private static final String PNL_TREEBTNLIST = "flexpanel_treebtn";
	
	/**
	 * Page cache key for the serialized tree nodes. refreshNode and nodeClickFilter both read it.
	 */
	private static final String CACHE_APPNODES = "appnodes";
	/**
	 * Id of the last clicked tree node, held as text. It stays null until a node is clicked.
	 */
	private String currNodeId;

	/**
	 * 生产环境下禁止执行修改配置的工具栏操作
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		if (EnvTypeHelper.isProductEnv()) {// 版本发布到生产环境的服务器上。
			String itemKey = evt.getItemKey();
			if ("bar_new".equals(itemKey) || "bar_copy".equals(itemKey)
					|| "bar_ext".equals(itemKey) || "bar_inherit".equals(itemKey)
					|| "bar_delete".equals(itemKey) || "btncheckin".equals(itemKey)
					|| "commit".equals(itemKey) || "push".equals(itemKey)
					|| "revert".equals(itemKey) || "pull".equals(itemKey)
					|| "btnimport".equals(itemKey)) {
				getView().showTipNotification(ResManager.loadKDString("生产环境不能直接调整配置，请在开发环境修改验证后，发布到生产环境。", "RuleEdit_9", "bos-biz-balance", new Object[0]));
				// Cancelling stops the listed items before their operation runs. Other items, and
				// every item outside production, pass through.
				evt.setCancel(true);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		// 操作未成功时不处理
		if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
			return;
		}
		
		// Only these four keys need follow-up work after success. Every other key, including
		// modify, falls to default.
		switch (e.getOperateKey()) {
		case Op_Add:
			doAdd();
			break;
		case Op_Copy:
			doCopy(e);
			break;
		case Op_Ext:
			doExt(e);
			break;
		case Op_Inherit:
			doInherit(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击超链接，弹出编辑页面。
	 * @param e
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		
		e.getRowIndex();
		// The rule id comes from the list's focused row, not from the event.
		String ruleId = (String) ((IListView)this.getView()).getFocusRowPkId();
		showRuleEditForm(ruleId);
	}
	
	// “新增”一张单子
	private void doAdd() {
		// An empty id tells the edit form to create a new rule.
		showRuleEditForm("");
	}

	private void doCopy(AfterDoOperationEventArgs e) {
		
		String ruleId = getSelectedRuleId(); // 选中的规则的Id
		// 如果当前选择的规则数据是扩展数据，转换为主版本数据后再复制。
		IDataEntityType dType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		// The design record is read only to check devType, where "2" marks an extension (the value
		// doExt sets). An extension is copied from its master instead.
		DesignBalanceRuleMeta designMeta = (DesignBalanceRuleMeta) BusinessDataReader.read(ruleId, dType, false);
		if ("2".equals(designMeta.getDevType())) {
			ruleId = designMeta.getMasterId();
		}
		
		// 基于"当前选择的规则"复制出另一条规则。
		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
		BalanceUpdateRuleMetadata sourceMeta = reader.loadMeta(ruleId, true);
		
		BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
		BalanceUpdateRuleMetadata copyRule = template.CreateBlankRule();// 复制后的规则元数据
		copyRule.setRuleElement(sourceMeta.getRuleElement()); // 设置规则元素
		// 中文名称
		copyRule.getName().setLocaleValue_zh_CN(sourceMeta.getName().getLocaleValue_zh_CN());
		// 复制后的规则名称，"xxxx规则_复制"
		String suffix = ResManager.loadKDString("复制", "RuleTreeList_4", "bos-biz-balance");
		// For example, a source named "Stock rule" with the suffix "Copy" gives "Stock rule_Copy".
		copyRule.getName().setLocaleValue(sourceMeta.getName().getLocaleValue() + "_" + suffix);
		
		copyRule.setNumber(copyRule.getId());// 以新规则的Id作为编码
		copyRule.setBizappId(sourceMeta.getBizappId());// 把 新数据的 业务应用ID 也设置为 所在的业务应用ID。
		copyRule.setIsv(ISVService.getISVInfo().getId());
		copyRule.setCreateDate(TimeServiceHelper.now());
		copyRule.getRuleElement().setCustStatus("2");// 复制后的规则，定制状态设置为 2
		
		
		// 保存并返回结果
		Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(copyRule);
		checkSaveResult(e, saveResult, ResManager.loadKDString("复制成功。", "RuleTreeList_0", "bos-biz-balance"));
	}

	/**
	 * “扩展”操作
	 * @param e
	 */
	private void doExt(AfterDoOperationEventArgs e) {
		
		String ruleId = getSelectedRuleId();
		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
		// A rule may be extended only once. The check runs before any metadata is loaded.
		if (reader.hadExtRules(ruleId)) {
			getView().showTipNotification(ResManager.loadKDString("您选择的规则已有扩展规则，不能再次扩展。", "RuleTreeList_1", "bos-biz-balance"));
			return;
		}

		// 获取当前选中的规则元数据
		BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(ruleId, false, true);
		// The parent id is set while getId still returns the source rule's id, because the id is
		// replaced further down.
		ruleMetadata.setParentId(ruleMetadata.getId());
		// 规则扩展的主版本 
		if (StringUtils.isBlank(ruleMetadata.getMasterId())) {
			// A rule with no master becomes the master of its extension. An extension of an
			// extension keeps the master it already had.
			ruleMetadata.setMasterId(ruleId);
		}
		// 更新继承链路
		String inheritPath = ruleMetadata.getInheritPath();
		// For example, source id A with an empty path gives "A", and source id B with path "X"
		// gives "X,B".
		if (StringUtils.isBlank(inheritPath)) {
			inheritPath = ruleMetadata.getId();
		} else {
			inheritPath = inheritPath + "," + ruleMetadata.getId();
		}
		ruleMetadata.setInheritPath(inheritPath);
		// 设置开发模式
		ruleMetadata.setDevType("2");
		// 获取规则原来的扩展级别+1
		ruleMetadata.setExtLevel(ruleMetadata.getExtLevel() + 1);
		
		// 设置扩展规则的Id、编码、名称、isv
		ruleMetadata.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
		// For example, number "R001" becomes "R001_ext".
		ruleMetadata.setNumber(ruleMetadata.getNumber()+ "_ext");
		ruleMetadata.getName().setLocaleValue_zh_CN(ruleMetadata.getName().getLocaleValue_zh_CN());
		String suffix = ResManager.loadKDString("扩展", "RuleTreeList_5", "bos-biz-balance");
		ruleMetadata.getName().setLocaleValue(ruleMetadata.getName().getLocaleValue() + "_" + suffix);
		ruleMetadata.setIsv(ISVService.getISVInfo().getId());
		// 设置最后修改时间、修改者
		ruleMetadata.setModifyDate(TimeServiceHelper.now());
		ruleMetadata.setModifierId(RequestContext.getOrCreate().getUserId());
		
		// 保存
		Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(ruleMetadata);
		checkSaveResult(e, saveResult, ResManager.loadKDString("扩展成功。", "RuleTreeList_2", "bos-biz-balance"));
	}

	/**
	 * 提供继承能力的开发模式：继承“余额更新规则”
	 * 
	 * @param e
	 */
	private void doInherit(AfterDoOperationEventArgs e) {
		// Inheriting makes an independent rule: devType "1" and an empty master id. When the
		// selection is an extension, the rule is built from that extension's master instead.
		String ruleId = getSelectedRuleId();
		
		// 如果当前选择的规则数据是扩展数据，转换为主版本数据后再继承。
		IDataEntityType dType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		DesignBalanceRuleMeta designMeta = (DesignBalanceRuleMeta) BusinessDataReader.read(ruleId, dType, false);
		if (designMeta.getDevType().equals("2")) {
			ruleId = designMeta.getMasterId();
		}
		
		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
		BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(ruleId, false, true);
		
		// As in doExt, the parent id and inherit path must take the source id before it is
		// replaced.
		ruleMetadata.setParentId(ruleMetadata.getId());
		// 主版本Id置为空
		ruleMetadata.setMasterId("");
		
		// 设置继承链路 
		String inheritPath = ruleMetadata.getInheritPath();
		if (StringUtils.isBlank(inheritPath)) {
			inheritPath = ruleMetadata.getId();
		} else {
			inheritPath = inheritPath + "," + ruleMetadata.getId();
		}
		ruleMetadata.setInheritPath(inheritPath);
		// 设置开发模式
		ruleMetadata.setDevType("1");
		
		// 设置新数据的Id
		ruleMetadata.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
		// The number is the new id itself, whereas doExt appends "_ext" to the old number.
		ruleMetadata.setNumber(ruleMetadata.getId());
		ruleMetadata.getName().setLocaleValue_zh_CN(ruleMetadata.getName().getLocaleValue_zh_CN());
		String suffix = ResManager.loadKDString("继承", "RuleTreeList_6", "bos-biz-balance");
		ruleMetadata.getName().setLocaleValue(ruleMetadata.getName().getLocaleValue() + "_" + suffix);
		ruleMetadata.setIsv(ISVService.getISVInfo().getId());
		
		// 设置最后修改时间、修改者
		ruleMetadata.setModifyDate(TimeServiceHelper.now());
		ruleMetadata.setModifierId(RequestContext.getOrCreate().getUserId());
		
		// 设置定制状态
		ruleMetadata.getRuleElement().setCustStatus("2");
		
		// 保存元数据
		Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(ruleMetadata);
		checkSaveResult(e, saveResult, ResManager.loadKDString("扩展成功。", "RuleTreeList_2", "bos-biz-balance"));
	}

	/**
	 * 弹页面，编辑规则。
	 * 
	 * @param ruleId
	 *            要编辑的规则的Id。如果空，表示“新增”操作。
	 */
	private void showRuleEditForm(String ruleId) {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bal_balanceupdateruleedit");
		// The form opens in a new main tab, not as a modal. Its close reaches closedCallBack under
		// Op_Modify.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 要编辑的规则的Id
		showParameter.setCustomParam("ruleid", ruleId);
		// 回调事件
		CloseCallBack closeCallBack = new CloseCallBack(this, Op_Modify);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}
	
	/**
	 * 接收弹出页面的关闭事件。
	 * @param e
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e)
	{
		super.closedCallBack(e);
		
		String actionId = e.getActionId();
		// Only the edit form's close is handled. Any other action id is ignored.
		switch (actionId)
		{
		// 规则被修改后，刷新列表。
		case Op_Modify:
			
			AbstractListView view = (AbstractListView) getView();
			// Only the list data is reloaded. The left tree is not rebuilt.
			view.setNeedRefreshTree(false);
			view.refresh();
			
			break;
			
		default:
			break;
		}
	}
	
	// 根据操作的成败，显示不同的信息
	private void checkSaveResult(AfterDoOperationEventArgs e, Map<String, Object> saveResult, String successMessage) {
		
		// saveResult is expected to hold a boolean under "success" and, on failure, a String under
		// "message".
		boolean success = (boolean) saveResult.get("success");
		if (success) {
			// Setting cancelRefresh to false on the operation source makes the list refresh once
			// the operation ends.
			getView().showSuccessNotification(successMessage);
			((IEntityOperate) e.getSource()).setCancelRefresh(false);// 操作执行完后，界面执行刷新
		} else {
			// 提示操作失败的信息。
			String message = (String) saveResult.get("message");
			getView().showTipNotification(message);
		}
	}

	// 获取【当前选中行】的规则Id
	private String getSelectedRuleId() {

		// 检查是否选中了要操作的规则
		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		// Throwing here aborts copy, ext and inherit before anything is read. The exception
		// carries the prompt to select data.
		if (rows == null || rows.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "RuleTreeList_3", "bos-biz-balance"));
		}

		// Only the first selected row is used when several are selected.
		return String.valueOf(rows.get(0).getPrimaryKeyValue());
	}
	
	
	/*-----------------------------------业务应用的左侧树形列表---------------------------------------------*/
	
	public void initTreeToolbar(EventObject e) {
		// Hides the tree's button panel.
		getView().setVisible(false, PNL_TREEBTNLIST);
	}
	
	/**
	 * Finds the refreshed node among the cached roots and, through getTreeNode with 5, below each
	 * root. When the id is blank or nothing matches, all root nodes are returned as children. When
	 * a node is found, no children are set.
	 */
	public void refreshNode(RefreshNodeEvent e) {
		
		List<TreeNode> nodes = getCacheTreeNodes(this, CACHE_APPNODES);
		
		// 查找刷新的节点，并以节点ID进行刷新
		TreeNode currNode = null;
		String nodeId = (String) e.getNodeId();
		if (StringUtils.isNotBlank(nodeId)) {
			for (TreeNode node : nodes) {

				if (StringUtils.equals(node.getId(), nodeId)) {
					currNode = node;
					break;
				} else {

					// A root that does not match is searched beneath it, and the loop stops at the
					// first hit.
					currNode = node.getTreeNode(nodeId, 5);
					if (currNode != null)
						break;
				}
			}
		}

		if (currNode == null) {
			e.setChildNodes(nodes);
		}
	}
	
	/**
	 * 左侧树节点单击事件
	 * 
	 * @param e 事件参数
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		
		// String.valueOf turns a null node id into "null". The id is stored before super runs so
		// that it is already set during super's handling.
		currNodeId = String.valueOf(e.getNodeId());// 当前选择的节点Id
		super.treeNodeClick(e);
	}
	
	protected QFilter nodeClickFilter() {
		
		// Yields null when the node matches no cloud and no app.
		return buildAppQFilter(currNodeId, CACHE_APPNODES);
	}

	/**
	 * 从缓存中，获取树节点数据。
	 * 如果缓存中还未设置数据，读取所有树节点，并存入到缓存中
	 * 
	 * @param plugin 当前插件
	 * @param cacheKey  页面缓存的Key
	 * @return
	 */
	public static List<TreeNode> getCacheTreeNodes(AbstractFormPlugin plugin, String cacheKey) {
		
		List<TreeNode> treeNodes;
		// The first call on a page fills the cache, and later calls deserialize from it instead of
		// querying the services again.
		String json = plugin.getPageCache().get(cacheKey);
		
		if (StringUtils.isBlank(json)) {
			// 缓存中无数据，重新读取。并设置到缓存中
			treeNodes =  loadAppNodes();
			setCacheTreeNodes(plugin, cacheKey, treeNodes);
		} else {
			treeNodes = SerializationUtils.fromJsonStringToList(json, TreeNode.class);
		}
		
		return treeNodes;
	}

	/**
	 * 设置树节点数据到缓存中
	 * 
	 * @param plugin
	 * @param cacheKey
	 */
	public static void setCacheTreeNodes(AbstractFormPlugin plugin, String cacheKey, List<TreeNode> treeNodes) {
		
		String json = SerializationUtils.toJsonString(treeNodes);
		plugin.getPageCache().put(cacheKey, json);
	}
	
	/**
	 * 获取所有的树列表节点
	 * @return 所有的树列表节点
	 */
	public static List<TreeNode> loadAppNodes() {
		
		// The map keyed by node id merges clouds and apps so that children can be linked by
		// parentid.
		Map<String, TreeNode> allNodes = new HashMap<>(16);
		
		List<TreeNode> cloudNodes = getCloudData();
		for (TreeNode node : cloudNodes) {
			allNodes.put(node.getId(), node);
		}
		
		List<TreeNode> appNodes = getAppData();
		for (TreeNode node : appNodes) {
			allNodes.put(node.getId(), node);
		}
		
		// Each node is attached to the node whose id equals its parentid. Clouds have parentid
		// "0", which matches no node, so they stay roots. An app whose cloud is not in the map is
		// attached nowhere and is left out of the cloud tree that is returned.
		for (TreeNode node : allNodes.values()) {
			
			TreeNode parentNode = allNodes.get(node.getParentid());
			if (parentNode != null) {
				parentNode.addChild(node);
			}
		}
		
		return cloudNodes;
	}
	
	private static List<TreeNode> getCloudData() {
		
		List<TreeNode> cloudNode = new ArrayList<>();

		DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
		for(DynamicObject cloud : clouds) {
			
			TreeNode node = new TreeNode();
			
			// For example, cloud id 123 gives "cloud/123", the same form getAppData builds from an
			// app's "bizcloud" as its parent id.
			String nodeID = ("cloud" + '/' +cloud.getString("id"));
			// The node text is name(number), for example "Finance(FI)".
			node.setText(cloud.getString("name") + "(" + cloud.getString("number") + ")");
			node.setParentid("0");
			node.setId(nodeID);
			cloudNode.add(node);			
		}		
		return cloudNode;
	}
	
	private static List<TreeNode> getAppData() {
		
		List<TreeNode> appNode = new ArrayList<>();
		DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
		for(DynamicObject app : apps) {
			
			TreeNode node = new TreeNode();
			String parentId = ("cloud" + '/' + app.getString("bizcloud"));
			String nodeID = app.getString("id");

			node.setId(nodeID);
			node.setParentid(parentId);
			node.setText(app.getString("name") + "(" + app.getString("number") + ")");
			appNode.add(node);
		}		
		return appNode;
	}
	
	/**
	 * 根据当前选择的树节点组装过滤条件
	 */
	public QFilter buildAppQFilter(String nodeId, String nodesCacheKey) {
		
		// Stops at the first root that matches. For example, a cloud with apps a1 and a2 gives
		// bizappid in (a1, a2), app a1 gives bizappid = a1, and an id that matches nothing gives
		// null.
		List<String> appIds = new ArrayList<>();
		List<TreeNode> bizCloudNodes = getCacheTreeNodes(this, nodesCacheKey);
		for (TreeNode bizCloudNode : bizCloudNodes) {
			
			if (searchBizNode(bizCloudNode, nodeId, appIds)) {
				break;
			}
		}
		
		if (appIds.isEmpty()) {
			return null;
		}
		
		// 构建查询过滤
		if (appIds.size() == 1) {
			return new QFilter(KEY_BIZAPPID, "=", appIds.get(0));
		} else {
			return new QFilter(KEY_BIZAPPID, "in", appIds.toArray(new String[appIds.size()]));
		}
	}

	private boolean searchBizNode(TreeNode bizCloudNode, String nodeId, List<String> appIds) {
		
		// When the id is not this cloud, only its direct app children are checked.
		if (!StringUtils.equals(nodeId, bizCloudNode.getId())) {
			// 不是云节点，则判断其下面的业务应用节点的ID
			if (searchAppNode(bizCloudNode, nodeId)) {
				// 当前查询的树节点是业务应用
				appIds.add(nodeId);
				return true;
			} else {
				return false;
			}
		}
		
		// 当前查询的树节点是云节点，则获取其下所有的业务应用
		if (bizCloudNode.getChildren() != null) {
			for (TreeNode appNode : bizCloudNode.getChildren()) {
				appIds.add(appNode.getId());
			}
		}
		
		// A cloud with no apps still adds its own "cloud/…" id, which gives the filter bizappid =
		// "cloud/…".
		if (appIds.isEmpty()) {
			appIds.add(nodeId);
		}
		
		return true;
	}

	/**
	 * 在业务应用节点中判断是否有当前节点
	 * @param nodeId 当前操作/查询的业务应用节点ID
	 * @return 业务应用节点中是否有当前树节点
	 */
	private boolean searchAppNode(TreeNode bizCloudNode, String nodeId) {
		
		// Only direct children are compared; deeper nodes are not searched.
		if (bizCloudNode.getChildren() != null) {
			for (TreeNode appNode : bizCloudNode.getChildren()) {
				
				if (StringUtils.equals(appNode.getId(), nodeId)) {
					return true;
				}
			}
		}

		return false;
	}
	
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		
		String entityId = e.getRefEntityId();
		switch (entityId) {
		case "bal_balanceinfo": // 选择余额表时，指定过滤条件。
			// The balance table picker is limited to non-template tables through getBalFs.
			e.addCustomQFilter(getBalFs());
			e.getCustomParams().put("showDisabledCheckbox", "false");// 不显示“禁用”复选框
			break;
			
		case "bal_balanceupdaterule": // 来源规则，选择规则
			// 不显示“禁用”复选框
			e.getCustomParams().put("showDisabledCheckbox", "false");
			break;
		default:
			break;
		}
    }
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent e) {
		
		super.filterColumnSetFilter(e); 
		
		String key = e.getFieldName();
		// Column filters on balance table fields get the same non-template limit as the F7 picker.
		if (key.startsWith("balancetablenumber.")) { 
			e.addCustomQFilter(getBalFs());
		}
	}
	
	private QFilter getBalFs() {
		// A value of "0" in istemplate marks a non-template balance table.
		return new QFilter("istemplate", "=", "0");
	}

    protected BOTPFileUtil createFileUtil(){		
		
		return new BOTPFileUtil("bur");
	}

}
