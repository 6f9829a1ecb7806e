// Stand-in for the Kingdee Cosmic platform: an open form; fires the plug-in events, runs operations, shows child forms and records what it shows.
package kd.bos.mvc.form;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list."};
    protected FormShowParameter showParameter;
    protected AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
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
    };
    private FormView parent;
    private Consumer<Object> closeHandler;
    private String pageId;
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private ConfirmCallBackListener confirmListener;
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private Object returnData;
    private boolean closed;
    private boolean cancelled;

    /** The host opens a form: with the given plug-ins, or else those its metadata lists. */
    public static FormView open(FormShowParameter parameter, IFormPlugin... plugins) {
        return open(parameter, null, plugins);
    }

    private static FormView open(FormShowParameter parameter, FormView parent, IFormPlugin... plugins) {
        FormView view = parameter instanceof ListShowParameter ? new ListView()
                : parameter instanceof BillShowParameter ? new BillView() : new FormView();
        view.showParameter = parameter;
        view.parent = parent;
        view.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString().replace("-", "");
        roundTrip(parameter.getCustomParams());
        view.model = new AbstractFormDataModel(view.modelType(), view::firePropertyChanged);
        if (plugins.length > 0) {
            for (IFormPlugin p : plugins) {
                view.plugins.add(p);
            }
        } else {
            view.addMetadataPlugins();
        }
        for (IFormPlugin p : view.plugins) {
            p.setView(view);
        }
        view.openForm();
        return view;
    }

    /** Custom parameters reach a form as the client sends them: as JSON, save plain values. */
    private static void roundTrip(Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date
                    || v instanceof JSONObject || v instanceof JSONArray || v instanceof DynamicObject)) {
                e.setValue(JSON.parse(JSON.toJSONString(v)));
            }
        }
    }

    protected MainEntityType modelType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    protected String pluginListKey() {
        return "plugins";
    }

    protected String layoutKey() {
        return "controls";
    }

    private void addMetadataPlugins() {
        JSONArray names = EntityMetadataCache.getMetadata(getEntityId()).getJSONArray(pluginListKey());
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            try {
                plugins.add((IFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
                    | InvocationTargetException e) {
                throw new IllegalStateException("cannot create plug-in " + names.getString(i), e);
            }
        }
    }

    private void openForm() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            cancelled = true;
            if (pre.getCancelMessage() != null) {
                messages.add(pre.getCancelMessage());
            }
            return;
        }
        plugins.forEach(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        loadData();
        bindData();
    }

    /** Creates the data of a new form; a bill opened by key loads it instead. */
    protected void loadData() {
        createNewData();
    }

    protected void createNewData() {
        BizDataEventArgs args = new BizDataEventArgs();
        plugins.forEach(p -> p.createNewData(args));
        model.createNewData(args.getDataEntity() instanceof DynamicObject ? (DynamicObject) args.getDataEntity()
                : new DynamicObject(model.getDataEntityType()));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        model.setDataChanged(false);
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(args);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && !cancelled) { // a form refused on opening shows nothing
            Class<? extends Control> type = controlType(key);
            if (type == null) {
                return null;
            }
            c = getOrCreateControl(key, type);
        }
        return (T) c;
    }

    public <T extends Control> T getOrCreateControl(String key, Class<T> type) {
        Control c = controls.get(key);
        if (c == null) {
            try {
                c = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return type.cast(c);
    }

    /** The class of a control: from the layout's "controls", the field's kind, or the form's standard controls. */
    @SuppressWarnings("unchecked")
    protected Class<? extends Control> controlType(String key) {
        JSONObject layout = EntityMetadataCache.getMetadata(getEntityId()).getJSONObject(layoutKey());
        if (layout != null && layout.getString(key) != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Class<? extends Control>) Class.forName(pkg + layout.getString(key));
                } catch (ClassNotFoundException e) {
                    continue;
                }
            }
            throw new IllegalStateException("unknown control class " + layout.getString(key));
        }
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (p != null) {
            return fieldControl(p);
        }
        return "tbmain".equals(key) ? Toolbar.class : null;
    }

    private static Class<? extends Control> fieldControl(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            return kd.bos.form.field.MulBasedataEdit.class;
        } else if (p instanceof EntryProp) {
            return kd.bos.form.control.EntryGrid.class;
        } else if (p instanceof BasedataProp) {
            return kd.bos.form.field.BasedataEdit.class;
        } else if (p instanceof ComboProp) {
            return kd.bos.form.field.ComboEdit.class;
        } else if (p instanceof QtyProp) {
            return kd.bos.form.field.QtyEdit.class;
        } else if (p instanceof DecimalProp) {
            return kd.bos.form.field.DecimalEdit.class;
        } else if (p instanceof DateTimeProp) {
            return kd.bos.form.field.DateTimeEdit.class;
        } else if (p instanceof DateProp) {
            return kd.bos.form.field.DateEdit.class;
        } else if (p instanceof TimeProp) {
            return kd.bos.form.field.TimeEdit.class;
        } else if (p instanceof TextProp) {
            return kd.bos.form.field.TextEdit.class;
        }
        return kd.bos.form.field.FieldEdit.class;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    /**
     * The stub only records the flag, for isVisible to read, and no page changes; on the platform
     * the controls are shown or hidden on the client.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /**
     * Here the flag is only recorded for isEnabled, while the platform locks or unlocks the
     * controls on the client page.
     */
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

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isEnabled(String key, int row) {
        return !Boolean.FALSE.equals(enabled.get(key + "#" + row)) && isEnabled(key);
    }

    /**
     * This stub's updateView() does nothing, unlike the platform, where it sends the model's
     * current values to the client so that the whole page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Only an entry grid is rebound here, and any other key does nothing, unlike the platform,
     * which refreshes whichever control the key names on the client page.
     */
    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) controls.get(key)).bindData();
        }
    }

    /**
     * This stub ignores the row and the key and refreshes nothing, unlike the platform, which
     * refreshes that field in that row of the entry on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a plug-in may cancel), the operation itself, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return JobClient.action(() -> operate(operateKey, option));
    }

    private OperationResult operate(String operateKey, OperateOption option) {
        FormOperate operate = "save".equals(operateKey) ? new Save(operateKey, option)
                : "submit".equals(operateKey) ? new Submit(operateKey, option)
                : "saveandnew".equals(operateKey) ? new SaveAndNew(operateKey, option) : new DefaultEntityOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = entryOperation(operateKey) ? success() : doOperation(operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /**
     * Entry operations: newentry, insertentry and deleteentry act on "entryentity"; the metadata's "operations" map
     * other keys to "newentry:entry" and the like.
     */
    private boolean entryOperation(String operateKey) {
        JSONObject ops = EntityMetadataCache.getMetadata(getEntityId()).getJSONObject("operations");
        String spec = ops == null ? null : ops.getString(operateKey);
        if (spec == null && operateKey.matches("newentry|insertentry|deleteentry")) {
            spec = operateKey + ":entryentity";
        }
        if (spec == null) {
            return false;
        }
        String entry = spec.substring(spec.indexOf(':') + 1);
        if (spec.startsWith("deleteentry")) {
            int[] rows = ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows();
            model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[] {model.getEntryCurrentRowIndex(entry)});
        } else {
            model.createNewEntryRow(entry);
        }
        return true;
    }

    /** What an operation does on a plain form: close closes it, any other key only succeeds. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
        }
        return success();
    }

    protected static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        showChild(parameter, null);
    }

    /** Opens a child form with its metadata's plug-ins; a handler, when given, takes its close instead of a plug-in. */
    public FormView showChild(FormShowParameter parameter, Consumer<Object> handler) {
        FormView child = open(parameter, this);
        child.closeHandler = handler;
        shownForms.add(child);
        if (child.cancelled) {
            messages.addAll(child.messages);
        }
        return child;
    }

    /** The host opens a shown form again in its place, with the given plug-ins; its close reaches the same opener. */
    public FormView reopen(IFormPlugin... plugins) {
        FormView again = open(showParameter, parent, plugins);
        again.closeHandler = closeHandler;
        parent.shownForms.add(again);
        return again;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public FormView getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    protected boolean checksDataChangeOnClose() {
        return false;
    }

    @Override
    public void close() {
        JobClient.action(this::closeForm);
    }

    private void closeForm() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (before.isCheckDataChange() && checksDataChangeOnClose() && model.getDataChanged()) {
            messages.add("检测到您有更改的数据，是否不保存直接退出？");
            return;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(FormView child) {
        if (child.closeHandler != null) {
            child.closeHandler.accept(child.returnData);
            return;
        }
        closedCallBack(child.showParameter.getCloseCallBack(), child.returnData);
    }

    /** Delivers a closed child's data to the plug-in its callback names. */
    public void closedCallBack(kd.bos.form.CloseCallBack callBack, Object returnData) {
        if (callBack == null) {
            return;
        }
        IFormPlugin target = callBack.getPlugin();
        for (IFormPlugin p : plugins) {
            if (target == null && p.getClass().getName().equals(callBack.getClassName())) {
                target = p;
            }
        }
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The URL is only recorded for getDownloads, whereas the platform sends it to the browser,
     * which then downloads the file.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add(msg);
    }

    /**
     * The milliseconds argument is ignored and the message is only recorded, while on the platform
     * it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String msg, int milliseconds) {
        messages.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg, int milliseconds) {
        messages.add(msg);
    }

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    /**
     * The message type is ignored and only the text is recorded, unlike the platform, which shows
     * a message box of that type.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(detail == null ? msg : msg + "\n" + detail);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        messages.add(tip.getTip());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    /**
     * The detail, the box options, the confirm type and the button names are all ignored; only the
     * message is recorded and the listener kept for confirm(). On the platform, a dialog with
     * those buttons is shown to the user.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        messages.add(msg);
        confirmListener = listener;
    }

    /** The user answers the confirmation shown last. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        if (listener != null && listener.getPlugin() != null) {
            JobClient.action(() -> listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result)));
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** The user clicks a button or other control. */
    public void click(String key) {
        Control c = getControl(key);
        JobClient.action(c::click);
    }

    /** The user clicks an item of the form's toolbar, which runs its operation when it has one. */
    public void itemClick(String itemKey, String operationKey) {
        Toolbar bar = getControl(this instanceof ListView ? "toolbarap" : "tbmain");
        for (IFormPlugin p : plugins) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin || p instanceof kd.bos.bill.AbstractBillPlugIn) {
                bar.addItemClickListener((kd.bos.form.control.events.ItemClickListener) p); // the main toolbar's items reach list and bill plug-ins
            }
        }
        JobClient.action(() -> bar.itemClick(itemKey, operationKey));
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /**
     * The host imports one record through this form: header values, and entry rows given as lists of maps, are set as
     * loaded; afterImportData follows; a bill is then saved unless a plug-in cancelled the import.
     */
    @SuppressWarnings("unchecked")
    public ImportDataEventArgs importData(Map<String, Object> values) {
        model.beginInit();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) e.getValue()) {
                    int index = model.createNewEntryRow(e.getKey());
                    row.forEach((k, v) -> model.setValue(k, v, index));
                }
            } else {
                model.setValue(e.getKey(), e.getValue());
            }
        }
        model.endInit();
        ImportDataEventArgs args = new ImportDataEventArgs(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).afterImportData(args);
            }
        }
        if (checksDataChangeOnClose() && !args.isCancel()) {
            OperationServiceHelper.executeOperate("save", getEntityId(), new DynamicObject[] {model.getDataEntity(true)},
                    OperateOption.create());
        }
        return args;
    }

    /** The user closes the editor of a flex field (auxiliary properties) of this form. */
    public void closeFlexEditor(String flexKey) {
        FlexBeforeClosedEvent e = new FlexBeforeClosedEvent(this, flexKey);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).flexBeforeClosed(e);
            }
        }
    }

    private final Map<String, Object> clientActions = new HashMap<>();

    /** The client proxy keeps the actions sent to the page. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type != kd.bos.form.IClientViewProxy.class ? null : (T) new kd.bos.form.IClientViewProxy() {
            public void addAction(String name, Object param) {
                clientActions.put(name, param);
            }

            public void removeAction(String name) {
                clientActions.remove(name);
            }
        };
    }

    public Map<String, Object> getClientActions() {
        return clientActions;
    }

    protected MainEntityType entityType() {
        return model.getDataEntityType();
    }

}
