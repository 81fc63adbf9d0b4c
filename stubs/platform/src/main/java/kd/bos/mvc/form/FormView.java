// Stand-in for the platform: the view of a shown bill or form. It runs the plug-ins' events and records what they ask of the screen.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Values;

/**
 * Unlike the platform's view, this stub sends nothing to a client: notifications, enabling,
 * hiding, shown forms, confirm boxes and downloads only append a line to records, which
 * takeRecords hands back and clears. answerConfirm, closeShown and signed play the user's reply to
 * a box, a shown form or a signature request.
 */
public class FormView implements IFormView {
    private static final AtomicLong PAGES = new AtomicLong();

    protected final String entity;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormShowParameter showParameter;
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final String pageId = "page-" + PAGES.incrementAndGet();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> records = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final Map<String, CloseCallBack> closeCallBacks = new LinkedHashMap<>();
    private final Map<String, SignCallbackLisenter> signs = new LinkedHashMap<>();
    private final java.util.Set<FormShowParameter> shown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private IFormView parentView;

    public FormView(String entity, FormShowParameter showParameter, AbstractFormPlugin... plugins) {
        this.entity = entity;
        this.showParameter = showParameter;
        if (showParameter.getFormId() == null) {
            showParameter.setFormId(entity);
        }
        this.model = new FormDataModel(this, entity);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            this.plugins.add(plugin);
        }
    }

    /** Opens the form: a bill loads the record of pk, or creates a new one. */
    public void open(Object pk) {
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(new EventObject(this)));
        if (pk == null) {
            model.createNewData();
            each(p -> p.afterCreateNewData(new EventObject(this)));
        } else {
            model.load(pk);
            each(p -> p.afterLoadData(new EventObject(this)));
        }
        each(p -> p.afterBindData(new EventObject(this)));
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    public void record(String what) {
        records.add(what);
    }

    /** What the plug-ins asked of the screen since the last call. */
    public List<String> takeRecords() {
        List<String> out = new ArrayList<>(records);
        records.clear();
        return out;
    }

    public void listen(String kind, String... keys) {
        record("listen " + kind + " " + Arrays.toString(keys));
    }

    // ---- events the user raises

    public void clickItem(String itemKey, String operationKey) {
        // Every plug-in hears item clicks here, registered or not; the platform tells only the
        // listeners added for that control.
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            record("item " + itemKey + " cancelled");
            return;
        }
        each(p -> p.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** The user selects rows of an entry grid; the first becomes the entry's current row. */
    public void selectRows(String entry, int[] rows) {
        ((EntryGrid) getControl(entry)).setSelectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    /** The user clicks a hyperlink cell of an entry grid. */
    public void clickEntryLink(String entry, String fieldName, int row) {
        EntryGrid grid = getControl(entry);
        for (HyperLinkClickListener listener : grid.getHyperLinkListeners()) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
        }
    }

    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalStateException("no confirm box " + callBackId + " is open");
        }
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
    }

    public void closeShown(String actionId, Object returnData) {
        CloseCallBack callBack = closeCallBacks.remove(actionId);
        if (callBack == null) {
            throw new IllegalStateException("no form shown with callback " + actionId);
        }
        ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, actionId, returnData));
    }

    public void signed(String callbackId, boolean success, Object result, String clearText) {
        SignCallbackLisenter listener = signs.remove(callbackId);
        if (listener == null) {
            throw new IllegalStateException("no signature " + callbackId + " was asked");
        }
        listener.signCallback(new SignCallbackEvent(this, callbackId, new ClientMethodResult(success, result), clearText));
    }

    public void askSign(String callbackId, SignCallbackLisenter listener, OperateOption option) {
        signs.put(callbackId, listener);
        record("sign asked " + callbackId + " " + option.getVariables());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        each(p -> p.afterDeleteEntry(e));
    }

    // ---- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = createControl(k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** The control of a field by its kind: drop-down, base data, entry grid, or a plain control. */
    protected Control createControl(String key) {
        DynamicProperty p = fieldProperty(key);
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        return p instanceof EntryProp ? new EntryGrid() : new Control();
    }

    /** The property of a head field, or else of an entry's field. */
    public DynamicProperty fieldProperty(String key) {
        DynamicProperty p = model.getDataEntity().getDataEntityType().getProperty(key);
        for (DynamicProperty e : model.getDataEntity().getDataEntityType().getProperties()) {
            if (p == null && e instanceof EntryProp) {
                p = ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(key);
            }
        }
        return p;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a cancel stops here), the operation engine, then afterDoOperation with the result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation " + operateKey + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operateKey, operate.getOption());
        Map<String, String> vars = operate.getOption().getVariables();
        record("operation " + operateKey + (vars.isEmpty() ? "" : " " + vars)
                + (result.isSuccess() ? " done " + result.getSuccessPkIds() : " failed: " + result.getMessage()));
        each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** A bill's operation runs on its record; a save leaves the data unchanged. copyentryrow, an entry operation, copies the focused row. */
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("copyentryrow".equals(operateKey)) {
            model.copyFocusedEntryRow();
            return new OperationResult();
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[]{model.getDataEntity()}, option);
        if (result.isSuccess() && ("save".equals(operateKey) || "submit".equals(operateKey))) {
            model.setDataChanged(false);
        }
        return result;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record((enable ? "enable " : "disable ") + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record((enable ? "enable " : "disable ") + Arrays.toString(keys) + " row " + row);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record((visible ? "show " : "hide ") + Arrays.toString(keys));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        record("confirm " + listener.getCallBackId() + " " + options + ": " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int millis) {
        // The display time is ignored in this stub; the platform shows the notification for that
        // many milliseconds.
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int millis) {
        // As above, the display time is dropped in this stub.
        showTipNotification(message);
    }

    @Override
    public void showForm(FormShowParameter p) {
        // the same show parameter is the same page: showing it again opens nothing new
        if (!shown.add(p)) {
            return;
        }
        if (p.getCloseCallBack() != null) {
            closeCallBacks.put(p.getCloseCallBack().getActionId(), p.getCloseCallBack());
        }
        Object pk = p instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) p).getPkId() : null;
        record("show " + p.getFormId() + " " + p.getOpenStyle().getShowType() + " " + p.getStatus()
                + (pk == null ? "" : " pk " + Values.toText(pk))
                + (p.getCaption() == null ? "" : " caption " + p.getCaption())
                + (p.getCustomParams().isEmpty() ? "" : " params " + p.getCustomParams().entrySet().stream().map(e -> e.getKey() + "="
                        + (e.getValue() instanceof Object[] ? Arrays.toString((Object[]) e.getValue()) : e.getValue())).collect(Collectors.joining(", ", "{", "}")))
                + (p.getClientParams().isEmpty() ? "" : " client " + p.getClientParams())
                + (p.getCloseCallBack() == null ? "" : " callback " + p.getCloseCallBack().getActionId())
                + (p instanceof kd.bos.list.ListShowParameter ? " " + p : ""));
    }

    @Override
    public void download(String url) {
        record("download " + url);
    }

    @Override
    public void updateView() {
        record("view updated");
    }
}
