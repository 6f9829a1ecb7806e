/*
 * Shows set-off progress on a log form by polling the stored record. The progressbarap bar starts
 * when data binds and after setoff. Each progress tick reloads the log, copies its logentry rows
 * and calculatepro into the form, and stops the bar once execstat is C or the percentage reaches
 * 100. execstat becomes B when a run starts and on each tick below 100, A from B on reaching 100,
 * and C on stopwork. The handlers clear the changed flag so values set by code do not mark the
 * form as edited.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

/**
 * 冲减日志页面插件
 *
 */
public class SetoffLogPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(SetoffLogPlugin.class);

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progressbarap");

        // Registration is skipped when the form has no such control.
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * 绑定完成
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
          ProgressBar progressBar = this.getControl("progressbarap");
          // Polling begins as soon as the form is bound, starting from 0.
          progressBar.start();
          progressBar.setPercent(0);
    }

    /**
     * 重新加载日志分录并返回计算进度
     *
     * @return
     */
    private int sortEntryByResultSeq() {
        // The id stays 0 when reading or casting it fails; the failure is logged and the form is
        // treated like an unsaved record.
        Long id =  0L;
        try {
            id  = (Long)this.getModel().getValue("id");
        } catch (Exception e) {
            logger.warn(e);
        }

        Long zero = 0L;
        // An id of 0 means there is no stored log to poll, so progress is reported as 0.
        if (zero.compareTo(id) == 0)
        {
            return 0;
        }
        DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(id, "mds_setofflog");
        // Replaces the form's cached log rows with the stored ones so the grid shows the rows as
        // they are currently stored.
        this.getModel().updateEntryCache(thisBill.getDynamicObjectCollection("logentry"));
        this.getView().updateView("logentry");
        // The value is truncated, not rounded or capped, so 57.9 gives 57.
        return thisBill.getBigDecimal("calculatepro").intValue();
    }

    /**
     * 进度条更新事件
     *
     * @param event
     */
    @Override
    public void onProgress(ProgressEvent event) {
        int  percent = this.sortEntryByResultSeq();
        // Values above 100 are capped so the bar never goes past full.
        if (percent > 100) {
            percent = 100;
        }
        event.setProgress(percent);
        String stats = this.getModel().getValue("execstat").toString();
        // A C status stops the bar at once, without writing calculatepro or changing the status.
        if ("C".equals(stats)) {
            ProgressBar progressBar = this.getControl("progressbarap");
            event.setProgress(percent);
            progressBar.stop();
           return;
        }
        this.getModel().setValue("calculatepro",percent);
        if (percent == 100) {
            ProgressBar progressBar = this.getControl("progressbarap");
            progressBar.stop();
            Long id = 0L;
            try {
                id = (Long)this.getModel().getValue("id");
            } catch (Exception e) {
                logger.warn(e);
            }

            Long zero = 0L;
            if (zero.compareTo(id) == 0)
            {
                return;
            }

            // Reloads the log to copy its stored start date, end date and summin into the form,
            // which the entry reload does not cover.
            DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(id, "mds_setofflog");
            this.getModel().setValue("startdate",thisBill.getDate("startdate"));
            this.getModel().setValue("enddate",thisBill.getDate("enddate"));
            this.getModel().setValue("summin",thisBill.getBigDecimal("summin"));

           // Only a B status is moved to A; any other status keeps its value.
           if("B".equals(stats))
           {
               this.getModel().setValue("execstat","A");
           }
        }
        else
        {
            // Below 100 the status is forced to B; for example, a tick reading 40 leaves the form
            // at B.
            this.getModel().setValue("execstat","B");
        }
        this.getModel().setDataChanged(false);
    }


    /**
     * 操作事件
     *
     * @param ae
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        super.afterDoOperation(ae);
        if ("setoff".equals(ae.getOperateKey())) {
            DynamicObject bill = this.getModel().getDataEntity();
            // 判断主键是否为空
            Long billid = (Long) bill.getPkValue();
            // A zero key means the record is unsaved, so no run starts.
            if (!billid.equals(0L))
            {
                this.getView().setEnable(Boolean.TRUE,"btnsetoff");
                ProgressBar progressBar = this.getControl("progressbarap");
                progressBar.start();
                progressBar.setPercent(0);
                // 加载
                DynamicObject setofflog =
                        BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                        "mds_setofflog");
                // Clears the stored log rows so the first polling reload does not show the
                // previous run's rows.
                setofflog.getDynamicObjectCollection("logentry").clear();
                this.getModel().setValue("startdate",null);
                this.getModel().setValue("enddate",null);
                this.getModel().setValue("summin",0);
                this.getModel().setValue("calculatepro", 0);
                this.getModel().setValue("execstat", "B");

                // The stored record is reset as well as the form, because onProgress reads
                // calculatepro from the database; otherwise the first tick could read the old 100
                // and stop the bar.
                setofflog.set("startdate",null);
                setofflog.set("enddate",null);
                setofflog.set("summin",0);
                setofflog.set("calculatepro", 0);
                setofflog.set("execstat", "B");
                // Saved before exec so the reset values are stored before the run begins.
                SaveServiceHelper.save(new DynamicObject[]{ setofflog });
                FNSetoffExecUtil.exec(setofflog);
            }
        } else if ("stopwork".equals(ae.getOperateKey())) {
            List<Object> successPkIds = ae.getOperationResult().getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                // Setting C makes the next progress tick stop the bar.
                this.getModel().setValue("execstat","C");
                // Only the task of the first key that succeeded is stopped.
                SetOffCommonUtil.stoptask((Long) successPkIds.get(0));
            }
        }
        this.getModel().setDataChanged(false);
    }
}
