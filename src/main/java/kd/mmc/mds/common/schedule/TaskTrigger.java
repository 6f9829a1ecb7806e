/*
 * Lets a form view run a task class as a background job and show the platform's progress form. The
 * constructor fixes the class, the view and the caption. run reads the callback field when it
 * builds the form info, so setCloseCallBack must come before run for the callback to take effect.
 */
package kd.mmc.mds.common.schedule;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;

/**
 * 以后台作业运行任务类并显示进度界面；结束时回调返回{taskinfo: TaskInfo JSON}
 */
public class TaskTrigger {
    private final Class<?> taskClass;
    private final IFormView view;
    private final String caption;
    private CloseCallBack closeCallBack;

    public TaskTrigger(Class<?> taskClass, IFormView view, String caption) {
        this.taskClass = taskClass;
        this.view = view;
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void run(Map<String, Object> params) {
        // The job number is the class's simple name, a dash, then the millisecond timestamp from
        // getDateString, so runs started in different milliseconds get different numbers.
        JobFormInfo info = new JobFormInfo(MDSCreatePlanTask.jobInfo(taskClass.getName(),
                taskClass.getSimpleName() + "-" + SetOffCommonUtil.getDateString(), caption, params));
        info.setCaption(caption);
        info.setCloseCallBack(closeCallBack);
        // Passing true here allows the job to be sent to the background.
        info.setCanBackground(true);
        JobForm.dispatch(info, view);
    }
}
