/*
 * Drives a demand plan bill whose detail grid draws on a fixed pool of quantity and receive
 * fields, each tied to a date by a row of the date entry that pairs a field key with a target
 * date. Selecting a forecast version checks for an existing plan or edit lock, then either loads
 * the user's own bill or clears the detail and derives dates from the version's cycle. Add and
 * delete column operations open a calendar dialog and finish in closedCallBack.
 * sortDateCompartTable turns the date rows into ordered, captioned columns. A per-thread material
 * cache, built before setEntryLevel reads it, supplies each row's offering levels.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * The plugin registers itself as listener for forecast version selection, for grid data binding
 * and for the lookups on the configuration and plan scope fields, so these callbacks all run
 * through this one instance.
 */
public class FCPlanDataColumnentryMultiPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
                                                                EntryGridBindDataListener, BeforeF7SelectListener {

    /**
     * Matched with contains in hideAllQtyColumn and with startsWith in updateDistributionLocation,
     * so any field key holding this text is hidden, while only keys beginning with it join the
     * free column pool.
     */
    private static String CO_QTY = "qty";
    private static String CO_RECEIVE = "receive";

    /**
     * Read by createReceiveLocation: a daily cycle looks back this many days ending yesterday, and
     * a weekly cycle looks back (4 + 1) * 7 = 35 days.
     */
    private static int CO_RECEIVECOUNT = 4; //向前默认收货间隔4周/4天

    private static String CO_DATEENTITY = "dateentity";
    private static String CO_MDS_PLANDATA = "mds_plandata";
    private static String CO_ENTRYENTITY = "entryentity";
    private static String CO_FIELDKEY = "fieldkey";
    private static String CO_TARGETDATE = "targetdate";
    private static String CO_SEQ="seq";

    private static String CO_DELIVERYCOLUMN = "deliverycolumn";
    private static String CO_FCVRNNUM = "fcvrnnum";
    private static String CO_CYTYPE = "cytype";
    private static String CO_PERIODS = "periods";
    private static String CO_PLANDATACALENDAR = "mds_plandatacalendar";
    private static String CO_ADDCOLUMN = "addcolumn";
    private static String CO_DELCOLUMN = "delcolumn";
    private static String CO_NEWCOLUMN = "newcolumn";

    /**
     * Route for the raw SQL query in buildCacheMaterialFilter.
     */
    private static DBRoute pur = new DBRoute("pur");

    /**
     * Used only for summing, so the descending order has no effect on the result; every entry
     * contains "qty", so the name checks in the two sum loops always pass and all 150 fields are
     * added.
     */
    private static String[] qtycolumns = new String[]{"qty150","qty149","qty148", "qty147", "qty146", "qty145", "qty144", "qty143", "qty142", "qty141",
    "qty140", "qty139", "qty138", "qty137", "qty136", "qty135", "qty134", "qty133", "qty132", "qty131", "qty130", "qty129",
    "qty128", "qty127", "qty126", "qty125", "qty124", "qty123", "qty122", "qty121", "qty120", "qty119", "qty118", "qty117",
    "qty116", "qty115", "qty114", "qty113", "qty112", "qty111", "qty110", "qty109", "qty108", "qty107", "qty106", "qty105",
    "qty104", "qty103", "qty102", "qty101", "qty100", "qty99", "qty98", "qty97", "qty96", "qty95", "qty94", "qty93", "qty92",
    "qty91", "qty90", "qty89", "qty88", "qty87", "qty86", "qty85", "qty84", "qty83", "qty82", "qty81", "qty80", "qty79",
    "qty78", "qty77", "qty76", "qty75", "qty74", "qty73", "qty72", "qty71", "qty70", "qty69", "qty68", "qty67", "qty66",
    "qty65", "qty64", "qty63", "qty62", "qty61", "qty60", "qty59", "qty58", "qty57", "qty56", "qty55", "qty54", "qty53",
    "qty52", "qty51", "qty50", "qty49", "qty48", "qty47", "qty46", "qty45", "qty44", "qty43", "qty42", "qty41", "qty40",
    "qty39", "qty38", "qty37", "qty36", "qty35", "qty34", "qty33", "qty32", "qty31", "qty30", "qty29", "qty28", "qty27",
    "qty26", "qty25", "qty24", "qty23", "qty22", "qty21", "qty20", "qty19", "qty18", "qty17", "qty16", "qty15", "qty14",
    "qty13", "qty12", "qty11", "qty10","qty9","qty8","qty7","qty6","qty5","qty4","qty3","qty2","qty1"};

    private static Log log = LogFactory.getLog(FCPlanDataColumnentryPlugin.class);
    /**
     * Holds two maps under "material" (material id to a unit object with id and name) and
     * "materialnumber" (material number to its query row). buildCacheMaterial fills it only when
     * it is empty, and afterBindData removes it first, so each bind rebuilds it for the current
     * bill's materials.
     */
    private static ThreadLocal< Map<String, Object>> nodeSpanListThreadLocal = new ThreadLocal();
    private static ThreadLocal<List<EntityItem<?>>> itemSpanListThreadLocal = new ThreadLocal();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The forecast version field is taken as present on the form, while the configuration and
        // plan scope lookups are null-checked because a form may lack them.
        BasedataEdit fcvrnnum = (BasedataEdit)this.getView().getControl("fcvrnnum");
        fcvrnnum.addAfterF7SelectListener(this);

        EntryGrid entry = (EntryGrid)this.getControl(CO_ENTRYENTITY);
        entry.addDataBindListener(this);

        final BasedataEdit configId = (BasedataEdit)this.getControl("configid");
        if(configId != null) {
            configId.addBeforeF7SelectListener(this);
        }

        final BasedataEdit planscope = (BasedataEdit)this.getControl("planscope");
        if(planscope != null) {
            planscope.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Resolves the organisation, checks the bill permission for it and cancels the import with a
     * message on failure; the default plan scope and default configuration steps below run whether
     * or not the import was cancelled.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Object org = this.getModel().getValue("org");
        // Stays 0 when the org value is neither null nor an object, in which case no org number is
        // looked up and the message shows an empty code.
        long orgid =  0;

        String orgNumber = "";
        log.info("FCPlanDataColumnentryMultiPlugin afterImportData org:"+org);
        if(org == null ){
            log.info("FCPlanDataColumnentryMultiPlugin:org==null");
            log.info("RequestContext.get().getOrgId()):'"+RequestContext.get().getOrgId()+"'");
            orgid = RequestContext.get().getOrgId();
        }else if(org instanceof DynamicObject){
            orgid = ((DynamicObject)org).getLong("id");
        }

        if(orgid>0){
            DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
            if(bos_org != null){
                orgNumber = bos_org.getString("number");
            }
        }

        //基础资料检查权限
        String fromid = "mds_mdsplandata";
        // Only a result of 1 counts as granted; any other value cancels the import.
        int checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),orgid, "mds", fromid, "47150e89000000ac");
        if(checkPermission != 1){
            e.setCancel(true);

            List<String> msg = new ArrayList(16);
            String errMsg = ResManager.loadKDString("在组织编码='%s'时，无该单据的操作权限，请切换到有权限的组织进行操作。",
                    "FCPlanDataColumnentryPlugin_5", "mmc-mds-formplugin");
            msg.add(String.format(errMsg, orgNumber));
            e.setCancelMessages(0,0,msg);
        }
        // Fills missing plan scopes on the imported rows before the default configuration is
        // applied.
        setDefaultPlanScope();


        //已选择信息为空时，设置标准配置为默认值
        FCPlanDataHelper.setMaterialDefaultConfig(this.getView());

    }

    /**
     * Acts only on the three plan data forms. For each detail row with a supply org but no plan
     * scope, it asks FCPlanDataHelper for that org's default scope and sets it on the row.
     */
    private void setDefaultPlanScope(){

        String fromid = ((BillView)this.getView()).getFormId();
        if("mds_mdsplandata".equals(fromid)
                || "mds_mdsplandatamulti".equals(fromid)
                || "mds_dpsplandata".equals(fromid)
        ) {
            DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
            Iterator<DynamicObject> detailentryIts = detailentry.iterator();
            int rowIndex = 0;
            while (detailentryIts.hasNext()) {
                DynamicObject dyn = detailentryIts.next();
                DynamicObject planscope = dyn.getDynamicObject("planscope");
                if(planscope == null){
                    DynamicObject prodorg = dyn.getDynamicObject("prodorg");
                    if(prodorg != null) {
                        Long defaultPlanScopeId = FCPlanDataHelper.getDefaultPlanScopeId(dyn.getLong("prodorg.id"));
                        this.getModel().setValue("planscope", defaultPlanScopeId, rowIndex);
                    }
                }
                // Counted for every row, including skipped ones, so the index stays equal to the
                // row's position in the model.
                rowIndex++;
            }
        }

    }

    /**
     * Dispatches on the changed property name; the material, prodorg and fcvrnnum branches are
     * tested first, so only other names are checked for "qty" and only the rest fall through to
     * the modifier stamping.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();

        if("material".equals(prop.getName())) {
            // buildCacheMaterial is a no-op when the thread cache already exists, so this only
            // builds it when afterBindData has not.
            QFilter[] qfilters = buildCacheMaterialFilter();
            buildCacheMaterial(qfilters);

            // Only the first entry of the change set is handled, so a change spanning several rows
            // updates just the first of them.
            ChangeData data = e.getChangeSet()[0];
            DynamicObject newobj = (DynamicObject)data.getNewValue();
            if(newobj != null) {
                setMaterialLevel(newobj, data);
                this.getModel().setValue("edituser", RequestContext.get().getCurrUserId(), data.getRowIndex());
                this.getModel().setValue("entrymodifier", RequestContext.get().getCurrUserId(), data.getRowIndex());
                // Set without a row index, so this writes the header edit date rather than a
                // detail field.
                this.getModel().setValue("editdate", new Date());
            }else{
                clearDynamicObjectEntryData(data.getDataEntity());
            }
            // Needed because clearDynamicObjectEntryData writes to the entity directly instead of
            // through the model.
            this.getView().updateView(CO_ENTRYENTITY, data.getRowIndex());


            //重新取得配置方案，方案范围
            this.getModel().setValue("configid",null,data.getRowIndex());
            this.getModel().setValue("planscope",null,data.getRowIndex());
        }else if("prodorg".equals(prop.getName())){
            ChangeData data = e.getChangeSet()[0];
            //重新取得方案范围
            this.getModel().setValue("planscope",null,data.getRowIndex());
        }else if(prop.getName().indexOf("qty")>=0){
            ChangeData data = e.getChangeSet()[0];
            this.getModel().setValue("summary", countEntrySummary(data.getRowIndex()), data.getRowIndex());
        }else if("fcvrnnum".equals(prop.getName())){
            //预测版本变更不处理
        }else {
            //更新修改信息（人、日期）

            ChangeData data = e.getChangeSet()[0];
            int rowIndex = data.getRowIndex();
            // Header fields report a row index below 0, so only detail changes stamp the row
            // modifier and edit date.
            if(rowIndex >-1) {
                this.getModel().setValue("entrymodifier", RequestContext.get().getCurrUserId(), data.getRowIndex());
                this.getModel().setValue("editdate", new Date());
            }
        }
    }

    /**
     * Writes straight to the row entity, clearing unit, supply org, plan group, remark, summary,
     * level0 to level4 and qty1 to qty150; callers refresh the view themselves.
     */
    private void clearDynamicObjectEntryData(DynamicObject entryObj){
        entryObj.set("baseunit",null);
        entryObj.set("prodorg",null);
        entryObj.set("plangp",null);
        entryObj.set("remark",null);
        entryObj.set("summary",null);
        entryObj.set("level"+0,null);
        entryObj.set("level"+1,null);
        entryObj.set("level"+2,null);
        entryObj.set("level"+3,null);
        entryObj.set("level"+4,null);

        for(int n = 1; n <= 150; n++){
            entryObj.set("qty"+n,null);
        }

    }

    ////////////////////////////////////////////////////////////////////////
    ////////////合计数量的更新//////////////
    ////////////////////////////////////////////////////////////////////////
    private BigDecimal countEntrySummary(int index){

        // Starts from zero and adds each quantity read through the model for the given row.
        BigDecimal summary = BigDecimal.ZERO;
        String item;
        for (int n= 0; n < qtycolumns.length; n++){
            item = qtycolumns[n];
            if(item.indexOf("qty") >= 0) {
                BigDecimal value = (BigDecimal) this.getModel().getValue(item,index);
                summary = summary.add(value);
            }
        }
        return summary;
    }
    /**
     * Same sum as countEntrySummary but read from the row entity itself, for use where the model
     * is not involved.
     */
    private BigDecimal countDynamicSummary(DynamicObject obj ){
        BigDecimal summary = BigDecimal.ZERO; //必须要是给定值
        String item;
        for (int n= 0; n < qtycolumns.length; n++){
            item = qtycolumns[n];
            if(item.indexOf("qty") >= 0) {
                BigDecimal value = obj.getBigDecimal(item);
                summary = summary.add(value);
            }
        }
        return summary;
    }


    /////////////////////////////////////////////////////////////////
    //////////加载物料信息-> bd_material 物料静态信息 //////////////////
    /////////////////////////////////////////////////////////////////
    private Map<String, Object> queryMaterialInfo(Long mid){
        Map<String, Object> valueMap = new HashMap<>();

        Map<Long, DynamicObject> materialMap = new HashMap<>();
        Map<String, DynamicObject> materialNumMap = new HashMap<>();

        QFilter qfilter = new QFilter("id", "=", mid);
        DynamicObject dynobj = QueryServiceHelper.queryOne("bd_material", "id,number,baseunit.id,baseunit.name,offeringcode.number,offeringcode.group,offeringcode.name", new QFilter[]{qfilter});

        String number = dynobj.getString("number");
        Long materialid = dynobj.getLong("id");
        Long baseunitid = dynobj.getLong("baseunit.id");
        String baseunitname = dynobj.getString("baseunit.name");

        DynamicObject tmpObj = ORM.create().newDynamicObject("bd_measureunits");
        tmpObj.set("id", baseunitid);
        tmpObj.set("name", baseunitname);

        materialNumMap.put(number, dynobj);
        materialMap.put(materialid, tmpObj);

        valueMap.put("material", materialMap);
        valueMap.put("materialnumber", materialNumMap);

        return valueMap;
    }

    /**
     * Clears the row, sets its base unit from a fresh single-material query, then looks up the
     * offering stack for the material's offering group and writes it into the level fields.
     */
    private void setMaterialLevel(DynamicObject material, ChangeData data){
        //clear material data
        clearDynamicObjectEntryData(data.getDataEntity());
        //renewal
        Map<String, Object> mapObj = queryMaterialInfo( material.getLong("id"));
        DynamicObject baseunit = ((Map<Long,DynamicObject>)mapObj.get("material")).get(material.getPkValue());
        this.getModel().setValue("baseunit", baseunit,data.getRowIndex() );

        String number = material.getString("number");
        Map<String, DynamicObject> materialMap = new HashMap<>();

        DynamicObject materialrs = ((Map<String, DynamicObject>)mapObj.get("materialnumber")).get(number);
        materialMap.put(number, materialrs );
        Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);

        //判断是否为合法Offerings
        Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));
        // Walks the stack from get(0) while the level index counts down from size - 1; only
        // indexes below 5 are written. With three entries a, b, c, a goes to level2, b to level1
        // and c to level0; with seven, the first two are skipped and the rest fill level4 down to
        // level0.
        if(stack != null){
            int rowsIn = 0;
            int index = stack.size() -1;
            while(stack != null && stack.size()> rowsIn) {
                String level = stack.get(rowsIn);
                log.info("需求计划查询Officing层级"+level);
                if(index < 5) {
                    this.getModel().setValue("level" + index, level, data.getRowIndex());
                }
                rowsIn++;
                index--;
            }
        }
    }
    /**
     * Same level fill as setMaterialLevel but reads the material row from the thread cache and
     * writes to the entity directly, so the cache must already hold this row's material number;
     * rows without a material are skipped.
     */
    private void setEntryLevel(DynamicObject entry){

        DynamicObject material = entry.getDynamicObject("material");
        if(material == null){
            return;
        }

        String number = material.getString("number");
        Map<String, DynamicObject> materialMap = new HashMap<>();

        DynamicObject materialrs = (( Map<String, DynamicObject>)nodeSpanListThreadLocal.get().get("materialnumber")).get(number);
        materialMap.put(number, materialrs );
        Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);

        //判断是否为合法Offerings
        Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));
        if(stack != null){
            int rowsIn = 0;
            int index = stack.size() -1;
            while(stack != null && stack.size()> rowsIn) {
                String level = stack.get(rowsIn);
                log.info("需求计划查询Officing层级"+level);
                if(index < 5) {
                    entry.set("level" + index, level );
                }
                rowsIn++;
                index--;
            }
        }
    }
    /**
     * Stores the full quantity total on the row entity, without going through the model.
     */
    private void setSummaryQty(DynamicObject entry){
        entry.set("summary", countDynamicSummary(entry));

    }

    /////////////////////////////////////////////////////////////////
    //////////查询物料信息生成缓存-> bd_material 物料静态信息 //////////////
    /////////////////////////////////////////////////////////////////
    private void buildCacheMaterial(QFilter[] qfilter ){
        // The query runs inside a new transaction scope opened by try-with-resources, so the scope
        // is closed when the block exits; the filter is ignored when the cache already exists.
        try (TXHandle handle = TX.requiresNew()) {
            log.info("mds_plandata开始缓存 nodeSpanListThreadLocal....");
            if(nodeSpanListThreadLocal.get() == null) {
                DynamicObjectCollection colls = QueryServiceHelper.query("bd_material", "id,number,baseunit.id,baseunit.name,offeringcode.number,offeringcode.group,offeringcode.name", qfilter);

                Map<String, Object> valueMap = new HashMap<>();
                Map<Long, Object> materialMap = new HashMap<>();
                Map<String, Object> materialNumMap = new HashMap<>();
                for (DynamicObject obj : colls) {
                    String number = obj.getString("number");
                    Long materialid = obj.getLong("id");
                    Long baseunitid = obj.getLong("baseunit.id");
                    String baseunitname = obj.getString("baseunit.name");

                    DynamicObject tmpObj = createobj();
                    tmpObj.set("id", baseunitid);
                    tmpObj.set("name", baseunitname );
                    materialNumMap.put(number, obj);
                    materialMap.put(materialid, tmpObj);
                }
                valueMap.put("material", materialMap);
                valueMap.put("materialnumber", materialNumMap);
                nodeSpanListThreadLocal.set(valueMap);
            }
            log.info("mds_plandata开始缓存 nodeSpanListThreadLocal....");
        }
    }

    private DynamicObject createobj(){
        return ORM.create().newDynamicObject("bd_measureunits");
    }
    /**
     * Collects the material ids of the stored detail rows whose fid2 equals the current bill's id,
     * read through the pur route, and wraps them in an id "in" filter for buildCacheMaterial.
     */
    private QFilter[] buildCacheMaterialFilter(){
        Set<Object> idSet = new HashSet();
        log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载....");

        if(this.getModel().getDataEntity() != null && this.getModel().getDataEntity().getPkValue() != null) {
            Long pk = this.getModel().getDataEntity().getLong("id");
            String materialidsql = "select fmaterialid from t_mds_fcdatatsentry where fid2 = ?";
            DataSet ds = DB.queryDataSet("queryFcData", pur, materialidsql, new Object[]{pk});
            Iterator<Row> iteratorfc = ds.iterator();

            try {
                while(iteratorfc.hasNext()) {
                    Row row = iteratorfc.next();

                    Long materialid = row.getLong("fmaterialid");
                    idSet.add(materialid);
                }
            } finally {
                // Closing in finally releases the data set even if reading a row throws.
                ds.close();
            }
        }

        log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载完毕  长度 ...."+idSet.size());

        // Ensures the "in" filter never receives an empty set; the query then returns only rows
        // matching that single id.
        if(idSet.size() == 0){
            idSet.add(new Long(999999999));
        }

        QFilter filter = new QFilter("id", "in", idSet);
        return new QFilter[]{filter};
    }


    //初始化-打开单据同步信息到表单(修改/新增)
    @Override
    public void afterCreateNewData(EventObject e) {

        // A new bill starts with the modify button hidden; afterBindData and the submit handling
        // show it again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});

        // The org id comes as a custom parameter; a missing or non-numeric value makes parsing
        // throw, which is only logged, leaving the org unset.
        String orgIdStr = (String) this.getView().getFormShowParameter().getCustomParam("org.id");
        try {
            this.getModel().setValue("org", Long.parseLong(orgIdStr));
        }catch (Exception exception){
            log.error(exception);
        }
    }


    /**
     * Add and delete column both open the same modal calendar form and differ only in the callback
     * action id, which closedCallBack uses to choose between adding and removing dates.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operatekey = source.getOperateKey();
        if (CO_ADDCOLUMN.equals(operatekey)) { //新增列

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(CO_PLANDATACALENDAR);//动态表单标识
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //启用回调函数必须设置
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_NEWCOLUMN);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        } else if (CO_DELCOLUMN.equals(operatekey)) { //删除列

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(CO_PLANDATACALENDAR);//动态表单标识
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //启用回调函数必须设置
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_DELCOLUMN);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);


        } else if (StringUtils.equals("modify", operatekey)) {

            // 保持头，更新状态为修改、已分发状态
            // 查询版本信息 dispatch
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            // An audited bill (status C) is set back to A, saved directly, loses its fcvrnopen
            // parameter and is refreshed; the version status transfer below runs for every status.
            String billstatus = dynamicObject.getString("billstatus");
            if (StringUtils.equals(billstatus, "C")){ //已审核-单据状态
                dynamicObject.set("billstatus", "A"); //更新为修改状态
                SaveServiceHelper.update(dynamicObject);
                this.getView().getFormShowParameter().getCustomParams().remove("fcvrnopen");
                // 刷新界面
                this.getView().invokeOperation("refresh");
            }
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
        }else if (StringUtils.equals("submit", operatekey)) {
            // After submit, the modify button is shown only when the bill is already audited.
            DynamicObject dynamicObject = getModel().getDataEntity();
            String billstatus = dynamicObject.getString("billstatus");
            if (StringUtils.equals(billstatus, "C")){ //已审核-单据状态
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
            }
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        String actionid = closed.getActionId();
        String cycle =null;
        String dayOfWeek ="Mon";
        DynamicObject cvrnnum = getModel().getDataEntity().getDynamicObject("fcvrnnum");
        if(cvrnnum != null){
            cycle = cvrnnum.getString("cytype");
            dayOfWeek = cvrnnum.getString("dayofweek");

            if (CO_NEWCOLUMN.equals(actionid)) { //新增列
                List<Date> betweendates;
                Map<String,Object> csettings = ((Map<String,Object>)closed.getReturnData());
                if (csettings != null) {
                    String operate = (String)csettings.get("op");
                    // Only an "ok" result acts; any other op leaves the columns unchanged.
                    if(operate.equals("ok") ) {
                        Date start = (Date)csettings.get("starttime") ;
                        Date end = (Date)csettings.get("endtime");
                        // For adding, every date in the chosen range is first listed, then
                        // narrowed by getDetailDate to the dates that match the version cycle.
                        betweendates = DateUtil.getBetweenDates( start, end);
                        betweendates = getDetailDate( betweendates, cycle, dayOfWeek);
                        distributionLocation( betweendates, false, false);
                    }

                }

            } else if (CO_DELCOLUMN.equals(actionid)) { //删除列
                List<Date> betweendates;
                Map<String,Object> csettings = ((Map<String,Object>)closed.getReturnData());
                if (csettings != null) {
                    String operate = (String)csettings.get("op");
                    if(operate.equals("ok") ) {
                        Date start = (Date)csettings.get("starttime");
                        Date end = (Date)csettings.get("endtime");
                        // For deleting, the range is not narrowed by cycle:
                        // delDistributionLocation removes only date rows whose target date equals
                        // one of these dates, so extra dates match nothing.
                        betweendates = DateUtil.getBetweenDates( start, end);
                        distributionLocation( betweendates, true, false);
                    }
                }

            }
        }
    }


    @Override
    public  void createNewData(BizDataEventArgs e ){
        // A new bill shows no quantity or receive columns until dates are assigned.
        hideAllQtyColumn();
    }

    /**
     * Reads the runtime metadata of mds_plandata, not of the current form, and returns all its
     * fields; any failure is turned into a business exception with a localized message.
     */
    private  List<EntityItem<?>> getMetaCategoryField(){
        //load
        try {
            String entityId = MetadataDao.getIdByNumber(CO_MDS_PLANDATA, MetaCategory.Entity);

            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            return entityMetadata.getItems();
        }catch(Exception e){
            throw new KDBizException(ResManager.loadKDString("该实体对象的元数据已经失效或者弃用,系统读取该元数据失败",
                    "FCPlanDataColumnentryMultiPlugin_2", "mmc-mds-formplugin"));
        }
    }
    /**
     * Hides every field whose key contains "qty" or "receive"; sortDateCompartTable later shows
     * only the qty fields that have a date row.
     */
    private void hideAllQtyColumn(){
        List<EntityItem<?>> items = getMetaCategoryField();

        for (EntityItem<?> item : items) {
            final String key = item.getKey();
            if(key.contains(CO_QTY)){
                getView().setVisible(Boolean.FALSE, new String[]{key});
            }
            if(key.contains(CO_RECEIVE)){
                getView().setVisible(Boolean.FALSE, new String[]{key});
            }
        }
    }

    @Override
    public void afterF7Select(final AfterF7SelectEvent e) {
        if(e.getSource() instanceof MaterielEdit){

        }

        // Nothing happens when the version was cleared.
        DynamicObject cvrnnum = getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
        if(cvrnnum == null){
            return ;
        }



        // When locked, the version is cleared and no bill is loaded or dates generated.
        final boolean isLock = checkDataLock(cvrnnum);
        if(isLock){
            // 如果数据锁定，不添加数据，将预测版本信息设置成空值
            this.getModel().setValue(CO_FCVRNNUM,null);
            return;
        }


        //新建单据-按照经验应该是 creator 或者 是 mdsid ==0
        getModel().getDataEntity().set("billno", cvrnnum.getString("number"));
        int ordinal = getModel().getProperty("billno").getOrdinal();
        getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        // Looks for the current user's own bill for this version whose mdsid is 0; both filters
        // must match.
        QFilter filter = new QFilter("fcvrnnum", "=", cvrnnum.getPkValue());
        QFilter filter2 = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        filter2.and("mdsid","=", 0);
        QFilter[] filters = new QFilter[]{filter,filter2};

        //清空日期
        getModel().deleteEntryData(CO_DATEENTITY);

        //过滤掉已分发版本
        DynamicObjectCollection colls = QueryServiceHelper.query("mds_mdsplandatamulti", "id", filters);
        // When such a bill exists, it is loaded into the view and the method returns, keeping that
        // bill's own date rows instead of generating new ones.
        if(colls.size() >0){ //编辑状态
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(colls.get(0).getLong("id"), "mds_mdsplandatamulti");
            if(this.getView() instanceof BillView){
                //刷新视图
                ((BillView)this.getView()).load(obj.getPkValue());
                //同步刷新数据模型
                this.getView().updateView(CO_ENTRYENTITY);
                return;
            }
        }else{ //未编辑状态 清空所有数据，并且处理 dateentity
            // With no existing bill the detail rows are cleared and dates are generated from the
            // version below.
            refreshHeadAndEntry();
        }

        List<Date> dates = getDateByVersionInfo();
        // isAuto true adds receive columns for past periods after the shipping dates.
        distributionLocation( dates, false, true);
    }

    /**
     * 校验数据锁
     * @param cvrnnum
     * @return
     */
    private boolean checkDataLock(final DynamicObject cvrnnum) {
        //判断是否已存在需求计划
        final Map<Object, DynamicObject> mdsplandatas = BusinessDataServiceHelper.loadFromCache("mds_mdsplandata", "id", new QFilter[]{ new QFilter("fcvrnnum", "=", cvrnnum.getPkValue())});

        if(mdsplandatas != null && mdsplandatas.size() > 0 ){
            //已存在，不添加数据
            final String errInfo = ResManager.loadKDString("该版本已存在需求计划，无法进行新增操作。",
                    "FCPlanDataColumnentryMultiPlugin_3", "mmc-mds-formplugin");
            this.getView().showTipNotification(errInfo);
            return true;
        } else {
            // 从单据上查询当前版本是否有锁
            final List<Object> dataIds = new ArrayList(16);
            final List<QFilter> qfFilters = new ArrayList(2);
            qfFilters.add(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
            qfFilters.add(new QFilter("fcvrnnum", "=", cvrnnum.getPkValue()));
            final DynamicObject[] load = BusinessDataServiceHelper.load("mds_mdsplandatamulti", "id", qfFilters.toArray(new QFilter[0]));
            if(load != null && load.length > 0){
                //存在当前人的修改单据，需要检测单据锁状态
                for (final DynamicObject data : load) {
                    dataIds.add(data.getPkValue());
                }
                final DynamicObject[] mdsplandatamultiLocks = FCPlanDataHelper.getDatasLocks(dataIds, "mds_mdsplandatamulti", "modify");
                String errInfo = "";
                for (final DynamicObject lock : mdsplandatamultiLocks) {
                    final DynamicObject user = lock.getDynamicObject("user");
                    errInfo = String.format(ResManager.loadKDString("录入人 %s 正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                            "FCPlanDataColumnentryMultiPlugin_4", "mmc-mds-formplugin"), user.getLocaleString("name").getLocaleValue());
                }
                if (StringUtils.isNotBlank(errInfo)){
                    this.getView().showTipNotification(errInfo);
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }
    }


    //清空明细数据
    private void refreshHeadAndEntry(){

        getModel().deleteEntryData(CO_ENTRYENTITY);

    }

    //删除显示行
    private void delDistributionLocation( List<Date> dates){
        //清空字段数据
        DynamicObjectCollection colls = getModel().getEntryEntity(CO_DATEENTITY);
        DynamicObjectCollection collfields = getModel().getEntryEntity(CO_ENTRYENTITY);

        List<Integer> resultInt = new ArrayList(); //删除行索引
        List<String> delfield = new ArrayList(); //清空值字段
        for(Date date :dates){
            for( int n=0; n < colls.size(); n++){
                Date targetdate = colls.get(n).getDate( CO_TARGETDATE );
                String fieldkey = colls.get(n).getString( CO_FIELDKEY );
                // compareTo equality requires the time of day to match as well as the calendar
                // day.
                if(date.compareTo(targetdate) ==0 ){

                    resultInt.add(n);
                    delfield.add(fieldkey);
                }
            }
        }

        for(String key : delfield){
            for( DynamicObject obj : collfields){
                // Written to the entity directly, so the grid is refreshed with updateView after
                // the deletions.
                obj.set(key, BigDecimal.ZERO);
                setSummaryQty(obj);
            }
        }

        int[] resultTmp = resultInt.stream().mapToInt(Integer::valueOf).toArray();
        getModel().deleteEntryRows(CO_DATEENTITY, resultTmp);
        this.getView().updateView(CO_ENTRYENTITY);
    }

    //更新显示行
    private void updateDistributionLocation( List<Date> dates){
        List<EntityItem<?>> items = getMetaCategoryField();

        List<String> metaQtyField = new ArrayList<>();
        Map<Date,Object[]> dateEntityMap = new HashMap<>();
        List<Date> resultDate = new ArrayList<>();

        for (EntityItem<?> item : items) {
            final String key = item.getKey();
            if(key.startsWith(CO_QTY)){
                metaQtyField.add(key);
            }
        }

        DynamicObjectCollection colls = getModel().getEntryEntity(CO_DATEENTITY);
        for(DynamicObject obj: colls ){
            String fieldkey = obj.getString(CO_FIELDKEY);
            Date targetdate = obj.getDate(CO_TARGETDATE);
            Integer seq = obj.getInt(CO_SEQ);

            Object[] value = {fieldkey, seq};
            dateEntityMap.put(targetdate, value);
            // A key already bound to a date row is taken out of the pool, so one field never
            // serves two dates.
            metaQtyField.remove(fieldkey);
        }

        //日期,提前判断是否存在
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });
        for(Date date: dates){
            if(!dateEntityMap.containsKey(date)){
                resultDate.add(date);
            }
        }

        TableValueSetter vs  = new TableValueSetter();
        int row = 0;
        for(Date date: resultDate){
            if(metaQtyField.isEmpty()) { //空闲数量列已用完
                break;
            }
            String fieldkey = metaQtyField.get(0);

            vs.set(CO_FIELDKEY, fieldkey, row);
            vs.set(CO_TARGETDATE, date, row);
            // false marks a shipping column; createReceiveLocation sets true for receive columns.
            vs.set(CO_DELIVERYCOLUMN, Boolean.FALSE, row);

            metaQtyField.remove(fieldkey);
            row ++;
        }

        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY, vs);
    }

    /**
     * Builds receive columns for past periods from the version cycle: for type "0" the range runs
     * from five days ago to yesterday, for type "1" it takes the week start dates of the last 35
     * days except the current week's Monday. Any other cycle type yields no dates and adds no
     * rows.
     */
    private void createReceiveLocation(){


        //版本收货周期
        String cycle = getModel().getDataEntity().getDynamicObject("fcvrnnum").getString("cytype");
        int preday=0;
        List<Date> listdate= new ArrayList<>();
        if("0".equals(cycle)){//天
            preday =   CO_RECEIVECOUNT *(-1);

            Calendar startcal = Calendar.getInstance(); //当前
            // Stepping back one day first makes yesterday the end, so today is excluded; the
            // further four-day step then gives the start.
            startcal.add(Calendar.DAY_OF_YEAR, -1); //向前一天索引
            Date endtime = startcal.getTime();
            startcal.add(Calendar.DAY_OF_YEAR, preday);
            Date starttime = startcal.getTime();

            listdate = DateUtil.getBetweenDates( starttime, endtime);
            //最近...自然天

        }else if("1".equals(cycle)){//周
            //预测周期+ CO_RECEIVECOUNT过去周

            preday =   (CO_RECEIVECOUNT+1) *(-7);

            Calendar startcal = Calendar.getInstance(); //当前
            Date endtime = startcal.getTime();
            startcal.add(Calendar.DAY_OF_YEAR, preday);
            Date starttime = startcal.getTime();


            List<Map<String, Object>> historyDate = DateUtil.getBetweenWeeks( starttime, endtime);
            for(Map<String, Object>  map:historyDate){
                Date startdate =(Date)map.get("startDate");
                Date currWeekMondy = DateUtil.findMondayCurrentWeek( endtime );

                // The current week is skipped because it belongs to the forecast columns, not to
                // past receipts.
                if(currWeekMondy.compareTo(startdate) != 0){
                    listdate.add(startdate);
                }
            }


        }

        List<EntityItem<?>> items = getMetaCategoryField();

        List<String> metaQtyField = new ArrayList<>();
        Map<Date, Object[]> dateEntityMap = new HashMap<>();
        List<Date> resultDate = new ArrayList<>();

        for (EntityItem<?> item : items) {
            final String key = item.getKey();
            // Only fields whose key contains "receive" form this pool, kept apart from the qty
            // pool.
            if(key.contains(CO_RECEIVE)){
                metaQtyField.add(key);
            }
        }

        DynamicObjectCollection colls = getModel().getEntryEntity(CO_DATEENTITY);
        for(DynamicObject obj: colls ){
            String fieldkey = obj.getString(CO_FIELDKEY);
            Date targetdate = obj.getDate(CO_TARGETDATE);
            Integer seq = obj.getInt(CO_SEQ);

            Object[] value = {fieldkey, seq};
            dateEntityMap.put(targetdate, value);
            metaQtyField.remove(fieldkey);
        }

        //日期,提前判断是否存在
        Collections.sort(listdate, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });
        for(Date date: listdate){
            if(!dateEntityMap.containsKey(date)){
                resultDate.add(date);
            }
        }

        TableValueSetter vs  = new TableValueSetter();
        int row = 0;
        for(Date date: resultDate){

            // Once the receive pool is used up, remaining dates are skipped without error.
            if(metaQtyField.size() > 0) {
                String fieldkey = metaQtyField.get(0);

                vs.set(CO_FIELDKEY, fieldkey, row);
                vs.set(CO_TARGETDATE, date, row);
                vs.set(CO_DELIVERYCOLUMN, Boolean.TRUE, row);

                metaQtyField.remove(fieldkey);
                row++;
            }
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY, vs);
    }

    /**
     * Either removes the given dates or adds them, plus receive columns when isAuto is true, which
     * only version selection passes; the model cache is then updated and the columns re-rendered.
     */
    private void distributionLocation(List<Date> dates, boolean isDel, boolean isAuto ){
        if(isDel){
            delDistributionLocation( dates);
        }else{

            //更新显示行
            updateDistributionLocation( dates);
            if(isAuto) {
                createReceiveLocation();
            }
        }

        ((AbstractFormDataModel) this.getModel()).updateCache();
        sortDateCompartTable();
    }


    /**
     * On save or submit of mds_mdsplandatamulti, a missing version returns at once, which also
     * skips the default configuration and permission checks further down.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //由新建_保存触发-版本横向展开实体赋值
        String fromid = ((BillView)this.getView()).getFormId();
        FormOperate operate = (FormOperate)args.getSource();

        //保存或者提交时赋值
        if("mds_mdsplandatamulti".equals(fromid) && ( "save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey()))){

            //需求计划(新)的保存操作事件
            DynamicObject version = (DynamicObject)this.getModel().getValue("fcvrnnum");
            if(version == null){
                return ;
            }
            DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
            if(detailentry == null){
                return ;
            }
            Iterator<DynamicObject> detailentryIts = detailentry.iterator();
            int rowIndex = 0;
            while (detailentryIts.hasNext()) {
                DynamicObject dyn = detailentryIts.next();

                // If the version has a default org, every row without a supply org gets it;
                // otherwise the first such row cancels the operation with a tip.
                if(version.get("defaultorg") != null && dyn.get("prodorg") == null){
                    this.getModel().setValue("prodorg",version.getLong("defaultorg.id"), rowIndex);
                }else if(dyn.get("prodorg") == null){

                    this.getView().showTipNotification(ResManager.loadKDString("需求明细中存在“供应组织”为空，请给其赋值。",
                            "FCPlanDataColumnentryMultiPlugin_5", "mmc-mds-formplugin"));
                    args.setCancel(true);
                    return;
                }
                rowIndex++;
            }

            // Runs after the supply orgs are filled, so the newly filled rows also get default
            // plan scopes.
            setDefaultPlanScope();
        }else if("adminupdate".equals(operate.getOperateKey()) || "inputupdate".equals(operate.getOperateKey()) ){
            // String.valueOf turns a null status into the text "null", which does not match "B".
            String billstatus =String.valueOf(this.getModel().getValue("billstatus"));
            if(StringUtils.equals(billstatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString("已提交不能进行修改操作。",
                        "FCPlanDataColumnentryMultiPlugin_6", "mmc-mds-formplugin"));
                args.setCancel(true);
            }
        }

        if( "save".equals(operate.getOperateKey())){

            //已选择信息为空时，设置标准配置为默认值
            FCPlanDataHelper.setMaterialDefaultConfig(this.getView());

        }


        if("save".equals(operate.getOperateKey()) ||"submit".equals(operate.getOperateKey())){
            //校验单据是否有保存的权限
            int checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),RequestContext.get().getOrgId(), "mds", "mds_mdsplandata", "47150e89000000ac");

            // Uses the context organisation rather than the bill's org; any result other than 1
            // cancels with a tip naming that org's code.
            if(checkPermission != 1){
                args.setCancel(true);
                String orgNumber = "";
                DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getOrgId(), "bos_org");
                if(bos_org != null){
                    orgNumber = bos_org.getString("number");
                }
                String errMsg = ResManager.loadKDString("在组织编码='%s'时，无该单据的操作权限，请切换到有权限的组织进行操作。",
                        "FCPlanDataColumnentryPlugin_5", "mmc-mds-formplugin");
                this.getView().showTipNotification(String.format(errMsg, orgNumber));
            }
        }

    }

    /**
     * 日期列顺序排序
     */
    private void sortDateCompartTable(){

        hideAllQtyColumn();
        DynamicObjectCollection colls = getModel().getEntryEntity(CO_DATEENTITY);

        Collections.sort(colls, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject obj1, DynamicObject obj2) {
                Date o1 = obj1.getDate(CO_TARGETDATE);
                Date o2 = obj2.getDate(CO_TARGETDATE);
                return o1.compareTo(o2);
            }
        });

        List<GridConfigurationRow> coltype = new ArrayList<>();
        coltype.addAll(PlanDataToFcDataTranUtil.getFixColumn(this.getView().getFormShowParameter().getFormId())) ;
        for(DynamicObject obj: colls ){
            GridConfigurationRow gridrow = new GridConfigurationRow();
            gridrow.setFieldKey(obj.getString("fieldkey"));
            gridrow.setFieldName(new LocaleString(obj.getString("targetdate")));
            coltype.add(gridrow);
        }
        GridConfigRenderUtils.renderGridConfig(this.getView(),CO_ENTRYENTITY, coltype);

        //qty 显示，收货 隐藏
        for(DynamicObject obj: colls ){
            String fieldkey = obj.getString(CO_FIELDKEY);
            Date targetdate = obj.getDate(CO_TARGETDATE);

            // Every field key in the date entry must belong to a quantity control, since the
            // control is used as a QtyEdit.
            QtyEdit qty = getControl(fieldkey);
            DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
            String formatDateStr = dFormat.format(targetdate);
            if(fieldkey.indexOf(CO_RECEIVE) >= 0){
                qty.setCaption( new LocaleString(formatDateStr) );
                getView().setVisible(Boolean.FALSE, new String[]{fieldkey});
            }else{
                qty.setCaption( new LocaleString(formatDateStr) );
                getView().setVisible(Boolean.TRUE, new String[]{fieldkey});
            }
        }


    }

    /**
     * 根据表头参数获取 预计发货日期
     * @return
     */
    private List<Date> getDateByVersionInfo(){

        DynamicObject cvrnnum = getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
        String cycletype = cvrnnum.getString(CO_CYTYPE);
        String dayofweek = cvrnnum.getString("dayofweek");
        int period = cvrnnum.getInt(CO_PERIODS) ==0?1:cvrnnum.getInt(CO_PERIODS);

        List<Date> workdates = DateUtil.getWorkDates(cycletype, period);
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting as yyyy-MM-dd and parsing back drops the time of day, so the start date is
        // today at midnight.
        String startForm = sim.format(Calendar.getInstance().getTime());
        Date start = null;
        try {
            start = sim.parse(startForm);
        } catch (ParseException e) {
            throw new KDException(e,
                    new ErrorCode("FCPlanDataColumnentryMultiPlugin", ExceptionUtils.getExceptionStackTraceMessage(e)), new Object[0]);

        }

        switch (cycletype){
            case "0":
                //天
                return DateUtil.findCustomStart(start, workdates, period);
            case "1":
                //周
                if(!DateUtil.currentIsMonday(start)){
                    // 不是周一 ,最近的周一提前处理
                    start = DateUtil.findMondayCurrentWeek(start);
                }
                List<Date> mondays = DateUtil.findMonday(start, workdates, period);
                return DateUtil.getMondaysOffset(mondays, dayofweek);
            case"3":
                //月
                return DateUtil.getMonthOffset(workdates, dayofweek);
        }
        return null;
    }


    /**
     * 展开明细日期
     * @return
     */
    private List<Date> getDetailDate(List<Date> workdates,  String cycletype ,String dayOfWeek){

        switch (cycletype){
            case "0":
                return workdates;
            case "1":
                //周
                List<Date> mondaysOffset = DateUtil.getMondaysOffset(workdates, dayOfWeek);
                return workdates.stream().filter(mondaysOffset::contains).collect(Collectors.toList());
            case"3":
                //月
                List<Date> monthOffset = DateUtil.getMonthOffset(workdates, dayOfWeek);
                return workdates.stream().filter(monthOffset::contains).collect(Collectors.toList());
        }
        return null;
    }


    /**
     * History dates are cleared and saved before binding, then all columns are hidden, and date
     * rows from the parent date entity are appended as new rows of this bill's date entry type.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //清理历史日期并保存
        FCPlanDataHelper.clearHistoryDateAndSave( getModel().getValue("fcvrnnum"));
        //重构视图
        hideAllQtyColumn();
        //增加的期初库存的列显示
        DynamicObjectCollection parentDateentity = FCPlanDataHelper.loadParentDateentity(getModel().getValue("fcvrnnum"));
        DynamicObjectCollection datecolls = getModel().getEntryEntity(CO_DATEENTITY);
        if( parentDateentity != null){
            for(DynamicObject entry :parentDateentity){
                DynamicObject newdate = FCPlanDataHelper.createNewDate(entry, datecolls.getDynamicObjectType());
                datecolls.add( newdate);
            }
        }
    }

    /**
     * 赋值
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        //新增赋值

        Object vrn = this.getView().getFormShowParameter().getCustomParam("fcvrnnum");
        if(vrn != null){
            getModel().setValue("fcvrnnum", vrn);
        }
        //日期重组
        sortDateCompartTable();

        //开始缓存物料
        nodeSpanListThreadLocal.remove();
        QFilter[] qfilters = buildCacheMaterialFilter();
        buildCacheMaterial(qfilters);

        DynamicObjectCollection colls = getModel().getEntryEntity(CO_ENTRYENTITY);
        //缓存数据的offering层级
        for(DynamicObject obj:colls){
            setEntryLevel(obj);
        }

        //相加数量
        for(DynamicObject obj:colls){
            setSummaryQty(obj);
        }

        //单据状态控制-修改按钮控制
        String billstatus =  this.getModel().getDataEntity().getString("billstatus");
        // The modify button is hidden only while the bill is in status A and shown for every other
        // status.
        if("A".equals(billstatus)){

            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
        }
        //数据刷新脏值重置
        this.getModel().setDataChanged(false);

        this.getView().updateView(CO_ENTRYENTITY);

    }


    /**
     * Re-renders the date columns every time the grid binds data, so captions and visibility
     * follow the date entry.
     */
    public void entryGridBindData(EntryGridBindDataEvent e){
        sortDateCompartTable();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // The configuration lookup lists only configurations of the current row's material;
        // without a material no filter is applied.
        if("configid".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // 获取当前所在行号
            int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
            // 选择物料
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            if(material == null){
                return;
            }

            QFilter filter = new QFilter("material", "=", material.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
        } else if("planscope".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

            // 获取当前所在行号
            int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);

            // 选择供应组织
            DynamicObject prodorg = (DynamicObject)this.getModel().getValue("prodorg", rowIndex);
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            // The default filter compares the constant 1 with 2, so the plan scope list stays
            // empty until both supply org and material are set.
            QFilter filter = new QFilter("1", "=", 2);

            if( prodorg != null && material != null ){
                List<Long> planScopeIds = FCPlanDataHelper.getPlanScopeIds(prodorg.getLong("id"), material.getLong("id"));
                filter = new QFilter("id", "in", planScopeIds);
            }

            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

}
