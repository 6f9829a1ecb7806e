/*
 * Adds or edits a single product family record in a dialog. When the caller passes a "pkValue"
 * custom parameter, afterCreateNewData fills the form from the stored record; otherwise the form
 * starts blank. On btnok, click validates the required fields and loads or creates the record. It
 * then copies the form into it with write2Data and hands it to saveData. saveData runs the BOM
 * relationship checks and saves while holding a distributed lock keyed by the material item id. On
 * success the parent receives operation=refresh and the dialog closes; picking a plan BOM material
 * fills the plan BOM name.
 */
package kd.mmc.mds.formplugin.basedata.productfamily;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

import org.apache.commons.collections4.MapUtils;

/**
 * 产品族新增修改页面插件
 */
public class ProductFamilyEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_MODIFY = "tblmodify";
    /**
     * Entity key of the product family records; every load, query, id generation and save in this
     * class goes through it.
     */
    private static final String MDS_PRODUCTFAMILY = "mds_productfamily";
    private static final String MDS_PRODUCTFAMILY_EDIT = "mds_productfamily_edit";
    //物料编码
    private static final String FIELD_MATERIELITEM = "materielitem";
    //计划BOM物料编码
    private static final String FIELD_MATERIELPBOM = "materielpbom";
    //BOM类型
    private static final String FIELD_BOMTYPE = "bomtype";
    private static final String FIELD_GENERALTAG = "generaltag";
    //备注
    private static final String FIELD_REMARK = "remark";
    //物料计划信息
    private static final String FIELD_MATERIALPLAN = "materialplan";
    //产品族名称
    private static final String FIELD_PRODUCTFAMILY = "productfamily";
    //产品族专员
    private static final String FIELD_PLANUSER = "planuser";
    //计划BOM名称
    private static final String FIELD_PBOMNAMEEDIT = "pbomnameedit";
    //提供产品线
    public static final String SHOW_OFFERING = "offeringshow";
    //计划BOM名称
    public static final String SHOW_PBOMNAME = "pbomnameshow";
    //物料名称
    public static final String SHOW_ITEMNAME = "itemnameshow";
    //系统字段
    private static final String SYS_CREATOR = "creator";
    private static final String SYS_CREATETIME = "createtime";
    private static final String SYS_MODIFIER = "modifier";
    private static final String SYS_MODIFYTIME = "modifytime";
    private static final String SYS_MASTERID = "masterid";
    /**
     * Only new records get status "C" and enable "1" in click; edits leave the stored values as
     * they are.
     */
    private static final String SYS_STATUS = "status";
    private static final String SYS_ENABLE = "enable";

    /**
     * The per-material lock key is this prefix plus the material item id, so material 1001 gives
     * "mds_productfamily-1001" and two sessions saving the same material run one after the other.
     */
    private static final String LOCK_PREFIX = "mds_productfamily-";
    /**
     * This key is only inspected with DLock.getLockInfo, never acquired here; while anyone holds
     * it, creating a record is refused, but edits are not checked.
     */
    private static final String LOCK_GLOBAL = "mds_productfamily-global";

    /**
     * Runs once when the dialog's data is created, and only matters in edit mode. It silently
     * returns if the page cache, model, custom params or stored record is missing, which leaves a
     * blank form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pc = this.getPageCache();
        if (pc == null)
            return;
        IDataModel dm = this.getModel();
        if (dm == null)
            return;
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        if (params == null)
            return;
        // A missing key defaults to "", which every later branch in this class treats as create
        // mode.
        String pkValue = MapUtils.getString(params, "pkValue", "");
        if (StringUtils.isNotEmpty(pkValue)) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkValue, MDS_PRODUCTFAMILY);
            if (data == null)
                return;
            Object materielitem = data.get(FIELD_MATERIELITEM);
            Object materielpbom = data.get(FIELD_MATERIELPBOM);
            Object bomtype = data.get(FIELD_BOMTYPE);
            Object pbomnameedit = data.get(FIELD_PBOMNAMEEDIT);
            Object remark = data.get(FIELD_REMARK);
            dm.setValue(FIELD_MATERIELITEM, materielitem);
            dm.setValue(FIELD_MATERIELPBOM, materielpbom);
            dm.setValue(FIELD_BOMTYPE, bomtype);
            dm.setValue(FIELD_PBOMNAMEEDIT, pbomnameedit);
            dm.setValue(FIELD_REMARK, remark);
            // The material item is locked in edit mode because the duplicate-material check in
            // saveData only runs for new records.
            this.getView().setEnable(false, FIELD_MATERIELITEM);
        }
    }

    /**
     * Only the btnok key does any work here; each early return leaves the dialog open except the
     * unchanged-data case, which closes it.
     */
    @Override
    public void click(EventObject evt) {
        IFormView fv = this.getView();
        if (fv == null)
            return;
        Control btn = (Control) evt.getSource();
            Map<String, Object> returnParams = new HashMap<>();
            if ("btnok".equals(btn.getKey())) {
                // validate shows field tips itself, so a failure just stops before anything is
                // loaded or saved.
                if(!this.validate()){
                    return;
                }
                // When nothing changed, the dialog closes without saving and without sending
                // refresh to the parent.
                boolean changed = this.getModel().getDataChanged();
                if (!changed) {
                    this.getView().close();
                    return;
                }
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Map<String, Object> params = parameter.getCustomParams();
                if (params == null)
                    return;
                String pkValue = MapUtils.getString(params, "pkValue", "");
                DynamicObject data = null;
                Long userId = RequestContext.get().getCurrUserId();
                // In edit mode the record is reloaded from storage so the save starts from the
                // stored state. If it no longer exists, data stays null and nothing happens.
                if (StringUtils.isNotEmpty(pkValue)) {
                    data = BusinessDataServiceHelper.loadSingle(pkValue, MDS_PRODUCTFAMILY);
                    if (data != null) {
                        data.set(SYS_MODIFIER, userId);
                        data.set(SYS_MODIFYTIME, new Date());
                    }
                } else {
                    // The id and masterid are not set here; saveData assigns them only after every
                    // check passes.
                    data = BusinessDataServiceHelper.newDynamicObject(MDS_PRODUCTFAMILY);
                    data.set(SYS_CREATOR, userId);
                    data.set(SYS_CREATETIME, new Date());
                    data.set(SYS_MODIFIER, userId);
                    data.set(SYS_MODIFYTIME, new Date());
                    data.set(SYS_ENABLE, "1");
                    data.set(SYS_STATUS, "C");
                }
                if (data != null) {
                    // 从表单中将数据写入data
                    this.write2Data(data);
                    if (this.saveData(pkValue, data)) {
                        returnParams.put("operation", "refresh");
                        this.getView().returnDataToParent(returnParams);
                        this.getView().close();
                    }
                }
            }
    }

    /**
     * Returns true only when the record was actually saved. Each failed check shows its own
     * notification and returns false, so click keeps the dialog open.
     */
    private boolean saveData(String pkValue, DynamicObject data) {

        IDataModel dm = this.getModel();
        DynamicObject materielitem = (DynamicObject) dm.getValue(FIELD_MATERIELITEM);
        DynamicObject materielpbom = (DynamicObject) dm.getValue(FIELD_MATERIELPBOM);
        String pbomnameedit = (String) dm.getValue(FIELD_PBOMNAMEEDIT);
        String bomtype = (String) dm.getValue(FIELD_BOMTYPE);
        // Ids default to 0 when a field is empty, so the equality checks and queries below compare
        // against 0 instead of null. For example, with no plan BOM chosen, materielpbomId stays 0.
        Object materielitemId = 0;
        Object materielpbomId = 0;
        if (materielitem != null) {
            materielitemId = materielitem.getPkValue();
            // Replaces the value picked in the F7 with the full bd_material object, so the saved
            // record and later ProductFamilyCommons calls see the complete material.
            materielitem = BusinessDataServiceHelper.loadSingleFromCache(materielitemId, "bd_material");
            data.set(FIELD_MATERIELITEM, materielitem);
        }
        if (materielpbom != null) {
            materielpbomId = materielpbom.getPkValue();
            materielpbom = BusinessDataServiceHelper.loadSingleFromCache(materielpbomId, "bd_material");
            data.set(FIELD_MATERIELPBOM, materielpbom);
        }

        //对该产品族的操作进行互斥
        DLock lock = DLock.createReentrant(LOCK_PREFIX + materielitemId, String.format(ResManager.loadKDString("保存产品族:%s", "ProductFamilyEditPlugin_13", "mmc-mds-formplugin", new Object[0]), materielitemId));
        // The lock is taken before any check, so the checks and the save run as one step against
        // other saves of the same material; the finally block releases it on every return and
        // exception.
        lock.lock();
        try {
            // An empty pkValue means create mode; the else branch handles edits.
            if (StringUtils.isEmpty(pkValue)) {
                //新增时，查询统计任务标志
                DLockInfo globalLockInfo = DLock.getLockInfo(LOCK_GLOBAL);
                if (globalLockInfo != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("统计程序正在运行，请稍后重试。", "ProductFamilyEditPlugin_1", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                //获取物料计划信息
                DynamicObject materialPlan = ProductFamilyCommons.getMaterialPlan(materielitem);
                // Any existing record with this material item blocks creation, which keeps one
                // product family per material item.
                if (this.isExistItem(materielitemId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("物料编码已存在。", "ProductFamilyEditPlugin_2", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                // A manufacturing BOM needs different item and plan BOM materials. For example,
                // item 1001 with plan BOM 1001 and type MBOM is rejected.
                if (materielitemId != null && materielitemId.equals(materielpbomId) && "MBOM".equals(bomtype)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当BOM类型为制造BOM时，物料编码与计划BOM物料编码不能相同。", "ProductFamilyEditPlugin_3", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                // A plan BOM needs the same material in both fields, so item 1001 with plan BOM
                // 1002 and type PBOM is rejected. With an empty BOM type, neither rule applies.
                if (materielitemId != null && !materielitemId.equals(materielpbomId) && "PBOM".equals(bomtype)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。", "ProductFamilyEditPlugin_4", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                // In create mode pkValue is "", which checkPbom turns into 0, so every stored
                // record is considered.
                if (!this.checkPbom(materielpbomId, pkValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计划BOM类型为制造BOM，不能作为计划BOM。", "ProductFamilyEditPlugin_5", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                if (!this.checkMbom(materielitemId, pkValue) && "MBOM".equals(bomtype)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("物料编码类型为计划BOM，不能作为制造BOM。", "ProductFamilyEditPlugin_6", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                // The material plan check runs after the relationship checks, so those errors are
                // shown first.
                if (materialPlan == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("物料编码无物料计划信息，请先维护。", "ProductFamilyEditPlugin_7", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }

                if (!ProductFamilyCommons.checkPbomnameEditOnly(data, pbomnameedit)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计划BOM名称不唯一。", "ProductFamilyEditPlugin_8", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                // Only for type MBOM: when ProductFamilyCommons.checkContainsPbom returns false
                // for the plan BOM material, the save is refused and the material number is named;
                // the number is "" if no plan BOM is set.
                if ("MBOM".equals(bomtype) && !ProductFamilyCommons.checkContainsPbom(materielpbomId)) {
                    String number = "";
                    if (materielpbom != null) {
                        number = materielpbom.getString("number");
                    }
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("物料编码'%s'未维护计划BOM编码，请先维护。", "ProductFamilyEditPlugin_9", "mmc-mds-formplugin", new Object[0]), number));
                    return false;
                }
                // The id is generated only after all checks pass, so rejected attempts use no ids;
                // masterid is set equal to it on the next lines.
                long newId = ORM.create().genLongId(MDS_PRODUCTFAMILY);
                data.set("id", newId);
                //对于新增，主键ID和主版本ID需相同。
                data.set(SYS_MASTERID, newId);
                ProductFamilyCommons.updatePBOMname(data, bomtype, materielpbom);

                // On failure, only the first error or validation message is shown to the user.
                OperationResult result = SaveServiceHelper.saveOperate("save",MDS_PRODUCTFAMILY,new DynamicObject[]{data},this.getOperateOption());
                if (!result.isSuccess()) {
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    this.getView().showTipNotification(errors.get(0).getMessage());
                    return false;
                }
                return true;
            } else {
                //获取物料计划信息
                DynamicObject materialPlan = ProductFamilyCommons.getMaterialPlan(materielitem);
                if (!this.checkPbom(materielpbomId, pkValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计划BOM类型为制造BOM，不能作为计划BOM。", "ProductFamilyEditPlugin_5", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                if (materielitemId != null && materielitemId.equals(materielpbomId) && "MBOM".equals(bomtype)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当BOM类型为制造BOM时，物料编码与计划BOM物料编码不能相同。", "ProductFamilyEditPlugin_3", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                if (materielitemId != null && !materielitemId.equals(materielpbomId) && "PBOM".equals(bomtype)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。", "ProductFamilyEditPlugin_4", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                if (!this.checkMbom(materielitemId, pkValue) && "MBOM".equals(bomtype)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("物料编码类型为计划BOM，不能作为制造BOM。", "ProductFamilyEditPlugin_6", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                if (materialPlan == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("物料编码无物料计划信息，请先维护。", "ProductFamilyEditPlugin_7", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }

                if (!ProductFamilyCommons.checkPbomnameEditOnly(data, pbomnameedit)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计划BOM名称不唯一。", "ProductFamilyEditPlugin_8", "mmc-mds-formplugin", new Object[0]));
                    return false;
                }
                if ("MBOM".equals(bomtype) && !ProductFamilyCommons.checkContainsPbom(materielpbomId)) {
                    String number = "";
                    if (materielpbom != null) {
                        number = materielpbom.getString("number");
                    }
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("物料编码'%s'未维护计划BOM编码，请先维护。", "ProductFamilyEditPlugin_9", "mmc-mds-formplugin", new Object[0]), number));
                    return false;
                }
                // Only when the BOM type is cleared: if another record uses this material as its
                // plan BOM, the change is refused. For example, record A with item 1001 loses its
                // type while record B has plan BOM 1001.
                if (StringUtils.isEmpty(bomtype) && !this.checkPbomDelete(materielitemId, pkValue)) {
                    String number = "";
                    if (materielitem != null) {
                        number = materielitem.getString("number");
                    }
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("物料编码'%s'作为计划BOM被引用。", "ProductFamilyEditPlugin_10", "mmc-mds-formplugin", new Object[0]), number));
                    return false;
                }
                ProductFamilyCommons.updatePBOMname(data, bomtype, materielpbom);
                OperationResult result = SaveServiceHelper.saveOperate("save", MDS_PRODUCTFAMILY, new DynamicObject[]{data}, this.getOperateOption());
                if (result.isSuccess()) {
                    return true;
                } else {
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    this.getView().showTipNotification(errors.get(0).getMessage());
                    return false;
                }
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Returns true when no other record (id other than pkValue) uses materielitemId as its plan
     * BOM. pkValue must be numeric text because of Long.valueOf; it is only called in the edit
     * branch, where pkValue is not empty.
     */
    private boolean checkPbomDelete(Object materielitemId, Object pkValue) {
        boolean canDelete = true;
        QFilter filter = new QFilter(FIELD_MATERIELPBOM, "=", materielitemId).and("id", "!=", Long.valueOf(pkValue + ""));
        DynamicObjectCollection materialplan = QueryServiceHelper.query(MDS_PRODUCTFAMILY, FIELD_MATERIELITEM, new QFilter[]{filter});
        if (materialplan == null || materialplan.isEmpty()) {
            // can delete
        } else {
            canDelete = false;
        }
        return canDelete;
    }

    /**
     * Registers the two buttons so that click receives their events.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
    }

    /**
     * Both material F7 fields get before and after selection listeners; beforeF7Select is empty,
     * so only afterF7Select has any effect.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit materielitemEdit = this.getView().getControl(FIELD_MATERIELITEM);
        BasedataEdit materielpbomEdit = this.getView().getControl(FIELD_MATERIELPBOM);
        materielitemEdit.addBeforeF7SelectListener(this);
        materielpbomEdit.addBeforeF7SelectListener(this);
        materielitemEdit.addAfterF7SelectListener(this);
        materielpbomEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /**
     * Collects the material item of every record whose BOM type is MBOM, as strings; an empty
     * query result gives an empty set.
     */
    private Set<String> getMbom(){
        Set<String> result = new HashSet<>();
        QFilter filter = new QFilter(FIELD_BOMTYPE,"=","MBOM");
        DynamicObjectCollection materialplan = QueryServiceHelper.query(MDS_PRODUCTFAMILY, FIELD_MATERIELITEM, new QFilter[]{filter});
        if(materialplan == null || materialplan.isEmpty()) {
            // 无物料物料计划据拿不到数据
        }else {
            for (int i = 0; i < materialplan.size(); i++) {
                result.add(materialplan.get(i).getString(FIELD_MATERIELITEM));
            }
        }
        return result;
    }

    /**
     * Collects the material item of every record with no filter, as strings, with duplicates
     * merged by the set.
     */
    private Set<String> getExistItem(){
        Set<String> result = new HashSet<>();
        DynamicObjectCollection materialplan = QueryServiceHelper.query(MDS_PRODUCTFAMILY, FIELD_MATERIELITEM, new QFilter[]{});
        if(materialplan == null || materialplan.isEmpty()) {
            // 无物料物料计划据拿不到数据
        }else {
            for (int i = 0; i < materialplan.size(); i++) {
                result.add(materialplan.get(i).getString(FIELD_MATERIELITEM));
            }
        }
        return result;
    }

    /**
     * Returns true when at least one record has this material item. It does not exclude the record
     * being edited, so it is only used when creating.
     */
    private boolean isExistItem(Object id) {
        QFilter filter = new QFilter(FIELD_MATERIELITEM,"=",id);
        DynamicObjectCollection materialplan = QueryServiceHelper.query(MDS_PRODUCTFAMILY, "id", new QFilter[]{filter});
        if(materialplan == null || materialplan.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Checks every rule before returning, so both field tips can show at once. The material item
     * is always required; the plan BOM is required only when a BOM type is chosen.
     */
    private boolean validate() {
        boolean success = true;
        IDataModel dm = this.getModel();
        Object materielitem = dm.getValue(FIELD_MATERIELITEM);
        Object materielpbom = dm.getValue(FIELD_MATERIELPBOM);
        Object bomtype = dm.getValue(FIELD_BOMTYPE);

        if (materielitem == null) {
            FieldTip fieldTip = new FieldTip();
            fieldTip.setFieldKey(FIELD_MATERIELITEM);
            fieldTip.setTip(ResManager.loadKDString("物料编码不能为空.", "ProductFamilyEditPlugin_11", "mmc-mds-formplugin", new Object[0]));
            this.getView().showFieldTip(fieldTip);
            success = false;
        }
        // An empty BOM type string is treated as no type, so it does not make the plan BOM
        // required.
        if ("".equals(bomtype)) {
            bomtype = null;
        }
        if(bomtype != null && materielpbom == null) {
            FieldTip fieldTip = new FieldTip();
            fieldTip.setFieldKey(FIELD_MATERIELPBOM);
            fieldTip.setTip(ResManager.loadKDString("计划BOM不能为空.", "ProductFamilyEditPlugin_12", "mmc-mds-formplugin", new Object[0]));
            this.getView().showFieldTip(fieldTip);
            success = false;
        }
        return success;
    }

    /**
     * Copies the five editable form values into data and derives materialplan from the chosen
     * material through ProductFamilyCommons.getMaterialPlan. saveData later replaces both material
     * references with fully loaded objects.
     */
    private void write2Data(DynamicObject data) {
        IDataModel dm = this.getModel();
        Object materielitem = dm.getValue(FIELD_MATERIELITEM);
        Object materielpbom = dm.getValue(FIELD_MATERIELPBOM);
        Object bomtype = dm.getValue(FIELD_BOMTYPE);
        Object pbomnameedit = dm.getValue(FIELD_PBOMNAMEEDIT);
        Object remark = dm.getValue(FIELD_REMARK);
        data.set(FIELD_MATERIELITEM, materielitem);
        data.set(FIELD_MATERIELPBOM, materielpbom);
        data.set(FIELD_BOMTYPE, bomtype);
        data.set(FIELD_PBOMNAMEEDIT, pbomnameedit);
        data.set(FIELD_REMARK, remark);
        DynamicObject materialPlan = ProductFamilyCommons.getMaterialPlan(materielitem);
        data.set(FIELD_MATERIALPLAN, materialPlan);
    }

    /**
     * 计划BOM不能是制造BOM类型
     */
    private boolean checkPbom(Object id, Object pkValue) {
        if("".equals(pkValue)){
            pkValue = 0;
        }
        if(pkValue instanceof String){
            pkValue = Long.valueOf((String)pkValue);
        }
        QFilter filter = new QFilter(FIELD_MATERIELITEM,"=",id).and(FIELD_BOMTYPE,"=","MBOM").and("id","!=",pkValue);
        DynamicObjectCollection materialplan = QueryServiceHelper.query(MDS_PRODUCTFAMILY, "id", new QFilter[]{filter});
        if(materialplan == null || materialplan.isEmpty()) {
        }else {
            return false;
        }
        return true;
    }

    /**
     * 制造BOM不能是计划BOM类型
     */
    private boolean checkMbom(Object id,  Object pkValue) {
        if("".equals(pkValue)){
            pkValue = 0;
        }
        QFilter filter = new QFilter(FIELD_MATERIELPBOM,"=",id).and("id","!=",Long.valueOf(pkValue + ""));
        DynamicObjectCollection materialplan = QueryServiceHelper.query(MDS_PRODUCTFAMILY, "id", new QFilter[]{filter});
        if(materialplan == null || materialplan.isEmpty()) {
        }else {
            return false;
        }
        return true;
    }

    /**
     * Reacts only to the plan BOM field. It fills the plan BOM name from
     * ProductFamilyCommons.getPBOMNameEdit for the selected material, and leaves the name as it
     * was when the field is cleared.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

        BasedataEdit base = (BasedataEdit) afterF7SelectEvent.getSource();
        IDataModel model = this.getModel();
        if (FIELD_MATERIELPBOM.equals(base.getFieldKey())) {
            DynamicObject pbom = (DynamicObject)model.getValue(FIELD_MATERIELPBOM);
            if (pbom != null) {
                String pbomNameEdit = ProductFamilyCommons.getPBOMNameEdit(pbom.getPkValue());
                model.setValue(FIELD_PBOMNAMEEDIT, pbomNameEdit);
            }
        }
    }

    /**
     * Builds a fresh option set on each call, and both save branches pass it to saveOperate. Every
     * variable is passed as the text "true" or "false".
     */
    private OperateOption getOperateOption(){
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("ishasright", "true");
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

}
