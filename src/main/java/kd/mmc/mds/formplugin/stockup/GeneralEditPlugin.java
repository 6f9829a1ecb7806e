/*
 * Fills derived columns of material entry rows. Average delivery comes from a backup record with
 * status "C" and enable "1", long cycle comes from the material-group parameter, and material type
 * comes from the group detail under the "JBFLBZ" standard. A material change fills one row through
 * the model, while an import fills every row directly on the data entity and also sets the
 * long-cycle flag. The long-cycle operation opens a modal form, and its close callback appends the
 * returned materials as new rows flagged as long-cycle.
 */
package kd.mmc.mds.formplugin.stockup;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.stockup.model.LongCycleMater;

/**
 * 物料分录编辑表单插件，带出平均交期、长周期及物料分类
 */
public class GeneralEditPlugin extends AbstractFormPlugin {

    private static final String MDS_MATERIALBACKUP = "mds_materialbackup";
    private static final String MDS_MATERIALPARAM = "mds_materialparam";
    private static final String MDS_LONGCYCLEMATER = "mds_longcyclemater";
    private static final String OP_LONGCYCLEMATER = "longcyclemater";

    private static final String LONGCYCLEMATERCALLBACK = "longcyclematercallback";
    private static final String ENTRYENTITY = "entryentity";


