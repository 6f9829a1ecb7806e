/*
 * Drives three operations on the sync plan log list. inithistory opens a multi-select picker of
 * forecast versions found in t_mds_fcdata. Its "selectVrds" callback creates a log for each chosen
 * version and starts a task that moves forecast data into plan data. resetstatus opens the same
 * picker limited to versions in t_mds_fcdatats, and its "resetSelectVrds" callback sets billstatus
 * to "A" on the matching mds_plandata and mds_data records. showplanstatus reports the mds_data
 * status of the single selected log's version. Each operation reaches its handler through the
 * action id given to CloseCallBack and matched in closedCallBack.
 */
package kd.mmc.mds.formplugin;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

public class SyncplanlogListPlugin extends AbstractListPlugin {
    /**
     * Database route used by both raw version queries.
     */
    public static final DBRoute pur = new DBRoute("pur");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("inithistory".equals(args.getOperateKey())) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mds_vrds", true);
            ListFilterParameter lfp = new ListFilterParameter();
            // The picker offers only versions that already have rows in t_mds_fcdata.
            lfp.setFilter(new QFilter("id", "in", getFcDataExistVersion()));
            showParameter.setListFilterParameter(lfp);
            //弹框选择预测版本
            CloseCallBack closeCallBack = new CloseCallBack(this, "selectVrds");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if ("showplanstatus".equals(args.getOperateKey())) {// 查看计划数据状态
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Exactly one selected row is required; zero or several selected rows show the prompt
            // instead.
            if (selectedRows != null && selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);//通过当前行选择版本
                Object pk = row.getPrimaryKeyValue();
                QFilter qFilter = new QFilter("id", "=", pk);
                DynamicObject syncplanlog = QueryServiceHelper.queryOne("mds_syncplanlog", "version", new QFilter[]{qFilter});
                if (syncplanlog != null) {
                    Object version = syncplanlog.get("version");
                    qFilter = new QFilter("fcvrnnum.id", "=", version);
                    // Reads one mds_data record for the log's version. Status "A", "B" and "C"
                    // each show their own tip; any other status, or no record, shows nothing.
                    DynamicObject mds_data = QueryServiceHelper.queryOne("mds_data", "billstatus", new QFilter[]{qFilter});
                    if (syncplanlog != null && mds_data != null) {
                        Object billstatus = mds_data.get("billstatus");
                        if ("A".equals(billstatus)) {
                            getView().showTipNotification(ResManager.loadKDString("暂存。", "SyncplanlogListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                        } else if ("C".equals(billstatus)) {
                            getView().showTipNotification(ResManager.loadKDString("已确认。", "SyncplanlogListPlugin_1", "mmc-mds-formplugin", new Object[0]));
                        } else if ("B".equals(billstatus)) {
                            getView().showTipNotification(ResManager.loadKDString("已提交。", "SyncplanlogListPlugin_2", "mmc-mds-formplugin", new Object[0]));
                        }
                    }
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。", "SyncplanlogListPlugin_3", "mmc-mds-formplugin", new Object[0]));

            }
        } else if ("resetstatus".equals(args.getOperateKey())) {
            //将mds_plandata以及mds_data中选择的预测版本的状态重置为暂存
            //选择预测版本
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mds_vrds", true);
            ListFilterParameter lfp = new ListFilterParameter();
            lfp.setFilter(new QFilter("id", "in", getPlanDataExistVersion()));
            showParameter.setListFilterParameter(lfp);
            //弹框选择预测版本
            CloseCallBack closeCallBack = new CloseCallBack(this, "resetSelectVrds");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    /**
     * Collects every ffcvrnnum in t_mds_fcdata. The set removes duplicates, and the finally block
     * closes the dataset even if reading a row fails.
     */
    private Set<Long> getFcDataExistVersion() {
        Set<Long> versions = new HashSet<>();
        DataSet dataset = DB.queryDataSet("SyncplanlogListPlugin", pur, "select ffcvrnnum from t_mds_fcdata");
        Iterator<Row> iteratorMain = dataset.iterator();
        try {
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                versions.add(row.getLong("ffcvrnnum"));
            }
        } finally {
            dataset.close();
        }
        return versions;
    }

    /**
     * Same as getFcDataExistVersion but reads t_mds_fcdatats, which limits the reset picker.
     */
    private Set<Long> getPlanDataExistVersion() {
        Set<Long> versions = new HashSet<>();
        DataSet dataset = DB.queryDataSet("SyncplanlogListPlugin", pur, "select ffcvrnnum from t_mds_fcdatats");
        Iterator<Row> iteratorMain = dataset.iterator();
        try {
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                versions.add(row.getLong("ffcvrnnum"));
            }
        } finally {
            dataset.close();
        }
        return versions;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        // Routes the picker result to its handler by the action id set in afterDoOperation;
        // unknown ids do nothing.
        switch (action) {
            case "selectVrds":
                initHistory(evt);
                break;
            case "resetSelectVrds":
                resetStatus(evt);
                break;
            default:
                break;
        }
    }

    /**
     * A cancelled picker returns no rows, and nothing happens.
     */
    private void resetStatus(ClosedCallBackEvent evt) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        if (rows != null && !rows.isEmpty()) {
            Set<Object> versionIdSet = new HashSet<>(16);
            for (ListSelectedRow row : rows) {
                versionIdSet.add(row.getPrimaryKeyValue());
            }
            //预测数据
            QFilter filter = new QFilter("fcvrnnum", "in", versionIdSet);
            QFilter[] filters = {filter};
            DynamicObject[] mds_plandataArr = BusinessDataServiceHelper.load("mds_plandata", "fcvrnnum,billstatus", filters);
            DynamicObject[] mds_dataArr = BusinessDataServiceHelper.load("mds_data", "fcvrnnum,billstatus", filters);
            //状态重置
            for (DynamicObject mds_plandata : mds_plandataArr) {
                mds_plandata.set("billstatus", "A");
            }
            for (DynamicObject mds_data : mds_dataArr) {
                mds_data.set("billstatus", "A");
            }
            // The two saves are separate calls, with mds_plandata first and then mds_data.
            SaveServiceHelper.save(mds_plandataArr);
            SaveServiceHelper.save(mds_dataArr);
            getView().showSuccessNotification(ResManager.loadKDString("重置计划状态成功。", "SyncplanlogListPlugin_4", "mmc-mds-formplugin", new Object[0]));
        }
    }


