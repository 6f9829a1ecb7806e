/*
 * Drives the safety stock edit form. Loading a record or changing its safety type sets the date
 * fields and the qty caption: type A hides and clears the effective and expiry dates, B and C show
 * them as required, and C relabels qty as safety stock days. setQtyScale then sets the unit
 * field's number format from the type and the material's base unit. On save, submit and import,
 * the number is copied from the material number and an empty plan scope gets the creating org's
 * default; the plan scope picker lists only scopes for the chosen org and material. Closing the
 * auxiliary property editor warns about filled properties whose material entry does not affect
 * planning.
 */
package kd.mmc.mds.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 安全库存表单插件
 *
 */
public class SafetyStockEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Field whose client number format setQtyScale rewrites; a material change also copies the
     * material's base unit into it.
     */
    private static final String KEY_UNIT = "unit";
    /**
     * 物料基本计量单位
     */
    private static final String KEY_MATERIAL_BASEUNIT = "baseunit";

    /**
     * 辅助属性
     */
    private static final String KEY_AUXPTY = "auxpty";

    /**
     * 保存
     */
    private static final String ACTION_SAVE = "save";
    private static final String PLANMODE_MRP = "D";
    /**
     * Safety type A hides and clears the date range; B shows it and makes both dates required.
     */
    private static final String PLANMODE_AGAIN = "A";
    private static final String PLANMODE_MANUAL = "B";
    private static final String PLANMODE_MPS = "c";

    /**
     * 打开BOM
     */
    private static final String OPEN_BOM = "open";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on toolbar tbmain reach itemClick; the plan scope listener is added only when the
        // form has that control.
        Toolbar control = getView().getControl("tbmain");
        control.addItemClickListener(this);
        BasedataEdit planscope = this.getControl("planscope");
        if (planscope != null) {
            planscope.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 展开bom
        if (evt.getItemKey().equals(OPEN_BOM)) {
            this.getView().showTipNotification(ResManager.loadKDString("展开BOM。", "SafetyStockEditPlugin_0", "mmc-mds-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map editorProps = new HashMap();// 控件的样式和属性
        editorProps.put("sc", 2);
        Map ctrlProps = new HashMap();
        ctrlProps.put("item", editorProps);
        this.getView().updateControlMetadata("qty", ctrlProps);
    }

    @Override
    public void afterBindData(EventObject e) {

        // Reapplies the type layout when data is bound, so a loaded record shows the fields and
        // qty caption that saftypeChg would set for its type.
        String saftype = this.getModel().getDataEntity().getString("saftytype");
        if (PLANMODE_AGAIN.equals(saftype)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"effecttime"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"loseeffecttime"});
            // Clearing both dates keeps a type A record from carrying a range it does not display.
            this.getModel().setValue("loseeffecttime", null);
            this.getModel().setValue("effecttime", null);
            QtyEdit qty = this.getView().getControl("qty");
            qty.setCaption(new LocaleString(ResManager.loadKDString("数量", "SafetyStockEditPlugin_1", "mmc-mds-formplugin", new Object[0])));
        } else if (PLANMODE_MANUAL.equals(saftype)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"effecttime"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"loseeffecttime"});
            DateTimeEdit effecttime = this.getView().getControl("effecttime");
            DateTimeEdit loseeffecttime = this.getView().getControl("loseeffecttime");
            effecttime.setMustInput(true);
            loseeffecttime.setMustInput(true);
            QtyEdit qty = this.getView().getControl("qty");
            qty.setCaption(new LocaleString(ResManager.loadKDString("数量", "SafetyStockEditPlugin_1", "mmc-mds-formplugin", new Object[0])));
        } else if ("C".equals(saftype)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"effecttime"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"loseeffecttime"});
            DateTimeEdit effecttime = this.getView().getControl("effecttime");
            DateTimeEdit loseeffecttime = this.getView().getControl("loseeffecttime");
            effecttime.setMustInput(true);
            loseeffecttime.setMustInput(true);
            QtyEdit qty = this.getView().getControl("qty");
            qty.setCaption(new LocaleString(ResManager.loadKDString("安全库存天数（天）", "SafetyStockEditPlugin_2", "mmc-mds-formplugin", new Object[0])));
        }

        // Runs after the type branch so the format matches the bound type and material.
        setQtyScale();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String opkey = operate.getOperateKey();
        // Save and submit both copy the material number into number and fill a missing plan scope
        // before the operation runs, so the stored record carries both.
        if (ACTION_SAVE.equals(opkey)) {
            this.getModel().setValue("number", this.getModel().getDataEntity().getString("material.number"));
            setDefaultPlanScope();
        } else if ("submit".equals(opkey)) {
            this.getModel().setValue("number", this.getModel().getDataEntity().getString("material.number"));
            setDefaultPlanScope();
        }
    }

    /**
     * 设置默认的计划方案
     */
    private void setDefaultPlanScope() {
        // A chosen plan scope is kept; a createorg that is null or not a DynamicObject fails
        // instanceof and leaves the scope empty.
        Object planscope = this.getModel().getValue("planscope");
        if (planscope == null) {
            Object createorg = this.getModel().getValue("createorg");
            if (createorg instanceof DynamicObject) {
                // The default scope id comes from FCPlanDataHelper for the creating org's id.
                Long defaultPlanScopeId = FCPlanDataHelper.getDefaultPlanScopeId(((DynamicObject)createorg).getLong("id"));
                this.getModel().setValue("planscope", defaultPlanScopeId);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "saftytype":
                // Type and material changes both end in setQtyScale because the number format
                // depends on both.
                saftypeChg(e);
                setQtyScale();
                break;
            case "material":
                materialChng(e);
                setQtyScale();
                // 重置计划方案
                getModel().setValue("planscope", null);
                break;
            case "qty":
                qtyChg(e);
                break;
            default:
                break;
        }
    }

    private void qtyChg(PropertyChangedArgs e) {
        BigDecimal qty = (BigDecimal)e.getChangeSet()[0].getNewValue();
        if (qty != null) {
            showDynamicNumInfo("0",null,null,qty, null, null,false);
        }
    }

    private void showDynamicNumInfo(String sftype, Object materialId, Object orgId,
            BigDecimal qty, Object sourceId, BigDecimal rats, boolean isFirst) {


    }

    /**
     * Chooses the unit field's format from the current data entity. Without a material, types A
     * and B get ps 2 (two decimals) and any other type gets ps 0. With a material, type C gets ps
     * 0 because it counts days; other types take pa and ps from the base unit's precisionaccount
     * and precision, e.g. precision 3 gives three decimals. If the material has no base unit, no
     * format is sent and the previous one stays.
     */
    private void setQtyScale() {
        String saftytype = this.getModel().getDataEntity().getString("saftytype");
        // 物料为空时, 数量控件按配置设置
        if (this.getModel().getDataEntity().get("material") == null) {
            Map fmt = new HashMap();
            // 类型为A或B时保留两位小数, 其他按整数
            if (PLANMODE_AGAIN.equals(saftytype) || PLANMODE_MANUAL.equals(saftytype)) {
                fmt.put("pa", 2);
                fmt.put("ct", 1);
                fmt.put("ps", 2);
            } else {
                fmt.put("pa", 1);
                fmt.put("ct", 1);
                fmt.put("ps", 0);
            }
            ((FormView)this.getView()).getClientProxy().setNumFmtInfo(KEY_UNIT, fmt);
        } else {// 物料不为空, 数量单位控件按物料设置
            if ("C".equals(saftytype)) {// 类型C按天数取整
                Map fmt = new HashMap();
                fmt.put("pa", 1);
                fmt.put("ct", 1);
                fmt.put("ps", 0);
                ((FormView)this.getView()).getClientProxy().setNumFmtInfo(KEY_UNIT, fmt);
            } else {
                Map fmt = new HashMap();
                DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
                DynamicObject baseunit = material.getDynamicObject(KEY_MATERIAL_BASEUNIT);// 计量单位
                if (baseunit != null) {
                    fmt.put("pa", baseunit.get("precisionaccount"));
                    fmt.put("ct", 1);
                    fmt.put("ps", baseunit.get("precision"));
                    ((FormView)this.getView()).getClientProxy().setNumFmtInfo(KEY_UNIT, fmt);
                }

            }
        }
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    private void saftypeChg(PropertyChangedArgs e) {
        // Reads the new value from the first change in the set; a type other than A, B or C
        // changes nothing.
        String saftype = (String)e.getChangeSet()[0].getNewValue();
        if (PLANMODE_AGAIN.equals(saftype)) {
            // Type A hides both dates, clears them and drops their required flag, so the hidden
            // empty fields are no longer required.
            getView().setVisible(Boolean.FALSE, "effecttime");
            getView().setVisible(Boolean.FALSE, "loseeffecttime");
            this.getModel().setValue("loseeffecttime",null);
            this.getModel().setValue("effecttime", null);
            DateTimeEdit effecttime = this.getView().getControl("effecttime");
            DateTimeEdit loseeffecttime = this.getView().getControl("loseeffecttime");
            effecttime.setMustInput(false);
            loseeffecttime.setMustInput(false);
            QtyEdit qty = this.getView().getControl("qty");
            qty.setCaption(new LocaleString(ResManager.loadKDString("数量","SafetyStockEditPlugin_1","mmc-mds-formplugin",new Object[0])));
        } else if (PLANMODE_MANUAL.equals(saftype)) {
            getView().setVisible(Boolean.TRUE, "effecttime");
            getView().setVisible(Boolean.TRUE, "loseeffecttime");
            DateTimeEdit effecttime = this.getView().getControl("effecttime");
            DateTimeEdit loseeffecttime = this.getView().getControl("loseeffecttime");
            effecttime.setMustInput(true);
            loseeffecttime.setMustInput(true);
            QtyEdit qty = this.getView().getControl("qty");
            qty.setCaption(new LocaleString(ResManager.loadKDString("数量","SafetyStockEditPlugin_1","mmc-mds-formplugin",new Object[0])));
        } else if ("C".equals(saftype)) {
            getView().setVisible(Boolean.TRUE, "effecttime");
            getView().setVisible(Boolean.TRUE, "loseeffecttime");
            DateTimeEdit effecttime = this.getView().getControl("effecttime");
            DateTimeEdit loseeffecttime = this.getView().getControl("loseeffecttime");
            effecttime.setMustInput(true);
            loseeffecttime.setMustInput(true);
            QtyEdit qty = this.getView().getControl("qty");
            qty.setCaption(new LocaleString(ResManager.loadKDString("安全库存天数（天）","SafetyStockEditPlugin_2","mmc-mds-formplugin",new Object[0])));
        }
    }

    private void materialChng(PropertyChangedArgs e) {
        DynamicObject material = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (material != null) {
            // Copies the base unit into the unit field before propertyChanged calls setQtyScale,
            // which reads the material from the data entity.
            DynamicObject materialUnit = material.getDynamicObject(KEY_MATERIAL_BASEUNIT);
            getModel().setValue(KEY_UNIT, materialUnit);
            String sftype = (String)getModel().getValue("saftytype");
            BigDecimal qty = (BigDecimal)getModel().getValue("qty");
            DynamicObject orgId = (DynamicObject)getModel().getValue("createorg");
            DynamicObject value = (DynamicObject)getModel().getValue("safetysource");
        }
    }

    public void afterImportData(ImportDataEventArgs e) {
        // Applies the save-time rules to imported data: number from the material number, dates
        // cleared for type A, default plan scope filled. The first two values are set on the data
        // entity directly rather than through setValue.
        DynamicObject dataEntity = getModel().getDataEntity();
        String number = dataEntity.getString("material.number");
        dataEntity.set("number", number);
        if (PLANMODE_AGAIN.equals(dataEntity.getString("saftytype"))) {
            dataEntity.set("effecttime", null);
            dataEntity.set("loseeffecttime", null);
        }
        // 设置默认计划方案
        setDefaultPlanScope();
    }

    public void flexBeforeClosed(FlexBeforeClosedEvent e) {
        // Reads the data entity from the view that raised the event; only the auxiliary property
        // editor is handled.
        BaseView view = (BaseView)e.getSource();
        IDataModel dataModel = view.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        if (KEY_AUXPTY.equals(e.getFlexKey())) {
            auxptyClose(dataEntity);
        }
    }

    private void auxptyClose(DynamicObject dataEntity) {
        DynamicObject auxprop = dataEntity.getDynamicObject(KEY_AUXPTY); // 辅助属性
        if (auxprop != null) {
            // The value is JSON mapping flex field keys to entered values; the keys are matched
            // against bd_auxproperty flexfield below.
            String auxpropJson = auxprop.getString("value");
            // 过滤掉未填写的辅助属性值
            if (StringUtils.isNotEmpty(auxpropJson)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> axpropValueMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString(auxpropJson, LinkedHashMap.class);
                Map<String, Object> axpropMap = new LinkedHashMap<>(8);
                for (Map.Entry<String, Object> entry : axpropValueMap.entrySet()) {
                    // Values "0" or empty count as unfilled and are dropped; if none are filled,
                    // nothing is queried.
                    if (!"0".equals(entry.getValue().toString()) && !"".equals(entry.getValue().toString())) {
                        axpropMap.put(entry.getKey(), entry.getValue());
                    }
                }
                if (axpropMap.isEmpty()) {
                    return;
                }
                Object materialId = dataEntity.getDynamicObject("material").getPkValue();
                QFilter materialIdFilter = new QFilter("id", "=", materialId);
                // Yields one row per auxiliary property entry of this material whose isaffectplan
                // is false.
                materialIdFilter.and("auxptyentry.isaffectplan", "=", false);
                DynamicObjectCollection auxptyentry = QueryServiceHelper.query("bd_material",
                    "auxptyentry.auxpty,auxptyentry.isaffectplan", new QFilter[] {materialIdFilter});

                Map<String, String> flexfields = new HashMap<>(8);
                if (auxptyentry != null && !auxptyentry.isEmpty()) {
                    for (DynamicObject dynamicObject : auxptyentry) {
                        // Each such property is looked up in bd_auxproperty to map its flex field
                        // key to its display name; ids with no match are skipped.
                        Long auxptyid = dynamicObject.getLong("auxptyentry.auxpty");
                        QFilter auxptyFilter = new QFilter("id", "=", auxptyid);
                        DynamicObject basFlexProperty = QueryServiceHelper.queryOne("bd_auxproperty",
                            "flexfield,name", new QFilter[] {auxptyFilter});

                        if (basFlexProperty == null) {
                            continue;
                        }
                        flexfields.put(basFlexProperty.getString("flexfield"), basFlexProperty.getString("name"));

                    }
                    StringBuilder sb = new StringBuilder();

                    // Filled keys are reported in reverse of their JSON order.
                    List<String> array = new ArrayList<String>(axpropMap.keySet());
                    Collections.reverse(array);
                    array.forEach(key -> {
                        if (flexfields.containsKey(key)) {
                            sb.append(flexfields.getOrDefault(key, "")).append(';');

                        }
                    });
                    // E.g. filled keys f1 then f2, both non-affecting and named Color and Size,
                    // build "Size;Color;"; the trailing semicolon is removed and the prefix and
                    // suffix wrap it into one tip. With no match no tip is shown.
                    if (sb.length() > 0) {
                        sb.insert(0, ResManager.loadKDString("辅助属性：","SafetyStockEditPlugin_3","mmc-mds-formplugin",new Object[0] ));
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(ResManager.loadKDString("在主数据中未打开“影响计划”开关，请检查。","SafetyStockEditPlugin_4","mmc-mds-formplugin",new Object[0] ));
                        getView().showTipNotification(sb.toString());
                    }
                }
            }
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("planscope".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            DynamicObject prodorg = (DynamicObject)getModel().getValue("createorg");
            DynamicObject material = (DynamicObject)getModel().getValue("material");
            // Compares the constants 1 and 2, so no plan scope is listed until both createorg and
            // material are set; then the list is limited to ids from FCPlanDataHelper for that org
            // and material.
            QFilter filter = new QFilter("1", "=", 2);
            if (prodorg != null && material != null) {
                List<Long> planScopeIds =
                    FCPlanDataHelper.getPlanScopeIds(prodorg.getLong("id"), material.getLong("id"));
                filter = new QFilter("id", "in", planScopeIds);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }

    }

}
