/*
 * Backs the modal timing form. On creation it refills its fields from the settingstring custom
 * parameter; on OK or Run it checks the fields and returns them to the parent as a flat JSON map
 * of strings, then closes. isExec is true only when the Run button is clicked. A runningtype of
 * "0" makes the callers run the bill immediately, and any other value makes them build a schedule
 * from the predtime, losedate, repeat, repeattype and day keys.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

public class WeekrollTimePlugin extends AbstractBillPlugIn {
	private static final Log logger = LogFactory.getLog(WeekrollTimePlugin.class);
	private static final String BTNCANCEL = "btncancel";
	private static final String BTNOK = "btnok";
	private static final String BTNRUNNING = "btnrunning";
	/**
	 * One flag field per day of the month, read and written by these names.
	 */
	private static final String[] MONTHDAY = { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11",
			"m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26",
			"m27", "m28", "m29", "m30", "m31" };
	/**
	 * Weekday flag field names; each is set and read by name, so the order only sets the loop
	 * order.
	 */
	private static final String[] WEEKDAY = { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { BTNOK, BTNRUNNING, BTNCANCEL });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setData();
	}

	private void setData() {
		FormShowParameter p = this.getView().getFormShowParameter();
		try {
			String resval = p.getCustomParam("settingstring");
			// A string shorter than 10 characters counts as no saved setting; a null parameter
			// throws inside the try and is only logged.
			if ("".equals(resval) || resval.length() < 10) {
				return;
			}
			JSONObject resjson = JSONArray.parseObject(resval);
			if ("0".equals(resjson.getString("runningtype"))) {
				return;
			}
			this.getModel().setValue("runningtype", "1");
			this.getModel().setValue("repeat", resjson.getString("repeat"));
			// This pattern matches the one convertToString uses for losedate; a stored "-1" fails
			// to parse and is logged, leaving losedate empty while predtime, set just before, is
			// kept.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				this.getModel().setValue("predtime", resjson.getString("predtime"));
				this.getModel().setValue("losedate", format.parse(resjson.getString("losedate")));
			} catch (Exception e) {
				logger.warn(e);
			}
			if (!resjson.getBooleanValue("repeat")) {
				return;
			}
			this.getModel().setValue("repeattype", resjson.getString("repeattype"));
			// repeattype "0" restores the weekday flags and any other value restores the month-day
			// flags, mirroring isAnyDayChecked.
			if ("0".equals(resjson.getString("repeattype"))) {
				for (String ditem : WEEKDAY) {
					this.getModel().setValue(ditem, resjson.getString(ditem));
				}
			} else {
				for (String mitem : MONTHDAY) {
					this.getModel().setValue(mitem, resjson.getString(mitem));
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		switch (btn.getKey()) {
			case BTNOK :
				save(false);
				break;
			case BTNRUNNING :
				save(true);
				break;
			default :
				// Any other button closes without return data, so the parent's closedCallBack
				// receives null and does nothing.
				this.getView().close();
				break;
		}
	}

	private void save(boolean isExec) {
		String runningtype = this.getModel().getValue("runningtype").toString();
		// "-1" is the value convertToString writes for an empty predtime, so it is treated as
		// missing.
		if ("1".equals(runningtype) && (this.getModel().getValue("predtime") == null
				|| "-1".equals(this.getModel().getValue("predtime").toString()))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入预约时间。", "WeekrollTimePlugin_0", "mmc-mds-formplugin"));
			return;
		}
		if ("1".equals(runningtype) && this.getModel().getValue("losedate") != null) {
			// Both dates pass through SetOffCommonUtil.formatDate before comparing; a losedate
			// equal to or before the current date is refused.
			Date curdate = SetOffCommonUtil.formatDate(new Date());
			Date thisdate = SetOffCommonUtil.formatDate((Date)this.getModel().getValue("losedate"));
			if(curdate.compareTo(thisdate)>=0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("失效时间需要大于当天。", "WeekrollTimePlugin_1", "mmc-mds-formplugin"));
				return;
			}
		}
		Boolean repeat = (Boolean) this.getModel().getValue("repeat");
		String repeattype = this.getModel().getValue("repeattype").toString();
		if (repeat && !isAnyDayChecked(repeattype)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选重复时间。", "WeekrollTimePlugin_2", "mmc-mds-formplugin"));
			return;
		}
		String resval = convertToString(isExec);
		this.getView().returnDataToParent(resval);
		this.getView().close();
	}

	/**
	 * Returns true if at least one flag in the set chosen by repeattype is checked; the loop does
	 * not stop early.
	 */
	private Boolean isAnyDayChecked(String repeattype) {
		Boolean res = false;
		if ("0".equals(repeattype)) {
			for (String ditem : WEEKDAY) {
				if ((Boolean) this.getModel().getValue(ditem)) {
					res = true;
				}
			}
		} else {
			for (String mitem : MONTHDAY) {
				if ((Boolean) this.getModel().getValue(mitem)) {
					res = true;
				}
			}
		}
		return res;
	}

	private String convertToString(Boolean isExec) {
		// Every key is written whatever the running type, so the returned JSON always has the same
		// keys, with "-1" standing for an empty predtime or losedate.
		Map<String, String> objmap = new HashMap<String, String>(100);
		objmap.put("isExec", isExec.toString());
		objmap.put("runningtype", this.getModel().getValue("runningtype").toString());
		
		if (this.getModel().getValue("predtime") != null) {
			objmap.put("predtime", this.getModel().getValue("predtime").toString());
		} else {
			objmap.put("predtime", "-1");
		}
		if (this.getModel().getValue("losedate") != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			objmap.put("losedate", format.format((Date)this.getModel().getValue("losedate")));
		}else {
			objmap.put("losedate", "-1");
		}
		objmap.put("repeat", this.getModel().getValue("repeat").toString());
		objmap.put("repeattype", this.getModel().getValue("repeattype").toString());
		for (String ditem : WEEKDAY) {
			objmap.put(ditem, this.getModel().getValue(ditem).toString());
		}
		for (String mitem : MONTHDAY) {
			objmap.put(mitem, this.getModel().getValue(mitem).toString());
		}
		return JSON.toJSONString(objmap);
	}
}
