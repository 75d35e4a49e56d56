// Stand-in of the platform: only what the balance module calls.
package kd.bos.host.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.AppConfig;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One open page (form, list or report) of the stand-in host. It opens with the plugins its
 * metadata names, fires their events in the platform's order, and keeps what the page shows
 * (messages, confirms, opened forms, control states) so that a caller can drive the page as a user
 * would and read the outcome.
 */
public class FormHost {

    /** Kind of page. */
    public enum Kind { FORM, LIST, REPORT }

    /** Key of the grid of a report form. */
    public static final String REPORT_LIST = "reportlistap";

    private final Kind kind;
    private final FormShowParameter showParameter;
    private final String formId;
    private final JSONObject meta;
    private final FormHost parent;
    private final FormView view;
    private final HostDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Set<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    private final Map<String, Set<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Deque<ConfirmCallBackListener> confirms = new ArrayDeque<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Object> clientActions = new LinkedHashMap<>();
    private boolean closed;
    private Object returnData;

    // list state
    private final List<DynamicObject> rows = new ArrayList<>();
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private QFilter treeFilter;

    // report state
    private List<AbstractReportColumn> columns = new ArrayList<>();

    private FormHost(FormShowParameter showParameter, FormHost parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter) showParameter;
            this.formId = lsp.getBillFormId() != null ? lsp.getBillFormId() : lsp.getFormId();
            this.meta = FormMeta.get(formId);
            this.kind = Kind.LIST;
        } else {
            this.formId = showParameter.getFormId();
            this.meta = FormMeta.get(formId);
            this.kind = showParameter instanceof ReportShowParameter || "report".equals(meta.getString("type"))
                    ? Kind.REPORT : Kind.FORM;
        }
        this.view = kind == Kind.LIST ? new ListView(this) : new FormView(this);
        if (kind == Kind.LIST) {
            this.model = null;
        } else {
            Object pk = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
            DynamicObject data = isBlankPk(pk) ? BusinessDataServiceHelper.newDynamicObject(formId)
                    : BusinessDataServiceHelper.loadSingle(pk, formId);
            this.model = new HostDataModel(this, MetadataServiceHelper.getDataEntityType(formId), data, isBlankPk(pk));
        }
        JSONArray names = meta.getJSONArray(kind == Kind.LIST ? "listPlugins" : "plugins");
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) AppConfig.newInstance(names.getString(i));
                plugin.setView(view);
                plugins.add(plugin);
            }
        }
    }

    // ---------------------------------------------------------------- opening

    /**
     * Opens the page the parameter names: a list for a {@link ListShowParameter}, a report for a
     * {@link ReportShowParameter} or a report form, else a form with new data, or with the data of
     * the primary key of a {@link BaseShowParameter}.
     */
    public static FormHost open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form with new data. */
    public static FormHost openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens a form with the data of the primary key. */
    public static FormHost openForm(String formId, Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter);
    }

    /** Opens the list of an entity. */
    public static FormHost openList(String entityId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        return open(parameter);
    }

    /** Opens a report form; {@link #query()} runs its query. */
    public static FormHost openReport(String formId) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /**
     * Opens, as a child of this page, a form this page has shown; closing the child tells this
     * page's close callback.
     */
    public FormHost openShown(FormShowParameter shown) {
        return open(shown, this);
    }

    private static FormHost open(FormShowParameter parameter, FormHost parent) {
        FormHost host = new FormHost(parameter, parent);
        host.start();
        return host;
    }

    private void start() {
        EventObject e = new EventObject(view);
        fire(p -> p.registerListener(e));
        if (kind == Kind.LIST) {
            fireList(p -> p.initTreeToolbar(e));
            loadRows();
        } else if (model.isNew()) {
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        if (model != null) {
            model.clearChanges();
        }
    }

    // ---------------------------------------------------------------- what the page is

    public Kind getKind() {
        return kind;
    }

    public String getFormId() {
        return formId;
    }

    public FormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public FormHost getParent() {
        return parent;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** The control of the key, made on first use from the metadata; null when the page has none. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String type = declared == null ? null : declared.getString(key);
        if (type != null) {
            switch (type) {
                case "codeedit":
                    return new CodeEdit();
                case "filtergrid":
                    return new FilterGrid();
                case "entrygrid":
                    return new EntryGrid();
                case "comboedit":
                    return new ComboEdit();
                case "basedataedit":
                    return new BasedataEdit();
                case "reportlist":
                    return new ReportList();
                default:
                    return new Control();
            }
        }
        if (kind == Kind.REPORT && REPORT_LIST.equals(key)) {
            return new ReportList();
        }
        if (model == null) {
            return null;
        }
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        if (prop == null) {
            return null;
        }
        if (prop instanceof EntryProp) {
            return new EntryGrid();
        }
        if (prop instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (FormMeta.isCombo(meta, key)) {
            return new ComboEdit();
        }
        return new Control();
    }

    // ---------------------------------------------------------------- listeners plugins register

    public void addItemClickListener(AbstractFormPlugin plugin, String... toolbarKeys) {
        for (String key : toolbarKeys) {
            itemClickListeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(plugin);
        }
    }

    public void addClickListener(AbstractFormPlugin plugin, String... controlKeys) {
        for (String key : controlKeys) {
            clickListeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(plugin);
        }
    }

    // ---------------------------------------------------------------- user actions

    /**
     * Clicks an item of the page's main toolbar ("tbmain" on forms, "toolbarap" on lists and
     * reports); see {@link #itemClick(String, String)}.
     */
    public boolean itemClick(String itemKey) {
        return itemClick(kind == Kind.FORM ? "tbmain" : "toolbarap", itemKey);
    }

    /**
     * Clicks an item of a toolbar: the plugins listening to the toolbar get beforeItemClick, then,
     * unless one cancels, itemClick; an item named after an operation of the entity ("save" or
     * "bar_save") then runs that operation. Returns false when cancelled.
     */
    public boolean itemClick(String toolbarKey, String itemKey) {
        Set<AbstractFormPlugin> listeners = itemClickListeners.getOrDefault(toolbarKey, Collections.emptySet());
        Control toolbar = new Control();
        toolbar.setKey(toolbarKey);
        try {
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
            for (AbstractFormPlugin p : new ArrayList<>(listeners)) {
                p.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return false;
            }
            ItemClickEvent click = new ItemClickEvent(toolbar, itemKey);
            for (AbstractFormPlugin p : new ArrayList<>(listeners)) {
                p.itemClick(click);
            }
        } catch (KDException e) {
            showMessage("error", e.getMessage());
            return true;
        }
        String opKey = itemKey.startsWith("bar_") ? itemKey.substring(4) : itemKey;
        if (FormMeta.operation(meta, opKey) != null) {
            invokeOperation(opKey);
        }
        return true;
    }

    /** Clicks a control: the plugins listening to it get click with the control as source. */
    public void click(String controlKey) {
        Control control = getControl(controlKey);
        if (control == null) {
            control = new Control();
            control.setKey(controlKey);
        }
        EventObject e = new EventObject(control);
        try {
            for (AbstractFormPlugin p : new ArrayList<>(clickListeners.getOrDefault(controlKey, Collections.emptySet()))) {
                p.click(e);
            }
        } catch (KDException ex) {
            showMessage("error", ex.getMessage());
        }
    }

    /**
     * Runs an operation as the platform does from a form or list: plugins get beforeDoOperation,
     * the operation runs (an entity operation through OperationServiceHelper.executeOperate, a
     * form operation class named by the metadata, or the page's own refresh/close), then
     * afterDoOperation. A failure is shown as an error message.
     */
    public OperationResult invokeOperation(String operateKey) {
        JSONObject opMeta = FormMeta.operation(meta, operateKey);
        Map<String, Object> opMap = new HashMap<>();
        if (opMeta != null) {
            opMap.putAll(opMeta);
        }
        opMap.put("key", operateKey);
        String cls = opMeta == null ? null : opMeta.getString("formOperate");
        AbstractOperate operate = cls == null ? new HostOperate(this) : (AbstractOperate) AppConfig.newInstance(cls);
        operate.setView(view);
        operate.setEntityId(formId);
        operate.initialize(opMap);
        OperationResult result;
        try {
            fire(p -> p.beforeDoOperation(new BeforeDoOperationEventArgs(operate)));
            result = operate.execute();
        } catch (KDException e) {
            result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        if (!result.isSuccess()) {
            showMessage("error", result.getMessage());
        }
        OperationResult done = result;
        try {
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, done)));
        } catch (KDException e) {
            showMessage("error", e.getMessage());
        }
        if (kind == Kind.LIST && !operate.isCancelRefresh()) {
            loadRows();
        }
        return result;
    }

    /**
     * Opens the pick list of a base data field: the field's listeners get beforeF7Select with a
     * list parameter of the referenced entity. Returns the parameter shown, or null when a
     * listener cancelled. For an entry field, set the entry's current row first.
     */
    public ListShowParameter f7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        BasedataProp prop = (BasedataProp) model.getDataEntityType().findProperty(fieldKey);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(prop.getBaseEntityId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, parameter);
        try {
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(e);
            }
        } catch (KDException ex) {
            showMessage("error", ex.getMessage());
            return null;
        }
        if (e.isCancel()) {
            return null;
        }
        shownForms.add(parameter);
        return parameter;
    }

    /** The primary keys a shown list (a pick list or a list) offers under its filters. */
    public static List<Object> listChoices(ListShowParameter parameter) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(parameter.getBillFormId(), "id",
                filters(parameter.getListFilterParameter(), null), "id")) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    /** Closes the page; see {@link FormView#close()}. Returns whether it closed. */
    public boolean close() {
        if (closed) {
            return true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(view, true);
        try {
            fire(p -> p.beforeClosed(e));
        } catch (KDException ex) {
            showMessage("error", ex.getMessage());
            return false;
        }
        if (e.isCancel() || closed) {
            return closed;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(showParameter, returnData);
        }
        return true;
    }

    /**
     * A form this page showed was closed with the data it returned: its close callback's plugin
     * gets closedCallBack. Use it for forms the stand-in does not open (platform designers).
     */
    public void closeShown(FormShowParameter shown, Object data) {
        childClosed(shown, data);
    }

    private void childClosed(FormShowParameter shown, Object data) {
        if (shown.getCloseCallBack() == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, shown.getCloseCallBack().getActionId(), data);
        try {
            shown.getCloseCallBack().getPlugin().closedCallBack(e);
        } catch (KDException ex) {
            showMessage("error", ex.getMessage());
        }
    }

    /** Answers the last confirm still open: its listener gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.pop();
        try {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), result));
        } catch (KDException ex) {
            showMessage("error", ex.getMessage());
        }
    }

    /** Clicks the link in a row of a list: the row gets the focus, plugins get billListHyperLinkClick. */
    public void hyperLinkClick(int rowIndex) {
        focusRow = rowIndex;
        HyperLinkClickArgs e = new HyperLinkClickArgs(view, rowIndex);
        fireList(p -> p.billListHyperLinkClick(e));
    }

    /** Clicks a node of a list's tree. */
    public void treeNodeClick(Object nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(view, nodeId);
        fireList(p -> p.treeNodeClick(e));
    }

    /** Expands a node of a list's tree; returns the children the plugins handed back. */
    public List<TreeNode> refreshNode(Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
        fireList(p -> p.refreshNode(e));
        return e.getChildNodes();
    }

    /** Opens a pick list from a list's filter panel; returns the event the plugins filled. */
    public BeforeFilterF7SelectEvent filterF7(String refEntityId) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, refEntityId);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return e;
    }

    /** Builds the choices of a field of a list's filter panel; returns the event the plugins filled. */
    public SetFilterEvent filterColumnSetFilter(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(view, fieldName);
        fireList(p -> p.filterColumnSetFilter(e));
        return e;
    }

    /** Selects rows of a list or of a report's grid by index. */
    public void selectRows(int... rowIndexes) {
        if (kind == Kind.REPORT) {
            ((ReportList) getControl(REPORT_LIST)).getEntryState().setSelectedRows(rowIndexes.clone());
        } else {
            selectedRows = rowIndexes.clone();
        }
    }

    /** Selects the rows of a list with these primary keys. */
    public void selectPks(Object... pks) {
        List<Integer> found = new ArrayList<>();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(pk).equals(String.valueOf(rows.get(i).get("id")))) {
                    found.add(i);
                }
            }
        }
        selectedRows = found.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Sets the current row of an entry, as a click in the entry's grid does. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        model.setEntryCurrentRowIndex(entryKey, rowIndex);
    }

    // ---------------------------------------------------------------- reports

    /**
     * Runs the report's query as the platform does: a query parameter whose filter holds the
     * form's field values, verifyQuery then beforeQuery on the report form plugins, then the
     * data plugin the metadata names runs query and getColumns; the rows are kept in the grid.
     * Returns false when a plugin refused the query.
     */
    public boolean query() {
        ReportQueryParam param = showParameter instanceof ReportShowParameter
                && ((ReportShowParameter) showParameter).getQueryParam() != null
                ? ((ReportShowParameter) showParameter).getQueryParam() : new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty prop : model.getDataEntityType().getProperties()) {
            if (!(prop instanceof EntryProp)) {
                filter.addFilterItem(prop.getName(), data.get(prop.getName()));
            }
        }
        param.setFilter(filter);
        try {
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                    return false;
                }
            }
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).beforeQuery(param);
                }
            }
            AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) AppConfig.newInstance(meta.getString("reportPlugin"));
            dataPlugin.setQueryParam(param);
            try (DataSet dataSet = dataPlugin.query(param, null)) {
                ((ReportList) getControl(REPORT_LIST)).setRows(ReportRows.toRows(formId, dataSet));
            }
            columns = dataPlugin.getColumns(new ArrayList<>());
            return true;
        } catch (KDException e) {
            showMessage("error", e.getMessage());
            return false;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The columns the report's data plugin gave at the last query. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The rows of a list, or of a report's last query. */
    public List<DynamicObject> getRows() {
        if (kind == Kind.REPORT) {
            return ((ReportList) getControl(REPORT_LIST)).getRows();
        }
        return Collections.unmodifiableList(rows);
    }

    // ---------------------------------------------------------------- what the page shows

    /** Texts shown, in order: notifications, errors and confirms. */
    public List<String> getMessages() {
        List<String> texts = new ArrayList<>();
        for (String[] m : messages) {
            texts.add(m[1]);
        }
        return texts;
    }

    /** Texts shown of one kind: "tip", "success", "error" or "confirm". */
    public List<String> getMessages(String messageKind) {
        List<String> texts = new ArrayList<>();
        for (String[] m : messages) {
            if (m[0].equals(messageKind)) {
                texts.add(m[1]);
            }
        }
        return texts;
    }

    /** The forms, lists and reports this page has shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int rowIndex) {
        return enabled.getOrDefault(key + "#" + rowIndex, isEnabled(key));
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }


    /** The actions queued for the client through IClientViewProxy. */
    public Map<String, Object> getClientActions() {
        return Collections.unmodifiableMap(clientActions);
    }


    // ---------------------------------------------------------------- what the view does (FormView)

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void showMessage(String messageKind, String text) {
        messages.add(new String[] {messageKind, text});
    }

    public void showConfirm(String message, ConfirmCallBackListener callBack) {
        showMessage("confirm", message);
        confirms.push(callBack);
    }

    public void setVisible(boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(rowIndex < 0 ? key : key + "#" + rowIndex, value);
        }
    }


    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) new IPageCache() {
                @Override
                public String get(String key) {
                    return pageCache.get(key);
                }

                @Override
                public void put(String key, String value) {
                    pageCache.put(key, value);
                }
            };
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String actionName, Object param) {
                    clientActions.put(actionName, param);
                }

                @Override
                public void removeAction(String actionName) {
                    clientActions.remove(actionName);
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName() + " on a form");
    }

    /**
     * Shows the data again: a form reloads its saved data and binds it (beforeBindData,
     * afterBindData), a list queries its rows again, a report runs its query again.
     */
    public void refresh() {
        if (kind == Kind.LIST) {
            loadRows();
            return;
        }
        if (kind == Kind.REPORT) {
            query();
            return;
        }
        Object pk = model.getDataEntity().getPkValue();
        if (model.getDataEntityType().getAlias() != null && !isBlankPk(pk)
                && QueryServiceHelper.exists(formId, new QFilter[] {new QFilter("id", "=", pk)})) {
            model.reload(BusinessDataServiceHelper.loadSingle(pk, formId));
        }
        EventObject e = new EventObject(view);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        model.clearChanges();
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    // list view

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i : selectedRows) {
            selected.add(new ListSelectedRow(rows.get(i).get("id")));
        }
        return selected;
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 ? null : rows.get(focusRow).get("id");
    }


    /** The filter of the list's tree node last clicked. */
    public void setTreeFilter(QFilter treeFilter) {
        this.treeFilter = treeFilter;
    }

    private void loadRows() {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp) && prop.getAlias() != null && !prop.getAlias().isEmpty()
                    && !"id".equals(prop.getName())) {
                fields.add(prop.getName());
            }
        }
        DynamicObjectCollection found = QueryServiceHelper.query(formId, String.join(",", fields),
                filters(((ListShowParameter) showParameter).getListFilterParameter(), treeFilter), "id");
        rows.clear();
        rows.addAll(found);
        selectedRows = new int[0];
        focusRow = -1;
    }

    private static QFilter[] filters(ListFilterParameter parameter, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        filters.addAll(parameter.getQFilters());
        if (extra != null) {
            filters.add(extra);
        }
        return filters.toArray(new QFilter[0]);
    }

    // ---------------------------------------------------------------- plugin events

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                if (p instanceof AbstractListPlugin) {
                    event.accept((AbstractListPlugin) p);
                }
            }
        } catch (KDException ex) {
            showMessage("error", ex.getMessage());
        }
    }

    static boolean isBlankPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

}
