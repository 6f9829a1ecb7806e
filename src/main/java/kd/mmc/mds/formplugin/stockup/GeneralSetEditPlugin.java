/*
 * Edits the general pickup plan parameter and keeps an entry grid of material groups matched to
 * the header collection materialgroup, whose items hold the group in fbasedataid. syncEntryGrid
 * rebuilds the grid from the header after binding, after an F7 selection, and after save or
 * submit. The deleteentry operation works the other way, dropping header groups whose grid row was
 * removed. Grid links open the material parameter list filtered to that group, and generalplan is
 * required only while specialcond is false.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 通用领取计划参数编辑界面插件
 *
 */
public class GeneralSetEditPlugin extends AbstractBasePlugIn implements HyperLinkClickListener, AfterF7SelectListener {

    /**
     * List form opened from a material group link.
     */
    private static final String MDS_MATERIALPARAM = "mds_materialparam";
    private static final String SPECIALCOND = "specialcond";
    private static final String GENERALPLAN = "generalplan";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Operation key that simulates a click on the materialgroup field.
     */
    private static final String MATERIALGROUPADD = "materialgroupadd";
    private static final String MATERIALGROUP = "materialgroup";
    /**
     * Grid column holding one material group per row.
     */
    private static final String MATERIALGROUPNO = "materialgroupno";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit materialGroup = this.getControl(MATERIALGROUP);

        if (materialGroup != null) {
            // F7 selection on the header field triggers the header-to-grid sync.
            materialGroup.addAfterF7SelectListener(this);
        }

        EntryGrid entryEntity = this.getControl(ENTRYENTITY);

        if (entryEntity != null) {
            entryEntity.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 同步单据头物料组到分录
        syncEntryGrid();

        // specialcond must hold a non-null Boolean, because it is cast and then unboxed into
        // setFiledMust's boolean parameter.
        Object specialCond = getModel().getValue(SPECIALCOND);
        setFiledMust((Boolean)specialCond);

        // 重置数据更新标志
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){

        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();

        if(SPECIALCOND.equals(name)){
            setFiledMust((Boolean)newValue);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();

        if(MATERIALGROUPADD.equals(key)){
            BasedataEdit materialGroup = this.getControl(MATERIALGROUP);
            // The click is forwarded to the header field, so adding a group goes through its
            // selector and then afterF7Select.
            materialGroup.click();
        }else if("deleteentry".equals(key)){

            IDataModel model = getModel();
            DynamicObjectCollection materialGroup = model.getDataEntity().getDynamicObjectCollection(MATERIALGROUP);
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            // Collects the group ids still present in the grid after rows were deleted.
            Set<Long> ids = entryEntity.stream().map(m -> m.getLong(MATERIALGROUPNO + ".id")).collect(Collectors.toSet());
            // Keeps only header groups whose id is still in some row. For example, header groups
            // {1,2,3} with rows for 1 and 3 left become {1,3}.
            materialGroup.removeIf( m -> !ids.contains(m.getLong("fbasedataid.id")));
            this.getView().updateView(MATERIALGROUP);
        }else if("save".equals(key) || "submit".equals(key)){

            // 同步单据头物料组到分录
            syncEntryGrid();

            // 重置数据更新标志
            getModel().setDataChanged(false);
        }
    }

    /**
     * 物料组基础资料选后同步到分录
     *
     * @param e
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // Rebuilds the grid so that newly selected header groups appear as rows.
        syncEntryGrid();
    }

    /**
     * 物料组超链接
     *
     * @param e
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

        String fieldName = e.getFieldName();
        int row = e.getRowIndex();
        // The group in the clicked row is read before the field check, so clicks on other fields
        // also perform this read.
        DynamicObject materialGroupNo = (DynamicObject)getModel().getValue(MATERIALGROUPNO, row);

        // Only materialgroupno cells that hold a group open the list.
        if(MATERIALGROUPNO.equals(fieldName) && materialGroupNo != null){
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(MDS_MATERIALPARAM);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // Lists only records with enable 1 and status C whose materialgroup equals the clicked
            // group's primary key.
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter(MATERIALGROUP, "=", materialGroupNo.getPkValue()));

            ListFilterParameter listFilter  = new ListFilterParameter();
            listFilter.setFilter(filter);
            listShowParameter.setListFilterParameter(listFilter);

            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);

        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Single property name handed to ProbabilityUtil.setBizChanged along with the
        // materialgroup collection.
        List<String> properties = Collections.singletonList("fbasedataid_id");
        ProbabilityUtil.setBizChanged(dataEntity, MATERIALGROUP, properties);
    }

    /**
     * 同步物料组到分录
     *
     */
    private void syncEntryGrid(){
        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        // The cast exposes beginInit and batchCreateNewEntryRow on the grid's model.
        AbstractFormDataModel model = (AbstractFormDataModel) entryEntity.getModel();
        DynamicObjectCollection materialGroups = model.getDataEntity().getDynamicObjectCollection(MATERIALGROUP);

        TableValueSetter vs = new TableValueSetter(MATERIALGROUPNO);

        model.beginInit();
        // Old rows are deleted inside the init block, so the grid is fully replaced by the header
        // contents.
        model.deleteEntryData(ENTRYENTITY);

        for(DynamicObject materialGroup : materialGroups){
            // One row per header item, in header order, holding that item's basedata primary key.
            vs.addRow(materialGroup.getDynamicObject("fbasedataid").getPkValue());
        }

        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 通用领取计划
     * 当应急条件为“是”时非必录
     * 否则必录
     * @param value
     */
    private void setFiledMust(boolean value){

        BasedataEdit generalPlan = getControl(GENERALPLAN);

        if(generalPlan!=null){
            // The value is inverted: specialcond true makes generalplan optional, and false makes
            // it required.
            generalPlan.setMustInput(!value);
        }
    }
}
