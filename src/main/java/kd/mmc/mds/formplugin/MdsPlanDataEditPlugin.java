/*
 * Drives the demand plan header form's two maintenance buttons, deciding when they are visible
 * and, on click, opening either the header form or the per-user entry form in edit mode. Button
 * clicks and the intercepted new operation go through showform, which finds the related entry
 * records via getChildPlanDataId. showform opens nothing while checkMutexLocked finds an existing
 * modify lock on the header or its entries. getChildPlanDataId leaves the version id in the page
 * cache, and showform reads it back to pass as a custom parameter, so that call must come first. A
 * form opened in edit status takes a modify lock after loading and releases it before closing.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 需求计划列表的管理员维护按钮更新 并显示需求计划处理界面
 *
 */
public class MdsPlanDataEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = bsp.getStatus();
        // The buttons are offered only in view status, and only when the current user holds the
        // matching permission item; in any other status both are hidden.
        if (status.equals(OperationStatus.VIEW)) {
            setVisble(bsp, "bar_adminupdate", "1GW3227G5+6G");//需求管理维护
            setVisble(bsp, "bar_inputupdate", "1GW33NF++SX6");//需求计划处理
        } else {
            this.getView().setVisible(false, "bar_adminupdate");
            this.getView().setVisible(false, "bar_inputupdate");
        }

        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String billstatus = dynamicObject.getString("billstatus");
        // Runs after the permission check so that billstatus B hides both buttons even when the
        // user has permission for them.
        if (StringUtils.equals(billstatus, "B")) {
            this.getView().setVisible(false, "bar_adminupdate");
            this.getView().setVisible(false, "bar_inputupdate");
        }
    }

    /**
     * 根据权限标识设置按钮可见性
     * @param bsp 当前单据显示参数
     * @param button 按钮标识
     * @param itemPermission 权限代码
     */
    private void setVisble(BillShowParameter bsp, String button, String itemPermission) {
        // Permission is checked on the DIM_ORG dimension for the current user and organization,
        // the shown form's app and this entity.
        int checkPermission = PermissionServiceHelper.checkPermission(
                Long.parseLong(RequestContext.get().getUserId()),
                "DIM_ORG",
                RequestContext.get().getOrgId(),
                bsp.getAppId(),
                this.getView().getEntityId(),
                itemPermission);
        // A result of 0 hides the button; any other value shows it.
        if (checkPermission == 0) {
            this.getView().setVisible(false, button);
        } else {
            this.getView().setVisible(true, button);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = billShowParameter.getCustomParams();
        Object fcvrnnum = customParams.get("fcvrnnum");
        // showform sends fcvrnnum only when it has a data id, so a form opened for a new record
        // arrives without it and the version field keeps its default.
        if (fcvrnnum==null){
            return;
        }
        this.getModel().setValue("fcvrnnum",fcvrnnum);
    }

    /**
     * 设置表单操作状态
     * @param value 目标状态
     */
    public void setBillStatus(BillOperationStatus value) {
        // Switches the client form status in place through the client view proxy rather than
        // reopening the form.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // 先删除动作再添加
        clientViewProxy.removeAction("setFormStatus");
        clientViewProxy.addAction("setFormStatus", value.getValue());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getOperationKey();
        //需求汇总管理员维护主表ID
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        switch (itemkey) {
            case "adminupdate"://需求管理维护
                // The entry ids are gathered first so the lock checks below cover every entry row
                // of the header's version, not only the header itself.
                List<Object> childPlanDataIds = getChildPlanDataId(id, itemkey, OperationStatus.EDIT);
                FCPlanDataHelper.changeConfirmationStatus(id,getView());
                //判断管理员和录入人是否有锁
                List<Object> ids = new ArrayList<>();
                ids.add(id);
                // Both lock checks run before the status change, so a locked record leaves this
                // form in view status with its buttons unchanged; showform then repeats the same
                // checks before opening.
                boolean isLocked = checkMutexLocked(itemkey, "mds_mdsplandata", ids, new StringBuilder());
                if (isLocked) {
                    return;
                }
                isLocked = checkMutexLocked(itemkey, "mds_mdsplandatamulti", childPlanDataIds, new StringBuilder());
                if (isLocked) {
                    return;
                }
                /*
                 *设置表单状态为编辑状态
                 */
                BillOperationStatus curOptStatus = BillOperationStatus.EDIT;
                setBillStatus(curOptStatus);
                this.getView().setVisible(Boolean.FALSE, "bar_adminupdate");
                this.getView().setVisible(Boolean.FALSE, "bar_inputupdate");
                //进管理员维护界面
                showform(itemkey, id, OperationStatus.EDIT, ShowType.InCurrentForm);
                break;
            case "inputupdate"://需求计划处理
                // Entry maintenance does no checks here; showform performs them and opens the
                // current user's entry record.
                showform(itemkey, id, OperationStatus.EDIT, ShowType.InCurrentForm);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作事件源
        FormOperate operate = (FormOperate) args.getSource();
        // A new operation is replaced by opening a blank entry form in a new main tab, and newData
        // cancels the original operation.
        if ("new".equalsIgnoreCase(operate.getOperateKey())){
            newData(args);
        }
    }

    private void newData(BeforeDoOperationEventArgs args) {
        showform("inputupdate",null,OperationStatus.ADDNEW,ShowType.MainNewTabPage);
        args.setCancel(true);
    }

    /**
     * Opens the entry form for inputupdate and the header form for any other key. With a data id
     * it first finds the entry ids, checks locks on the header and then on the entries, and
     * returns without opening anything if either is held. Without a data id it opens an empty form
     * with no pk and no parameters.
     */
    private void showform(String itemkey, Object dataId, OperationStatus operationStatus, ShowType showType) {
        BillShowParameter bsp = new BillShowParameter();
        Map<String, Object> params = new HashMap<>(1); //自定义参数
        List<Object> dataIds = null;
        String entityNumber = "mds_mdsplandata";
        if (itemkey.equals("inputupdate")) {
            entityNumber = "mds_mdsplandatamulti";
        }
        if (StringUtils.isNotBlank(dataId)) {
            List<Object> childPlanDataIds = getChildPlanDataId(dataId, itemkey,
                    operationStatus);
            FCPlanDataHelper.changeConfirmationStatus(dataId,getView());
            StringBuilder errMsg = new StringBuilder();
            // Must follow getChildPlanDataId, which stores the version id in the page cache that
            // is read here.
            params.put("fcvrnnum", this.getPageCache().get("fcvrnnum"));
            dataIds = new ArrayList<>(1);
            dataIds.add(dataId);
            //判断管理员是否有锁
            boolean isLocked = checkMutexLocked(itemkey, "mds_mdsplandata", dataIds,
                    errMsg);
            //管理员有锁情况
            if (isLocked) {
                return;
            }
            //判断录入人是否有锁
            isLocked = checkMutexLocked(itemkey, "mds_mdsplandatamulti", childPlanDataIds,
                    errMsg);
            //录入人有锁情况
            if (isLocked) {
                return;
            }
            if (itemkey.equals("inputupdate")) {
                // Example: header 100 whose current-user entry is 205 opens entry 205 for
                // inputupdate, while adminupdate opens header 100 itself.
                if (childPlanDataIds != null && childPlanDataIds.size() > 0) {
                    bsp.setPkId(childPlanDataIds.get(0));//子表dataId
                }
            } else {
                if (StringUtils.isNotBlank(dataId)) {
                    bsp.setPkId(dataId);
                }
            }
        }

        // The new form takes the app id of the form this plugin runs in.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        bsp.setAppId(billShowParameter.getAppId());
        //动态单据实体标识
        bsp.setFormId(entityNumber);
        bsp.getOpenStyle().setShowType(showType);
        bsp.setCustomParams(params);
        //设置表单操作状态
        bsp.setStatus(operationStatus);
        bsp.setCaption(ResManager.loadKDString("需求计划处理", "MdsPlanDataEditPlugin_3", "mmc-mds-formplugin", new Object[0]));
        this.getView().showForm(bsp);
    }


    /**
     * 获取相关需求单据分录Id
     *
     * @param dataId          dataId
     * @param itemkey         管理员维护或录入人维护标识
     * @param operationStatus 表单操作状态
     * @return 需求单据Id列表，未查询到数据时为null
     */
    private List<Object> getChildPlanDataId(Object dataId, String itemkey, OperationStatus operationStatus) {
        if (StringUtils.isBlank(dataId)) {
            return null;
        }
        List<Object> childPlanDataIds = new ArrayList<>();

        // Only the header with this id is loaded; its fcvrnnum reference supplies the version used
        // to find entry rows.
        Map<Object, DynamicObject> mdsplandatas = BusinessDataServiceHelper.loadFromCache("mds_mdsplandata",
                "id,fcvrnnum,creator", new QFilter[]{new QFilter("id", "=", dataId)});
        if (mdsplandatas != null && mdsplandatas.size() > 0) {
            for (DynamicObject mdsplandata : mdsplandatas.values()) {
                DynamicObject fcvrnnum = mdsplandata.getDynamicObject("fcvrnnum");
                this.getPageCache().put("fcvrnnum", fcvrnnum.getPkValue().toString());
                List<QFilter> qfFilters = new ArrayList<>(1);
                /*
                 * 准备过滤条件 查询本人权限相关需求单据数据
                 */
                if ("inputupdate".equals(itemkey)) {
                    qfFilters = new ArrayList<>(2);
                    //创建者信息
                    qfFilters.add(new QFilter("creator", "=",
                            Long.valueOf(RequestContext.get().getUserId())));
                }
                qfFilters.add(new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue()));
                DynamicObject[] load = BusinessDataServiceHelper.load("mds_mdsplandatamulti", "id",
                        qfFilters.toArray(new QFilter[0]));
                //如果获取不到改版本需求单据信息,根据版本信息与处理人创建分录信息
                if ((load == null || load.length <= 0) && itemkey.equals("inputupdate")) {
                    Object childPlanDataId = FCPlanDataHelper.createChildPlanData(fcvrnnum.getPkValue(), RequestContext.get().getUserId());
                    childPlanDataIds.add(childPlanDataId);
                    continue;
                }
                for (DynamicObject data : load) {
                    Object childPlanDataId = data.getPkValue();
                    childPlanDataIds.add(childPlanDataId);
                }
            }
            return childPlanDataIds;
        }
        // Reached when the header is not found; callers treat the null result as no entries to
        // lock or open.
        this.getView().showTipNotification(
                ResManager.loadKDString("未查询到数据。", "MdsPlanDataEditPlugin_4", "mmc-mds-formplugin", new Object[0]));
        return null;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Edit status takes the modify lock on this record; beforeClosed releases it, and
        // checkMutexLocked in other sessions reads it.
        if (OperationStatus.EDIT.equals(status)) {
            StringBuilder errMsg = new StringBuilder();
            MutexHelper.require(this.getView(), this.getView().getEntityId(), this.getModel().getDataEntity().getPkValue(),
                    "modify", errMsg);
        }
    }

    /**
     * 管理员维护和录入人维护进入锁的判断
     *
     * @param itemkey 维护标识
     * @param entityNumber 实体编号
     * @param dataIds 数据id
     * @param errMsg   错误信息
     * @return  是否有锁
     */
    private boolean checkMutexLocked(String itemkey, String entityNumber, List<Object> dataIds, StringBuilder errMsg) {
        boolean isLocked = false;
        // With no ids there is nothing to be locked, so no lock query is made.
        if (dataIds == null || dataIds.size() <= 0) {
            return isLocked;
        }
        // 查询所有锁的所属人,不申请锁
        DynamicObject[] loads = FCPlanDataHelper.getDatasLocks(dataIds, entityNumber, "modify");
        if (loads == null || loads.length <= 0) {
            return isLocked;
        }
        String errInfo = "";
        String handler = "";
        // The label names which role holds the lock; an entity number other than these two leaves
        // it empty.
        if ("mds_mdsplandata".equals(entityNumber)) {
            handler = ResManager.loadKDString("管理员", "MdsPlanDataEditPlugin_1", "mmc-mds-formplugin", new Object[0]);
        } else if ("mds_mdsplandatamulti".equals(entityNumber)) {
            handler = ResManager.loadKDString("录入人", "MdsPlanDataEditPlugin_2", "mmc-mds-formplugin", new Object[0]);
        }
        // The message is rebuilt for each lock, so when several users hold locks the tip names the
        // user of the last one returned.
        for (DynamicObject load : loads) {
            DynamicObject user = load.getDynamicObject("user");
            // 有人正在此记录, 提示不能进入
            errInfo = String.format(
                    ResManager.loadKDString("%1$s%2$s 正在PC端编辑该记录，请稍后再试或联系系统管理员。", "MdsPlanDataEditPlugin_5",
                            "mmc-mds-formplugin", new Object[0]),
                    handler, user.getLocaleString("name").getLocaleValue());
        }
        if (StringUtils.isNotBlank(errInfo)) {
            // The tip shows for 2000 milliseconds, and the true result makes the caller stop
            // before opening.
            this.getView().showTipNotification(errInfo, 2000);
            return true;
        }
        return isLocked;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Releases the lock only in edit status, the same status in which afterLoadData took it.
        if (OperationStatus.EDIT.equals(status)) {
            MutexHelper.release(this.getView().getEntityId(), this.getModel().getDataEntity().getPkValue().toString(), "modify");
        }
    }
}