    private static final String MATERIAL = "material";
    private static final String MATERIALTYPE = "materialtype";
    private static final String AVGDELIVERY = "avgdelivery";
    private static final String LONGCYCLE = "longcycle";
    private static final String ISLONGCYCLEMATER = "islongcyclemater";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        // Only the first change in the set is read, so row is the row of that change.
        int row = changeData[0].getRowIndex();
        if (MATERIAL.equals(name)) {
            // Clearing the material resets both numbers to 0 and the type to null, so no stale
            // values stay on the row.
            if (newValue != null) {
                DynamicObject value = (DynamicObject) newValue;
                DynamicObject materialBackUp = this.getMaterialBackUp(value.getLong("id"));
                // Without a backup record the average delivery falls back to 0, and long cycle
                // below falls back to 0 in the same way.
                if (materialBackUp != null)
                    this.getModel().setValue(AVGDELIVERY, materialBackUp.get(AVGDELIVERY), row);
                else
                    this.getModel().setValue(AVGDELIVERY, 0, row);
                // Long cycle is looked up by the material's group id, while the backup lookup
                // above uses the material id.
                DynamicObject materialParam = this.getMaterialParam(value.getLong("group.id"));
                if (materialParam != null)
                    this.getModel().setValue(LONGCYCLE, materialParam.get(LONGCYCLE), row);
                else
                    this.getModel().setValue(LONGCYCLE, 0, row);
                // Material type is the group id taken from the group detail row. It is null when
                // the material has no detail row under that standard.
                DynamicObject group = this.getMaterialGroup(value.getLong("id"));
                if (group != null)
                    this.getModel().setValue(MATERIALTYPE, group.getLong("group.id"), row);
                else
                    this.getModel().setValue(MATERIALTYPE, null, row);
            } else {
                this.getModel().setValue(AVGDELIVERY, 0, row);
                this.getModel().setValue(LONGCYCLE, 0, row);
                this.getModel().setValue(MATERIALTYPE, null, row);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (OP_LONGCYCLEMATER.equals(operateKey)) {
            this.openFactorView(MDS_LONGCYCLEMATER, LONGCYCLEMATERCALLBACK);
        }
    }

    /**
     * Opens the form modally and registers a close callback tagged with callBackActionId, which
     * closedCallBack uses to tell which form returned.
     */
    private void openFactorView(String formId, String callBackActionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A blank return ends the callback without touching the grid.
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        String actionId = event.getActionId();
        if (LONGCYCLEMATERCALLBACK.equals(actionId)) {
            // The return data is cast to a list of LongCycleMater. Each item becomes a new row
            // with its ids and numbers copied as given and the long-cycle flag set to true.
            List<LongCycleMater> dataList = (List<LongCycleMater>) returnData;
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(MATERIAL, MATERIALTYPE, AVGDELIVERY, LONGCYCLE, ISLONGCYCLEMATER);
            for (LongCycleMater data : dataList) {
                Long material = data.getMaterial();
                Long materialtype = data.getMaterialtype();
                BigDecimal avgDelivery = data.getAvgDelivery();
                BigDecimal longCycle = data.getLongCycle();
                vs.addRow(material, materialtype, avgDelivery, longCycle, true);
            }
            // The rows are appended in one batch, and existing rows are not removed.
            model.batchCreateNewEntryRow(ENTRYENTITY, vs);
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Derives the columns again for every imported row. Rows without a material are skipped and
     * keep whatever the import gave them.
     */
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject entry : entryEntity) {
            DynamicObject material = entry.getDynamicObject(MATERIAL);
            if (material == null)
                continue;
            DynamicObject materialBackUp = this.getMaterialBackUp(material.getLong("id"));
            if (materialBackUp != null)
                entry.set(AVGDELIVERY, materialBackUp.get(AVGDELIVERY));
            else
                entry.set(AVGDELIVERY, 0);
            DynamicObject materialParam = this.getMaterialParam(material.getLong("group.id"));
            if (materialParam != null)
                entry.set(LONGCYCLE, materialParam.get(LONGCYCLE));
            else
                entry.set(LONGCYCLE, 0);
            // The flag is true only when average delivery is strictly greater than long cycle: 30
            // against 20 gives true, and 20 against 20 gives false. This check relies on both
            // values set just above, so it must come after the two lookups.
            if (entry.getBigDecimal(AVGDELIVERY).compareTo(entry.getBigDecimal(LONGCYCLE)) > 0)
                entry.set(ISLONGCYCLEMATER, true);
            else
                entry.set(ISLONGCYCLEMATER, false);
            DynamicObject group = this.getMaterialGroup(material.getLong("id"));
            if (group != null)
                entry.set(MATERIALTYPE, group.getLong("group.id"));
            else
                entry.set(MATERIALTYPE, null);
        }
    }

    /**
     * Returns the material's backup record with status "C" and enable "1", or null when none
     * matches. Only id, number and avgdelivery are loaded.
     */
    private DynamicObject getMaterialBackUp(Long materialId) {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("material", "=", materialId);
        return BusinessDataServiceHelper.loadSingle(MDS_MATERIALBACKUP, "id,number,avgdelivery", new QFilter[]{qFilter});
    }

    /**
     * Finds the material's group assignment under the standard numbered "JBFLBZ" through the
     * cached loader, loading only the listed fields.
     */
    private DynamicObject getMaterialGroup(Long materialId) {
        QFilter filter = new QFilter("standard.number", "=", "JBFLBZ");
        filter.and(new QFilter("material.id", "=", materialId));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialgroupdetail", "id,standard,group,material", new QFilter[]{filter});
    }

    /**
     * Tries the parameter for the given group first, then falls back to the record whose material
     * group is 0; both queries require status "C" and enable "1". For example, group 123 with no
     * parameter of its own gets the group-0 record's long cycle. If neither exists the result is
     * null, and callers then use 0.
     */
    private DynamicObject getMaterialParam(Long groupId) {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        QFilter paramFilter = new QFilter("materialgroup", "=", groupId);
        DynamicObject materialParam = BusinessDataServiceHelper.loadSingle(MDS_MATERIALPARAM, "id,materialgroup,longcycle", new QFilter[]{qFilter, paramFilter});
        if (materialParam != null)
            return materialParam;
        QFilter pFilter = new QFilter("materialgroup", "=", 0);
        return BusinessDataServiceHelper.loadSingle(MDS_MATERIALPARAM, "id,materialgroup,longcycle", new QFilter[]{qFilter, pFilter});
    }
}
