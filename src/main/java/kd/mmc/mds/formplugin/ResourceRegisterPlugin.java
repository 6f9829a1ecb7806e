/*
 * Maintains a resource registration whose header names a target entity (businessentity) and whose
 * resourceentity rows pick data source configurations stored as mrp_resource_dataconf_rgt. After
 * data binding and after save, submit or audit, it rebuilds the fieldinfoentity rows from the
 * target entity's metadata and reloads each resource row's readable filter text and field
 * transfer. The refresh runs inside beginInit/endInit, and the dirty flag is then reset so the
 * refresh does not count as a user edit. F7 lookups are narrowed to resources aimed at the target
 * entity that are not yet picked, and the target entity cannot be changed once any resource row is
 * filled.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.util.MDSUtils;

/**
 *
 * 资源配置登记表Plugin
 */
public class ResourceRegisterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static String FIELD_RESOURCE = "resource";
    private static String FIELD_BILLFIELDTRANSFER = "billfieldtransfer";
    private static String FIELD_FILTERDESC = "filterdesc";
    private static String FIELD_BUSINESSENTITY = "businessentity";
    /**
     * resourceentity holds the chosen data sources; fieldinfoentity lists the target entity's
     * fields and is fully regenerated by queryMetaDataInfo.
     */
    private static String RESOURCEENTITY = "resourceentity";
    private static String FIELDINFOENTITY = "fieldinfoentity";

    /**
     * Columns of fieldinfoentity filled by buildRow for each metadata field.
     */
    private static final String FIELD_SIGNID = "signid";
    private static final String FIELD_SIGNNAME = "signname";
    private static final String FIELD_DATATYPE = "datatype";
    private static final String FIELD_DEFAULTVALUE = "defaultvalue";

    @Override
    public void registerListener(EventObject e) {
        // Both F7 controls route their selection events to this plugin's beforeF7Select.
        BasedataEdit resource = (BasedataEdit) this.getView().getControl(FIELD_RESOURCE);
        resource.addBeforeF7SelectListener(this);
        BasedataEdit businessentity = (BasedataEdit) this.getView().getControl(FIELD_BUSINESSENTITY);
        businessentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        if (FIELD_RESOURCE.equals(prop.getName())) {
            ChangeData data = e.getChangeSet()[0];
            DynamicObject newobj = (DynamicObject) data.getNewValue();
            if (newobj != null) {
                // The selected resource is reloaded by key so buildFilterDesc can read filter_tag
                // and the source bill number. The readable filter is written to the same row, and
                // an emptied resource clears it.
                DynamicObject resource = loadResourceData(newobj.getPkValue());
                String filterStringDesc = buildFilterDesc(resource);
                this.getModel().setValue(FIELD_FILTERDESC, filterStringDesc, data.getRowIndex());

            }else {
                this.getModel().setValue(FIELD_FILTERDESC, "", data.getRowIndex());
            }
            this.getView().updateView(RESOURCEENTITY, data.getRowIndex());

        } else if (FIELD_BUSINESSENTITY.equals(prop.getName())) {
            ChangeData data = e.getChangeSet()[0];
            DynamicObject newobj = (DynamicObject) data.getNewValue();
            // A new target entity is accepted only when it is non-null and no resource row is
            // filled. The field list is then rebuilt in init mode and a success tip is shown on
            // the field.
            if (newobj != null && !checkResourceEntityIsNotEmpty()) {
                this.getModel().beginInit();
                this.queryMetaDataInfo();
                FieldTip fieldTip = new FieldTip();
                fieldTip.setFieldKey(FIELD_BUSINESSENTITY);
                fieldTip.setSuccess(true);
                this.getView().showFieldTip(fieldTip);
                this.getModel().endInit();
            } else {
                if (checkResourceEntityIsNotEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据源配置页签不为空，不允许修改目标实体。", "ResourceRegisterPlugin_1", "mmc-mds-formplugin"));
                }
                // The old value is written straight onto the data entity inside init mode on both
                // the model and the object. The control is then refreshed to show the restored
                // value.
                DynamicObject dy = this.getModel().getDataEntity();
                this.getModel().beginInit();
                dy.beginInit();
                dy.set(FIELD_BUSINESSENTITY, data.getOldValue());
                dy.endInit();
                this.getModel().endInit();
                this.getView().updateView(FIELD_BUSINESSENTITY);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Adding an entry row requires a target entity. Without one, a failing tip is shown on the
        // field and the operation is cancelled.
        if ("newentry".equals(operateKey)) {
            Object businessentity = this.getModel().getValue(FIELD_BUSINESSENTITY);
            if (businessentity == null) {
                FieldTip fieldTip = new FieldTip();
                fieldTip.setFieldKey(FIELD_BUSINESSENTITY);
                fieldTip.setSuccess(false);
                fieldTip.setTip(ResManager.loadKDString("请填写目标实体。", "ResourceRegisterPlugin_0", "mmc-mds-formplugin"));
                this.getView().showFieldTip(fieldTip);
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operatekey = afterDoOperationEventArgs.getOperateKey();
        // The rebuild runs after these operation keys without checking the result.
        // setDataChanged(false) keeps the regenerated rows from marking the form as modified.
        if ("submit".equals(operatekey) || "save".equals(operatekey) || "audit".equals(operatekey)) {
            getModel().beginInit();
            this.queryMetaDataInfo();
            this.queryFilterDataInfo();
            getModel().endInit();
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // On every bind the field list and filter texts are regenerated from current metadata and
        // resources, rather than taken from the stored rows.
        getModel().beginInit();
        this.queryMetaDataInfo();
        this.queryFilterDataInfo();
        getModel().endInit();
        getModel().setDataChanged(false);
    }

    /**
     * Turns the resource's stored filter_tag JSON into a FilterCondition. It resolves the entity
     * type named by the source bill number of its field transfer and lets FilterBuilder render
     * readable filter text, with null text becoming empty.
     */
    private String buildFilterDesc(DynamicObject resource) {
        String filters = resource.getString("filter_tag");
        String number = resource.getString("billfieldtransfer.srcbill.number");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filters, FilterCondition.class);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        String filterStringDesc = fb.getFilterString() == null ? "" : fb.getFilterString();

        // Text longer than 1024 characters keeps only its first 1000 plus "...". A 1500-character
        // filter becomes 1003 characters, while one of exactly 1024 stays whole.
        if (filterStringDesc.length() > 1024) {
            filterStringDesc = filterStringDesc.substring(0, 1000);
            filterStringDesc = filterStringDesc + "...";
        }
        return filterStringDesc;
    }

    private DynamicObject loadResourceData(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "mrp_resource_dataconf_rgt");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        QFilter qFilter = null;
        // Resources are limited to those whose field transfer targets the current target entity.
        // Without a target entity the list opens unfiltered.
        if (FIELD_RESOURCE.equals(fieldKey)) {
            DynamicObject businessentity = (DynamicObject) this.getModel().getValue(FIELD_BUSINESSENTITY);
            if (businessentity != null) {
                qFilter = new QFilter("billfieldtransfer.destbill.id", "=", businessentity.getPkValue());
                DynamicObjectCollection collection = getModel().getEntryEntity(RESOURCEENTITY);
                if (collection.size() > 0) {
                    // Rows with no resource yield id 0 and are dropped. The remaining ids are
                    // excluded, so a resource cannot be picked twice.
                    Set<Long> resources = collection.stream().map(o -> o.getLong("resource.id")).filter(o -> o > 0).collect(Collectors.toSet());
                    qFilter.and("id", "not in", resources);
                }
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        } else if (FIELD_BUSINESSENTITY.equals(fieldKey)) {
            // String.valueOf turns an empty type into "null", so only type "1" restricts the
            // target entity list to the single entity numbered mds_stockupstatus.
            String type = String.valueOf(this.getModel().getValue("type"));
            if ("1".equals(type)) {
                qFilter = new QFilter("number", "=", "mds_stockupstatus");
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }
   
    /**
     * For each resource row with a resource, the full record is reloaded to refresh the filter
     * text and copy its billfieldtransfer. Rows without one get empty filter text, then the whole
     * entry is redrawn.
     */
    private void queryFilterDataInfo() {
        DynamicObjectCollection collection = getModel().getEntryEntity(RESOURCEENTITY);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = getModel().getEntryRowEntity(RESOURCEENTITY, i);
            DynamicObject resource=null;
            if(row!=null) {
                resource = row.getDynamicObject("resource");
            }
            if(resource!=null) {
                resource = loadResourceData(resource.getPkValue());
                String filterStringDesc = buildFilterDesc(resource);
                this.getModel().setValue(FIELD_FILTERDESC, filterStringDesc, i);
                this.getModel().setValue(FIELD_BILLFIELDTRANSFER, resource.get(FIELD_BILLFIELDTRANSFER), i);
            }else{
                this.getModel().setValue(FIELD_FILTERDESC, "", i);
            }
            
        }
        this.getView().updateView(RESOURCEENTITY);
    }

    private void queryMetaDataInfo() {
        Object businessentity = this.getModel().getValue(FIELD_BUSINESSENTITY);
        if (businessentity == null) {
            return;
        }
        // Old rows are removed first so the list reflects only the current target entity.
        this.getModel().deleteEntryData(FIELDINFOENTITY);
        // The null check above means getMainEntityType does not reach its exception branch from
        // here.
        MainEntityType dataEntityType = this.getMainEntityType(FIELD_BUSINESSENTITY);
        if (dataEntityType != null) {
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            if (allFields != null && allFields.size() > 0) {
                // 创建新行
                this.getModel().batchCreateNewEntryRow(FIELDINFOENTITY, allFields.size());
                int rowIndex = 0;
                for (String field : allFields.keySet()) {
                    this.buildRow(dataEntityType, rowIndex, field);
                    rowIndex++;
                }
            }
        }
        this.getView().updateView(FIELDINFOENTITY);
    }

    /**
     * Uses the selected base data's primary key, as a string, as the entity number to load
     * metadata for. An empty field raises a business exception naming the field key.
     */
    private MainEntityType getMainEntityType(String entityname) {
        DynamicObject entity = (DynamicObject) this.getModel().getValue(entityname);
        if (entity != null) {
            Object billentityPkValue = entity.getPkValue();
            return MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不属于实体F7类型的字段", "ResourceRegisterPlugin_3", "mmc-mds-formplugin"), entityname));
        }
    }

    private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid) {
        DynamicProperty property = (DynamicProperty) dataEntityType.findProperty(signid);
        this.getModel().setValue(FIELD_SIGNID, signid, rowIndex);
        // Fields that live inside an entry get the entry name as a prefix, so a field qty in entry
        // billentry is recorded as billentry.qty.
        if (property.getParent() instanceof EntryType) {
            EntryType entry = (EntryType) property.getParent();
            this.getModel().setValue(FIELD_SIGNID, entry.getName() + '.' + signid, rowIndex);
        } else {
            this.getModel().setValue(FIELD_SIGNID, signid, rowIndex);
        }
        LocaleString signName = property.getDisplayName();
        this.getModel().setValue(FIELD_SIGNNAME, signName, rowIndex);
        Object defaultValue = property.getDefaultValue();
        // The default value is written only when it is not blank; otherwise the cell keeps
        // whatever the new row was created with.
        if (StringUtils.isNotBlank(defaultValue)) {
            this.getModel().setValue(FIELD_DEFAULTVALUE, defaultValue, rowIndex);
        }
        // The displayed data type comes from MDSUtils for the property.
        String dataType = MDSUtils.getMetaDataFieldType(property);
        this.getModel().setValue(FIELD_DATATYPE, dataType, rowIndex);
    }
    /**
     * True only when at least one row has a resource chosen. Rows left blank do not count, so an
     * entry of empty rows still allows changing the target entity.
     */
    private boolean checkResourceEntityIsNotEmpty() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(RESOURCEENTITY);
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        return entries.stream().anyMatch(p -> {
            return p.getDynamicObject(FIELD_RESOURCE) != null;
        });
    }
}
