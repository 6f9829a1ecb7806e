package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Test data and the host's open calls, as the tests use them. */
public final class TestData {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestData() {
    }

    /** A fresh start: empty store and database, no revoked permission, user 1 in organisation 1. */
    public static void reset() {
        EntityStore.clear();
        DB.reset();
        PermissionServiceHelper.clearRevoked();
        RequestContext.set(new RequestContext("1", 1L));
    }

    /** Saves a new object of the entity with the given field, value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read as field, value pairs. An odd count throws on the last field, which
        // has no value, and a field name that is not a String throws on the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // The object is saved before it is returned, so bills opened by its pk and look-up lists
        // can find it.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Opens a bill: new when pk is null, else the stored one. */
    public static FormView bill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    public static FormView form(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    /** The keys of the rows a list shows. */
    public static List<Object> ids(ListView list) {
        return list.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Opens the entity's own list through the same path, without the licence gate.
     */
    public static ListView list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return list(parameter);
    }

    /** Opens a list behind the licence gate: with the plug-ins its entity's metadata registers, less the gate. */
    public static ListView list(ListShowParameter parameter) {
        return (ListView) FormView.open(parameter, behindGate(parameter.getBillFormId()));
    }

    /** The list a form showed last (a look-up or a linked list); refused at the licence gate, it opens again behind it. */
    public static ListView shownList(FormView opener) {
        ListView shown = (ListView) opener.getLastShownForm();
        // A list is opened again only when the first opening was cancelled. Otherwise the shown
        // list is returned as it is.
        return shown.isCancelled() ? (ListView) shown.reopen(behindGate(shown.getBillFormId())) : shown;
    }

    private static IFormPlugin[] behindGate(String entity) {
        List<IFormPlugin> plugins = new ArrayList<>();
        JSONArray names = EntityMetadataCache.getMetadata(entity).getJSONArray("listplugins");
        // An entity whose metadata names no list plug-ins gives an empty loop.
        for (Object name : names == null ? List.of() : names) {
            try {
                // Plug-ins are matched by class name, so mdsLisCheckListPlugin is never
                // instantiated.
                if (!mdsLisCheckListPlugin.class.getName().equals(name)) {
                    // Each plug-in needs a no-argument constructor. Any reflective failure is
                    // rethrown so the test fails at once.
                    plugins.add((IFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // When nothing is left, a plain AbstractListPlugin is passed, so a list is never opened
        // with an empty plug-in array.
        return plugins.isEmpty() ? new IFormPlugin[] {new AbstractListPlugin()} : plugins.toArray(new IFormPlugin[0]);
    }
}
