/*
 * Runs the demand-plan list: it shows or hides toolbar buttons by permission, opens plan records
 * for editing, and starts import, export and clear actions. Edits open either the shared record
 * (mds_mdsplandata) or a child record per creator (mds_mdsplandatamulti), and only after lock
 * checks. Button clicks and operations raise dialogs whose answers come back through
 * confirmCallBack or closedCallBack, which then invoke further operations. Events share state
 * through the page cache: the org filter, the chosen export type, and the id and entity of the
 * form last opened.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.ClearMdsPlanDataUtils;

public class MdsPlanDataListPlugin extends AbstractListPlugin {

    /**
     * Page-cache keys under which values are stored for later events of this list.
     */
    protected static final String PAGECACHE_DATAID = "dataId";
    protected static final String PAGECACHE_ENTITYNUMBER = "entityNumber";
    protected static final String PAGECACHE_EXPORTTYPE = "exporttype";
    /**
     * Values stored under the exporttype key: a single shared record, the current entry user's
     * data, or all entry users' data.
     */
    protected static final String EXPORTTYPE_MDS_MDSPLANDATA = "mds_mdsplandata";
    protected static final String EXPORTTYPE_MDS_MDSPLANDATAMULTI = "mds_mdsplandatamulti";
    protected static final String EXPORTTYPE_MDS_MDSPLANDATAMULTI_ALL = "mds_mdsplandatamulti-all";
    /**
     * Callback ids that route dialog answers back into confirmCallBack and closedCallBack.
     */
    protected static final String CONFIRMCALLBACK_EXPORT = "ccb_exportData";
    protected static final String CLOSEDCALLBACK_CLEARSET = "closedcallback_clearset";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        // Each toolbar button is paired with a permission item id; setVisble shows the button only
        // when the check passes for that item.
        setVisble(lsp, "adminupdate", "1GW3227G5+6G");
        setVisble(lsp, "adminimport", "1GW3E74=L7KZ");
        setVisble(lsp, "inputupdate", "1GW33NF++SX6");
        setVisble(lsp, "inputimport", "1GW3GN1RD4RH");
        setVisble(lsp, "adminexport", "1HGW9TY+HZ1L");
        setVisble(lsp, "inputexport", "1HGWA6UEYS5/");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        switch (itemkey) {
            case "adminupdate":
            case "inputupdate":
                // An empty selection returns silently, while more than one selected row shows a
                // tip and stops.
                if (rows.size() <= 0) {
                    return;
                }
                if (rows.size() > 1) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("只能选择一条数据。", "MdsPlanDataListPlugin_1", "mmc-mds-formplugin"));
                    return;
                } else {
                    // The primary key is cast to Long; checkBillStatus refuses the edit when the
                    // record's bill status is B.
                    Long id = (Long) rows.get(0).getPrimaryKeyValue();
                    // 当前单据是否可编辑
                    if (!checkBillStatus(id)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("已提交不能进行修改操作。", "MdsPlanDataListPlugin_13", "mmc-mds-formplugin"));
                        return;
                    }
                    // The confirmation status is changed before showform runs, so it has already
                    // changed even if showform then stops on a lock.
                    FCPlanDataHelper.changeConfirmationStatus(id, this.getView());
                    this.showform(itemkey, id, OperationStatus.EDIT, evt.getOperationKey());
                }
                break;
            // With rows selected this case does nothing more; the clear dialog is opened by the
            // clearset operation in beforeDoOperation.
            case "barclearset":
                if (rows.size() <= 0) {
                    return;
                }
                break;
            case "inputimport":
                // The listener id "inputimport" is matched in confirmCallBack, where Yes opens the
                // import start form for the child entity.
                ConfirmCallBackListener inputImportConfirm =
                        new ConfirmCallBackListener("inputimport", this);
                this.getView()
                        .showConfirm(ResManager.loadKDString("录入人引入会覆盖当前录入人的所有数据。",
                                "MdsPlanDataListPlugin_11", "mmc-mds-formplugin"), "", MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, inputImportConfirm);
                break;
            case "adminimport":
                ConfirmCallBackListener adminImportConfirm =
                        new ConfirmCallBackListener("adminimport", this);
                this.getView()
                        .showConfirm(ResManager.loadKDString("管理员引入会覆盖所有录入人数据。",
                                "MdsPlanDataListPlugin_10", "mmc-mds-formplugin"), "", MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, adminImportConfirm);
                break;
            // Export only asks which scope to export; the export itself runs later from
            // confirmCallBack.
            case "inputexport":
                this.exportData(itemkey);
                break;
            default:
                break;
        }
    }

    /**
     * 显示清空设置面板
     */
    private void showClearSetting() {
        // The modal's returned settings map arrives in closedCallBack under the
        // CLOSEDCALLBACK_CLEARSET action id.
        final FormShowParameter form = new FormShowParameter();
        form.setFormId("mds_clear_set");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCloseCallBack(new CloseCallBack(this, CLOSEDCALLBACK_CLEARSET));
        getView().showForm(form);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closes of any other dialog are ignored here.
        if (!CLOSEDCALLBACK_CLEARSET.equals(closedCallBackEvent.getActionId())) {
            return;
        }
        Map<String, Object> csettings = (Map<String, Object>) closedCallBackEvent.getReturnData();
        BillList list = getView().getControl("billlistap");
        ListSelectedRowCollection srows = list.getSelectedRows();
        // The selection is read again when the dialog closes, so clearing a selection while the
        // dialog is open means nothing is cleared.
        if (srows == null || srows.isEmpty()) {
            return;
        }

        List<Object> ids = new ArrayList<>(srows.size());
        for (ListSelectedRow srow : srows) {
            ids.add(srow.getPrimaryKeyValue());
        }

        // Null or empty return data, as when the dialog is closed without choosing, ends without
        // clearing.
        if (csettings == null || csettings.isEmpty()) {
            return;
        }

        // The "op" entry is read as an Integer; only 1 starts a clear, and every other value is
        // ignored.
        Integer action = (Integer) csettings.get("op");
        switch (action) {
            case 1:
                runclear(csettings, ids); // 执行清空
                break;
            default:
                break;
        }
    }

    private void runclear(Map<String, Object> csetting, List<Object> ids) {
        String runningType = (String) csetting.get("runningtype");
        // Only the string "0" runs the clear at once; any other value, null included, takes the
        // scheduled path.
        if ("0".equals(runningType)) {
            // 立即执行
            ClearMdsPlanDataUtils.runClearImediatly(csetting, ids, EXPORTTYPE_MDS_MDSPLANDATA);
        } else {
            // 定时执行
            JobInfo job = ClearMdsPlanDataUtils.createJob(csetting, ids, EXPORTTYPE_MDS_MDSPLANDATA);
            // The job must be built first because the schedule plan is created from it; enabling
            // the schedule by its id is what makes it run.
            String scheduleId = ClearMdsPlanDataUtils.createPlan(csetting, job);
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.enableSchedule(scheduleId);
        }
        // The success message and the refresh happen on both paths, whether the clear ran or was
        // only scheduled.
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("清空任务分发成功。", "MdsPlanDataListPlugin_12", "mmc-mds-formplugin"));
        this.getView().invokeOperation("refresh");
    }

    private void exportData(String itemkey) {
        ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(CONFIRMCALLBACK_EXPORT, this);
        // Button captions are keyed by MessageBoxResult value: Yes means the current entry user
        // and No means all entry users; Cancel keeps its default caption and exports nothing.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前录入人",
                "MdsPlanDataListPlugin_6", "mmc-mds-formplugin"));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("全部录入人",
                "MdsPlanDataListPlugin_7", "mmc-mds-formplugin"));
        this.getView()
                .showConfirm(ResManager.loadKDString("仅引出当前录入人的数据还是引出全部录入人的数据？",
                        "MdsPlanDataListPlugin_8", "mmc-mds-formplugin"), "",
                        MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // "new" is replaced by newData, "exportlist" records the single-record export type, and
        // "clearset" opens the clear dialog; only "new" cancels the standard operation.
        if ("new".equalsIgnoreCase(operate.getOperateKey())) {
            this.newData(args);
        } else if ("exportlist".equalsIgnoreCase(operate.getOperateKey())) {
            this.getPageCache().put(PAGECACHE_EXPORTTYPE, EXPORTTYPE_MDS_MDSPLANDATA);
        } else if ("clearset".equalsIgnoreCase(operate.getOperateKey())) {
            this.showClearSetting();
        }
    }

    private void newData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // A new entry always opens the per-user child form in ADDNEW status with no id, so the
        // lookup and lock checks are skipped.
        this.showform("inputupdate", null, OperationStatus.ADDNEW, operateKey);
        // Cancelling keeps the platform's own "new" from opening a second form.
        args.setCancel(true);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // A link click is turned into the "view" operation on the list.
        evt.setCancel(true);
        this.getView().invokeOperation("view");
    }

    private void showform(String itemkey, Object dataId, OperationStatus operationStatus,
            String operationKey) {
        BillShowParameter bsp = new BillShowParameter();
        // Admin buttons open the shared entity; only inputupdate switches to the child entity.
        String entityNumber = "mds_mdsplandata";
        List<Object> childPlanDataIds = new ArrayList<>();
        if (itemkey.equals("inputupdate")) {
            // 录入人编辑
            entityNumber = "mds_mdsplandatamulti";
        }
        // A null id, as passed by newData, skips the lookup, the cache writes and the lock checks.
        if (StringUtils.isNotBlank(dataId)) {
            // 编辑
            DynamicObject[] mdsplandatas =
                    BusinessDataServiceHelper.load("mds_mdsplandata", "id,fcvrnnum",
                            new QFilter[] {new QFilter("id", "=", dataId)});
            if (mdsplandatas == null || mdsplandatas.length <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未查询到数据。", "MdsPlanDataListPlugin_0", "mmc-mds-formplugin"));
                return;
            }
            // For each loaded record, the code collects child records that share its fcvrnnum; an
            // admin edit therefore gathers the children of every creator.
            for (DynamicObject mdsplandata : mdsplandatas) {
                DynamicObject fcvrnnum = mdsplandata.getDynamicObject("fcvrnnum");
                List<QFilter> qfFilters = new ArrayList<>(1);
                // Entry-user edits also filter on the current user as creator; for example user
                // 1001 gets creator = 1001 and fcvrnnum = the record's version.
                if ("inputupdate".equals(itemkey)) {
                    qfFilters = new ArrayList<>(2);
                    qfFilters.add(new QFilter("creator", "=",
                            Long.valueOf(RequestContext.get().getUserId())));
                }
                qfFilters.add(new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue()));
                DynamicObject[] load = BusinessDataServiceHelper.load(
                        "mds_mdsplandatamulti", "id", qfFilters.toArray(new QFilter[0]));
                // When no matching child exists, one is created for the current user and its id is
                // used instead, on both admin and entry-user paths.
                if (load != null && load.length > 0) {
                    for (DynamicObject data : load) {
                        childPlanDataIds.add(data.getPkValue());
                    }
                } else {
                    Object childPlanDataId = FCPlanDataHelper.createChildPlanData(fcvrnnum.getPkValue(),
                            RequestContext.get().getUserId());
                    childPlanDataIds.add(childPlanDataId);
                }
            }

            StringBuilder errMsg = new StringBuilder();
            // Entry users open the first collected child id; admins open the shared record's own
            // id.
            if (itemkey.equals("inputupdate")) {
                if (childPlanDataIds.size() > 0) {
                    bsp.setPkId(childPlanDataIds.get(0));
                }
            } else {
                if (StringUtils.isNotBlank(dataId)) {
                    bsp.setPkId(dataId);
                }
            }
            // Both values are cached before the lock checks, so they remain cached even when
            // opening stops on a lock.
            this.getPageCache().put(PAGECACHE_DATAID, bsp.getPkId().toString());
            this.getPageCache().put(PAGECACHE_ENTITYNUMBER, entityNumber);

            // 校验是否被锁
            List<Object> dataIds = new ArrayList<>(1);
            // The shared record is checked first, and a lock there returns before the children are
            // checked, so the user sees only one prompt.
            dataIds.add(dataId);
            boolean isLocked =
                    this.checkMutexLocked(itemkey, "mds_mdsplandata", dataIds, errMsg);
            if (isLocked) {
                return;
            }
            // On the admin path this checks every creator's child, so any entry user editing one
            // child blocks the admin edit.
            isLocked = this.checkMutexLocked(itemkey, "mds_mdsplandatamulti",
                    childPlanDataIds, errMsg);
            if (isLocked) {
                return;
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The org id comes from filterContainerSearchClick and is null when no Long org filter was
        // applied.
        String orgIdStr = this.getPageCache().get("org.id");
        bsp.setCustomParam("org.id", orgIdStr);
        bsp.setAppId(listShowParameter.getAppId());
        bsp.setFormId(entityNumber);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(operationStatus);
        bsp.setCaption(ResManager.loadKDString("需求计划处理", "MdsPlanDataListPlugin_9", "mmc-mds-formplugin"));
        this.getView().showForm(bsp);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Only a Long org value is cached; any other filter value removes the entry so an old org
        // is not passed on.
        if (args.getFilterValue("org.id") instanceof Long) {
            Long createOrg = (Long) args.getFilterValue("org.id");
            this.getPageCache().put("org.id", String.valueOf(createOrg));
        } else {
            this.getPageCache().remove("org.id");
        }
    }

    private boolean checkMutexLocked(String itemkey, String entityNumber, List<Object> dataIds,
            StringBuilder errMsg) {
        boolean isLocked = false;
        // A null or empty id list counts as not locked.
        if (dataIds != null && dataIds.size() > 0) {
            DynamicObject[] loads =
                    FCPlanDataHelper.getDatasLocks(dataIds, entityNumber, "modify");
            if (loads != null && loads.length > 0) {
                String errInfo = "";
                String handler = "";
                // The label names the lock holder's role: admin for the shared entity, entry user
                // for the child entity.
                if ("mds_mdsplandata".equals(entityNumber)) {
                    handler = ResManager.loadKDString("管理员", "MdsPlanDataListPlugin_4", "mmc-mds-formplugin");
                } else if ("mds_mdsplandatamulti".equals(entityNumber)) {
                    handler = ResManager.loadKDString("录入人", "MdsPlanDataListPlugin_5", "mmc-mds-formplugin");
                }
                // The message is rebuilt for each lock, so only the last lock holder's name is
                // shown.
                for (DynamicObject load : loads) {
                    DynamicObject user = load.getDynamicObject("user");
                    errInfo = String.format(ResManager.loadKDString(
                            "%1$s%2$s 正在PC端编辑该记录，请稍后再试或联系系统管理员。是否进入查看界面？",
                            "MdsPlanDataListPlugin_14", "mmc-mds-formplugin"), handler,
                            user.getLocaleString("name").getLocaleValue());
                }

                if (StringUtils.isNotBlank(errInfo)) {
                    // The entity number is the callback id, and confirmCallBack opens the view
                    // form when the answer is Yes.
                    ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener(entityNumber, this);
                    this.getView().showConfirm(errInfo, MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, confirmCallBacks);
                    // True is returned only after the prompt is shown, which tells showform to
                    // stop.
                    return true;
                }
                return isLocked;
            } else {
                return isLocked;
            }
        }
        return isLocked;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Answering Yes to a lock prompt opens the selected row read-only through the "view"
        // operation.
        if ("mds_mdsplandata".equals(callBackId)
                || "mds_mdsplandatamulti".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().invokeOperation("view");
            }
        } else if (CONFIRMCALLBACK_EXPORT.equals(callBackId)) {
            // No stores the all-users export type and Yes stores the current-user type; Cancel
            // returns before any export starts.
            if (MessageBoxResult.No.equals(result)) {
                // 全部录入人
                this.getPageCache().put(PAGECACHE_EXPORTTYPE, EXPORTTYPE_MDS_MDSPLANDATAMULTI_ALL);
            } else if (MessageBoxResult.Yes.equals(result)) {
                // 当前录入人
                this.getPageCache().put(PAGECACHE_EXPORTTYPE, EXPORTTYPE_MDS_MDSPLANDATAMULTI);
            } else {
                return;
            }
            // The cache is written first so that the export operation can read which scope was
            // chosen.
            this.getView().invokeOperation("inputexportnew");
        } else if ("adminimport".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // Admin import uses the list's standard importdata operation, while entry-user import
            // opens the import start form with its own plugin.
            this.getView().invokeOperation("importdata");
        } else if ("inputimport".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.importData("importdata");
        }
    }

    private void importData(String itemkey) {
        // Opens the import start form as a modal for the child entity and names the import plugin
        // class and service app in its custom parameters.
        FormShowParameter paramGroups = new FormShowParameter();
        paramGroups.setFormId("bos_importstart");
        String entityNumber = "mds_mdsplandatamulti";
        paramGroups.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>(3);
        customParam.put("BillFormId", entityNumber);
        customParam.put("ImportPlugin", "kd.mmc.mds.opplugin.FCPlanDataColumnentryMDSMultiImportPlugin");
        customParam.put("ServiceAppId", "mds");
        customParam.put("ListName", ResManager.loadKDString("需求计划处理", "MdsPlanDataListPlugin_9",
                "mmc-mds-formplugin"));
        paramGroups.setCustomParams(customParam);
        // The close callback is built from this class's name with the action id "listoperation",
        // and closedCallBack here acts only on the clear action id.
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
        paramGroups.setCloseCallBack(closeCallBack);
        this.getView().showForm(paramGroups);
    }

    /**
     * 按权限设置按钮可见性
     */
    private void setVisble(ListShowParameter lsp, String button, String itemPermission) {
        // Checks the current user's permission on the org dimension for the session org, and for
        // this list's app and bill form, against the given permission item.
        int checkPermission = PermissionServiceHelper.checkPermission(
                Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                RequestContext.get().getOrgId(), lsp.getAppId(), lsp.getBillFormId(), itemPermission);

        // A result of 0 hides the button and any other result shows it.
        if (checkPermission == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {button});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {button});
        }
    }

    /**
     * 编辑校验：单据未提交时返回 true
     */
    private boolean checkBillStatus(Object id) {
        // Loads the record from mds_plandata by id and treats bill status B as submitted; any
        // other status allows editing.
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(id, "mds_plandata");
        String billstatus = dynamicObject.getString("billstatus");
        return !StringUtils.equals(billstatus, "B");
    }
}
