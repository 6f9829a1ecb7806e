/*
 * Controls a site base data edit form. New records get one unselected entry row for each supply
 * type A, B and C, and the warehouse add and delete buttons start disabled. After binding, the
 * form collapses the panels of unselected supply types and fills the inventory type and status
 * entries from enabled records. It also writes administrative division names into the warehouse
 * rows, sets must-input on the stock fields from the stocksetup value, and sets the enable/disable
 * toolbar state. Later edits to isselected or stocksetup reapply the same rules, and the
 * initialisation steps clear the data-changed flag so that loading alone does not mark the form
 * dirty.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SiteBaseDataEditPlugin extends AbstractFormPlugin{

    /**存放标签页字段标识与供应类型标识的映射关系*/
    private static Map<String, String> tabMap = new HashMap<>();
    private static final String STOCKSETUP= "stocksetup";
    private static final String STOCKSETUPENTRY = "stocksetupentry";
    private static final String STOCKNUMBER = "stocknumber";
    private static final String WAREHOUSE = "warehousetext";
    private static final String SEQ = "seq";
    private static final String ADDRESS = "fullname";
    private static final String BAR_ENABLE = "bar_enable";
    private static final String BAR_DISABLE = "bar_disable";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_DISABLE = "disable";
    static {
        // 采购
        tabMap.put("A", "flexstockstypeentity");
        // 生产
        tabMap.put("B", "flexwip");
        // 分销
        tabMap.put("C", "flexdps");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds one row per supply type, all with isselected false, so initTabStatus collapses
        // every supply-type panel on a new record.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("supplytype", new Object[0]);
        vs.addField("isselected", new Object[0]);
        vs.addRow(new Object[] { "A", false});
        vs.addRow(new Object[] { "B", false});
        vs.addRow(new Object[] { "C", false});
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", vs);
        getModel().updateCache();

        //默认禁用仓库设置的增删按钮
        getView().setEnable(Boolean.valueOf(false), new String[] { "addsetup","deletesetup" });
    }

    /**
     * The order matters. initStockMust runs after initWareText so the data-changed flag is cleared
     * last. setViewStyle receives getValue("enable") joined with "", so a null value becomes
     * "null" and takes the enabled-style branch.
     */
    @Override
    public void afterBindData(EventObject e) {
        /**标签页显示状态设置*/
        initTabStatus();
        initInvBase();
        initWareText();
        initStockMust();
        setViewStyle(this.getModel().getValue("enable")+"");
    }

    /**
     * 标签页显示状态设置
     */
    private void initTabStatus() {
        // 供货来源
        DynamicObjectCollection colls = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // A supplytype with no entry in tabMap is skipped, so rows with unknown types change no
        // panel.
        for (DynamicObject obj : colls) {
            String supplytype = obj.getString("supplytype");
            boolean isselected = obj.getBoolean("isselected");
            String fieldkeys = tabMap.get(supplytype);
            if (fieldkeys != null) {
                Container flex = (Container)this.getControl(fieldkeys);
                flex.setCollapse(!isselected);
            }

        }

    }
    /**
     * 仓库层级多值字段是否必录类型设置
     */
    private void initStockMust() {
        EntryGrid grid = (EntryGrid)this.getControl(STOCKSETUPENTRY);
        String value=(String) getModel().getValue(STOCKSETUP);
        // Only stocksetup "2" or "3" makes stocknumber and stockorg editable and required. Any
        // other value, including null, disables them and drops the requirement.
        if ("2".equals(value)||"3".equals(value)){
            setStockIsMust(grid,STOCKSETUPENTRY,STOCKNUMBER,true);
            setStockIsMust(grid,STOCKSETUPENTRY,"stockorg",true);
        }else {
            setStockIsMust(grid,STOCKSETUPENTRY,STOCKNUMBER,false);
            setStockIsMust(grid,STOCKSETUPENTRY,"stockorg",false);
        }
        // Clears the dirty flag, because toggling row enablement during bind or a stocksetup
        // change should not by itself count as an edit.
        getModel().setDataChanged(false);
    }



    /**
     * Enables or disables the field in each row that exists now, then sets the grid-level
     * must-input flag. Rows created later are not covered by the loop.
     */
    private void setStockIsMust(EntryGrid grid,String entityname ,String fieldname,boolean flag){
        IFormView view= grid.getView();
        int rowcount = getModel().getEntryRowCount(entityname);
        for (int i = 0; i <rowcount ; i++) {
            view.setEnable(flag,i,fieldname);
        }
        grid.setMustInput(fieldname,flag);

    }

    /**
     * 设置存货名称仓库地址
     */
    private void initWareText(){
        String value=(String) getModel().getValue(STOCKSETUP);
        // Warehouse texts are filled only in modes "2" and "3". In any other mode the add and
        // delete buttons stay disabled, matching propertyChanged.
        if ("2".equals(value)||"3".equals(value)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(STOCKSETUPENTRY);
            Iterator<DynamicObject> it = coll.iterator();
            while (it.hasNext()) {
                DynamicObject ware = it.next();
                DynamicObject stock = ware.getDynamicObject(STOCKNUMBER);
                // seq is 1-based and the model row index is 0-based, so the row with seq 3 is
                // written at index 2.
                setWareText(stock, WAREHOUSE, ware.getInt(SEQ) - 1);
                getModel().setDataChanged(false);
            }
        }else {
            getView().setEnable(Boolean.valueOf(false), new String[] { "addsetup","deletesetup" });
        }
    }

    /**
     * 通过管理id获取行政区划名称
     * @param ware
     * @param fieldname
     * @param index
     */
    private void setWareText(DynamicObject ware, String fieldname, int index) {
        // A row with no stock, or a stock without an address, has its warehouse text cleared.
        if (ware == null || ware.get("address") == null) {
            getModel().setValue(fieldname, null, index);
        }else {
            //加载数据
            QFilter filter = new QFilter("id", "=", ware.getLong("address"));
            // Looks up the division by the stock's address id. If nothing matches, the field keeps
            // its previous value instead of being cleared.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_admindivision", "fullname", new QFilter[]{filter});

            //获取名称
            if (!dynamicObjects.isEmpty()) {
                DynamicObject dynamicObject = dynamicObjects.get(0);
                String adminName = dynamicObject.getString("fullname");

                //填值
                getModel().setValue(fieldname, adminName, index);
            }
        }
    }



    /**
     * 初始化库存类型和库存状态分录
     */
    private void initInvBase() {
        //存货形态引入过滤，停用的不应该引入
        QFilter typefilter = new QFilter("enable", "=", "1");
        QFilter statusfilter = new QFilter("enable", "=", "1");
        // Only enabled records are read, sorted by number, so the i-th record lands in row i of
        // its grid.
        DynamicObjectCollection stockstype = QueryServiceHelper.query("bd_invtype", "id,number", new QFilter[]{typefilter}, "number asc");
        DynamicObjectCollection statustype = QueryServiceHelper.query("bd_invstatus", "id,number", new QFilter[]{statusfilter},"number asc");
        EntryGrid statusgrid = (EntryGrid)getView().getControl("stockstatusentity");
        EntryGrid typegrid = (EntryGrid)getView().getControl("stockstypeentity");

        //批量创建行
        batchCreateEntryRows(statusgrid, typegrid, stockstype, statustype);

        //设置值
        setEntryValue(statusgrid, typegrid, stockstype, statustype);

        // Filling the entries on bind should not leave the form marked as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 批量创建entry行
     * @param statusgrid
     * @param typegrid
     * @param stockstype
     * @param statustype
     */
    private void batchCreateEntryRows(EntryGrid statusgrid, EntryGrid typegrid, DynamicObjectCollection stockstype, DynamicObjectCollection statustype) {
        // Compares current row counts with the record counts and creates only the shortfall. For
        // example, 2 rows and 5 records creates 3 rows.
        int statussize = this.getModel().getEntryRowCount("stockstatusentity");
        int typesize = this.getModel().getEntryRowCount("stockstypeentity");
        if (statussize < statustype.size()) {
            //创建缺少的行
            statusgrid.getModel().batchCreateNewEntryRow("stockstatusentity", statustype.size() - statussize);
        }
        if (typesize < stockstype.size()) {
            typegrid.getModel().batchCreateNewEntryRow("stockstypeentity", stockstype.size() - typesize);
        }
    }

    /**
     * 设置分录值
     * @param statusgrid
     * @param typegrid
     * @param stockstype
     * @param statustype
     */
    private void setEntryValue(EntryGrid statusgrid, EntryGrid typegrid, DynamicObjectCollection stockstype, DynamicObjectCollection statustype) {
        setEntryGridValue(statusgrid, "stocktype", stockstype);
        setEntryGridValue(typegrid, "stocktype1", statustype);
        // Both grids return to their first page after the fill.
        statusgrid.setPageIndex(1);
        typegrid.setPageIndex(1);
    }

    /**
     * 设置每个分录值
     * @param grid
     * @param dyncolumn
     * @param collection
     */
    private void setEntryGridValue(EntryGrid grid, String dyncolumn, DynamicObjectCollection collection) {
        // Writes each record's id into consecutive rows from 0. For example, three records fill
        // rows 0, 1 and 2 in query order.
        Iterator<DynamicObject> its = collection.iterator();
        int row = 0;
        while (its.hasNext()) {
            Object id = its.next().get("id");
            grid.getModel().setValue(dyncolumn, id, row++);
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propname = e.getProperty().getName();
        //供应类型tab页事件
        if ("isselected".equals(propname)) {
            // 供货来源是否参与
            boolean isSelected = (Boolean)e.getChangeSet()[0].getNewValue();
            String supptype = e.getChangeSet()[0].getDataEntity().getString("supplytype");
            //控制标签显示或者隐藏
            String[] fieldkeys = tabMap.get(supptype).split(";");
            for (String fieldkey : fieldkeys) {
                Container flex = (Container)this.getControl(fieldkey);
                flex.setCollapse(!isSelected);
            }

            //根据是否参与设置必录
            if ("B".equals(supptype)) {
                BasedataEdit transactproduct = (BasedataEdit) this.getControl("transactproduct");
                if(isSelected) {
                    transactproduct.setMustInput(true);
                }else {
                    transactproduct.setMustInput(false);
                }
            } else if ("C".equals(supptype)) {
                BasedataEdit dpsversion = (BasedataEdit) this.getControl("dpsversion");
                if(isSelected) {
                    dpsversion.setMustInput(true);
                }else {
                    dpsversion.setMustInput(false);
                }
            }
        }else if (STOCKSETUP.equals(propname)){
            String value=(String) getModel().getValue(STOCKSETUP);
            // Any value other than "1", including null, enables the add and delete buttons. "1"
            // disables them and deletes every warehouse row.
            if (!"1".equals(value)){
                getView().setEnable(Boolean.valueOf(true), new String[] { "addsetup","deletesetup" });
            }else {
                getView().setEnable(Boolean.valueOf(false), new String[] { "addsetup","deletesetup" });
                getModel().deleteEntryData(STOCKSETUPENTRY);
            }
            // Reapplies must-input and enablement for the new mode to the rows that remain.
            initStockMust();//设置字段必录
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        // The button state follows the operation key alone. "disable" leaves only bar_enable
        // usable, and "enable" leaves only bar_disable usable.
        if (StringUtils.equals(KEY_DISABLE, operateKey)) {
            setViewStyle("0");
        }
        if (StringUtils.equals(KEY_ENABLE, operateKey)) {
            setViewStyle("1");
        }
        super.afterDoOperation(args);

    }

    /**
     * "0" means the record is disabled, so only bar_enable is active. Any other string, such as
     * "1" or "null", activates only bar_disable.
     */
    private void setViewStyle(String type) {
        if ("0".equals(type)){
            getView().setEnable(Boolean.TRUE,new String[]{BAR_ENABLE});
            getView().setEnable(Boolean.FALSE,new String[]{BAR_DISABLE});
        }else {
            getView().setEnable(Boolean.FALSE,new String[]{BAR_ENABLE});
            getView().setEnable(Boolean.TRUE,new String[]{BAR_DISABLE});
        }
    }
}
