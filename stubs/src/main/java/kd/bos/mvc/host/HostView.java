// Stand-in for the host platform's form view: holds one open page and records what the user would see.
package kd.bos.mvc.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.RowItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.OperateOption;

/**
 * Runs one form page in memory and plays the client's part itself. Messages, opened forms,
 * visibility and enable states, client commands and invoked operations are kept in lists and maps
 * for reading back. Plugin events are fired directly by helper methods such as click, clickItem,
 * openF7 and close, so nothing reaches a browser as it would on the platform.
 */
public class HostView implements IFormView {
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final FormMetadata metadata;
    private final FormShowParameter parameter;
    private final boolean list;
    private final BillModel model;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }

        public Map<String, String> getAll() {
            return new LinkedHashMap<>(cache);
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final TreeListModel treeModel = new TreeListModel();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientCommands = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> listRows = new ArrayList<>();
    private HostView lastChild;
    private Object returnedData;
    private boolean closed;

    HostView(FormMetadata metadata, FormShowParameter parameter, boolean list) {
        this.metadata = metadata;
        this.parameter = parameter;
        this.list = list;
        this.model = new BillModel(metadata.getEntityType());
        model.setPlugins(plugins);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void showForm(FormShowParameter param) {
        if (param == null) {
            return;
        }
        shownForms.add(param);
        String formId = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        if (FormMetadata.load(formId) != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(param.getCustomParams()), Map.class);
            lastChild = FormHost.open(param.copyWithCustomParams(params));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String kind = metadata.getControls().get(key);
        if (kind != null) {
            String base = kind.split(":")[0];
            switch (base) {
                case "button":
                    return new Button(key, this);
                case "toolbar":
                    return new Toolbar(key, this);
                case "tree":
                    return new TreeView(key, this);
                case "tab":
                    return new Tab(key, this);
                default:
                    return new Control(key, this);
            }
        }
        if (metadata.getEntityType().getEntryType(key) != null) {
            return new EntryGrid(key, this);
        }
        DynamicProperty prop = model.getProperty(key);
        if (prop instanceof BasedataProp) {
            return new BasedataEdit(key, this);
        } else if (prop != null && "combo".equals(prop.getKind())) {
            return new ComboEdit(key, this);
        } else if (prop != null && "mulcombo".equals(prop.getKind())) {
            return new MulComboEdit(key, this);
        } else if (prop != null || toolbarOf(key) != null) {
            return new Control(key, this);
        }
        return null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(event);
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin())
                .closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnedData));
        }
    }

    /**
     * Does nothing in this stub, unlike the platform's view, which sends the model's current
     * values to the client. The two overloads below are empty in the same way.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public Object invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        return doOperation(operateKey);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientCommands.add(new Object[]{command, args});
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only IClientViewProxy is served. Every other service type gives null here.
        return type == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public TreeListModel getTreeModel() {
        return list ? treeModel : null;
    }

    void loadListRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        listRows = Arrays.asList(BusinessDataServiceHelper.load(metadata.getKey(), "id", filters.toArray(new QFilter[0])));
    }

    private String toolbarOf(String itemKey) {
        for (Map.Entry<String, String> c : metadata.getControls().entrySet()) {
            if (c.getValue().startsWith("toolbar:") && boundOperation(c.getValue(), itemKey) != null) {
                return c.getKey();
            }
        }
        return null;
    }

    private static String boundOperation(String toolbarKind, String itemKey) {
        for (String item : toolbarKind.substring("toolbar:".length()).split(",")) {
            String[] parts = item.trim().split("=");
            if (parts[0].equals(itemKey)) {
                return parts.length > 1 ? parts[1] : "";
            }
        }
        return null;
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        String entryKey = model.getEntryKeyOf(key);
        if (entryKey != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
        model.setValue(key, value, row);
    }

    public void click(String key) {
        Control control = getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : listeners) {
            l.click(new EventObject(control));
        }
    }

    public void clickItem(String itemKey) {
        String toolbarKey = toolbarOf(itemKey);
        Toolbar toolbar = toolbarKey == null ? null : getControl(toolbarKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        if (toolbar != null) {
            listeners.addAll(toolbar.getItemClickListeners());
        }
        listeners.addAll(plugins);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(event);
        }
        String operation = toolbarKey == null ? null : boundOperation(metadata.getControls().get(toolbarKey), itemKey);
        if (operation != null && !operation.isEmpty()) {
            doOperation(operation);
        }
    }

    public OperationResult doOperation(String operateKey) {
        return runOperation(operateKey, null);
    }

    private OperationResult runOperation(String operateKey, Runnable action) {
        AbstractOperate operate = new AbstractOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        if (action != null) {
            action.run();
        } else if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            result = OperationServiceHelper.executeOperate(operateKey, metadata.getKey(),
                new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
            if (result.isSuccess() && !result.getSuccessPkIds().isEmpty()) {
                model.load(result.getSuccessPkIds().get(0));
            }
        } else if ("refresh".equals(operateKey) && list) {
            loadListRows();
        } else if ("refresh".equals(operateKey)) {
            Object pk = model.getPKValue();
            boolean stored = pk instanceof Long && (Long) pk != 0L;
            if (stored) {
                model.load(pk);
            } else {
                model.setDataEntity(new DynamicObject(model.getEntityType()));
            }
            FormHost.bind(this, !stored);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        int focus = rows.length == 0 ? 0 : rows[rows.length - 1];
        grid.selectRows(rows, focus);
        RowClickEvent event = new RowClickEvent(grid);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(event);
        }
    }

    public void clickHyperLink(String fieldKey, int row) {
        String entryKey = model.getEntryKeyOf(fieldKey);
        Control source = getControl(entryKey == null ? fieldKey : entryKey);
        if (entryKey != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
        if (source instanceof EntryGrid) {
            HyperLinkClickEvent event = new HyperLinkClickEvent(source, fieldKey, row);
            for (HyperLinkClickListener l : new ArrayList<>(((EntryGrid) source).getHyperClickListeners())) {
                l.hyperLinkClick(event);
            }
        }
    }

    public void clickTreeNode(String treeKey, Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        Control tree = getControl(treeKey);
        if (tree instanceof TreeView) {
            TreeNodeEvent event = new TreeNodeEvent(tree, nodeId);
            for (TreeNodeClickListener l : new ArrayList<>(((TreeView) tree).getTreeNodeClickListeners())) {
                l.treeNodeClick(event);
            }
        }
    }

    public BeforeF7SelectEvent openF7(String fieldKey, int row) {
        String entryKey = model.getEntryKeyOf(fieldKey);
        if (entryKey != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
        BasedataEdit edit = getControl(fieldKey);
        BasedataProp prop = (BasedataProp) model.getProperty(fieldKey);
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(prop.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, row, picker);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        return event;
    }

    public boolean deleteRows(String entryKey, int... rows) {
        Map<String, Object> varMap = new HashMap<>();
        varMap.put("entryProp.name", entryKey);
        BeforeDeleteRowEventArgs event = new BeforeDeleteRowEventArgs(getControl(entryKey), rows.clone(), varMap);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDeleteRow(event);
        }
        if (event.isCancel()) {
            return false;
        }
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        ((EntryGrid) getControl(entryKey)).clearEntryState();
        return true;
    }

    public void batchFill(String entryKey, String fieldKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        runOperation("batchfillentry", () -> fill(entryKey, fieldKey, row));
    }

    private void fill(String entryKey, String fieldKey, int row) {
        BeforeBatchFillEntryArgs event = new BeforeBatchFillEntryArgs(getControl(entryKey));
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBatchFillEntry(event);
        }
        Object value = model.getValue(fieldKey, row);
        DynamicProperty prop = model.getProperty(fieldKey);
        List<ChangeData> changes = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            if (i != row && event.getPredicate().test(new RowItem(i, prop))) {
                ChangeData change = model.assign(fieldKey, value, i);
                if (change != null) {
                    changes.add(change);
                }
            }
        }
        Control edit = getControl(fieldKey);
        boolean batch = edit instanceof BasedataEdit && ((BasedataEdit) edit).isBatchFirePropChanged();
        model.firePropertyChanged(fieldKey, changes.toArray(new ChangeData[0]), batch);
    }

    public void closeForm() {
        close();
    }

    public void setSelectedListRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        selectedRows = rows;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public HostView getLastChild() {
        return lastChild;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key, int row) {
        Boolean value = enabled.get(key + "#" + row);
        return value == null ? !Boolean.FALSE.equals(enabled.get(key)) : value;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    public List<Object[]> getClientCommands() {
        return clientCommands;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    public String getActiveTab(String tabKey) {
        Control tab = getControl(tabKey);
        return tab instanceof Tab ? ((Tab) tab).getCurrentTab() : null;
    }

    public List<DynamicObject> getListRows() {
        return listRows;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }
}
