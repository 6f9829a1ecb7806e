/*
 * Static helpers used by both weekroll plugins on mds_weekroll bills. showSetFrom opens the timing
 * form modally with the current setting string and registers a close callback naming the caller's
 * class, so that class's closedCallBack receives the result. stop and updatePlan each load one
 * bill, change fields and save it.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WeekrollOp {
	public static void showSetFrom(IFormView view, String classname, Long pid) {
	}

	public static void showSetFrom(IFormView view, String classname, String settingstring) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mds_weekrolltime");
		showParameter.setCustomParam("settingstring", settingstring);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("定时设置", "WeekrollOp_0", "mmc-mds-formplugin"));
		// The callback is routed to the class named by classname, and its action id
		// mds_weekrolltime is what the callers' closedCallBack checks.
		CloseCallBack closeCallBack = new CloseCallBack(classname, "mds_weekrolltime");
		showParameter.setCloseCallBack(closeCallBack);
		view.showForm(showParameter);
	}

	public static void stop(Long billid) {
		DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
		if (weekrollset != null) {
			// Status "C" with progress 100 is a state that WeekrollPlugin.onProgress treats as
			// final, stopping its progress bar; a bill that cannot be loaded is ignored.
			weekrollset.set("execstatus", "C");
			weekrollset.set("calculatepro", 100);
			SaveServiceHelper.save(new DynamicObject[] { weekrollset });
		}
	}

	public static void updatePlan(Long billid, String planid, String jobid) {
		DynamicObject weekrollset = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
		// The old plan id is read before it is overwritten so that the sch_schedule record with
		// that id can be deleted once the new ids are saved.
		String oldpid = weekrollset.getString("planid");
		weekrollset.set("planid", planid);
		weekrollset.set("jobid", jobid);
		SaveServiceHelper.save(new DynamicObject[] { weekrollset });
		QFilter qF = new QFilter("id", "=", oldpid);
		DeleteServiceHelper.delete("sch_schedule", new QFilter[] { qF });
	}
}