    /**
     * 弹框参数，引入初始化预测数据
     */
    private void initHistory(ClosedCallBackEvent evt) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        if (rows != null && !rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                String versionnumber = row.getNumber();
                //预测版本
                QFilter filter = new QFilter("number", "=", versionnumber);
                QFilter[] filters = {filter};
                // The version is looked up by its number, not by the row's primary key.
                DynamicObject version = BusinessDataServiceHelper.loadSingle("mds_vrds", "number,name", filters);
                //同步日志
                DynamicObject objlog = ormCreate("mds_syncplanlog");
                objlog.set("version", version);
                // The new log records direction "B", status "C" and enable 1, with the current
                // user and time as creator and create time.
                objlog.set("direction", "B");
                objlog.set("status", "C");
                objlog.set("enable", 1);
                objlog.set("creator", RequestContext.get().getCurrUserId());
                objlog.set("createtime", Calendar.getInstance().getTime());
                // The log is saved before the task starts, and its pk value is passed to the task
                // along with the version number.
                SaveServiceHelper.save(new DynamicObject[]{objlog});
                //通过任务同步预测数据至计划数据
                PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), objlog.getPkValue());
            }
        }
    }

    /**
     * Returns a new, empty dynamic object of the named entity, which the caller fills and saves.
     */
    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }


}
