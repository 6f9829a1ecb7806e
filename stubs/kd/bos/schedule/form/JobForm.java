// Stand-in for the Kingdee Cosmic platform: the job progress dialog: runs the job, then closes with {"taskinfo": TaskInfo JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView parent) {
        if (info.getClickClassName() != null) {
            try {
                Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + info.getClickClassName(), e);
            }
        }
        // Runs the job right away and fires the close callback here, unlike the platform, which
        // opens a progress form and runs the job in the background.
        TaskInfo task = JobClient.run(info.getJobInfo(), null);
        Map<String, Object> data = new HashMap<>();
        data.put("taskinfo", JSON.toJSONString(task));
        ((FormView) parent).closedCallBack(info.getCloseCallBack(), data);
    }
}
