/*
 * Runs a dialog where the user picks a version in the "vrds" F7 field and returns it to the parent
 * form on "btnok". Before the F7 list opens, it is filtered by version type, taken from the custom
 * parameter "fcvrntype": "Forecast" gives "0" and any other value gives "1". If that parameter is
 * absent, no filter is set.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FcAddNewByVersionPlugin extends AbstractFormPlugin implements ClickListener,BeforeF7SelectListener {

	private static final String OK = "btnok";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The F7 listener is registered only when the form actually contains a "vrds" control.
		if(getControl("vrds")!=null) {
			BasedataEdit edit = (BasedataEdit) getControl("vrds");
			edit.addBeforeF7SelectListener(this);
		}
		this.addClickListeners(new String[] {OK});
	}
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		if(e.getSource()instanceof Button) {
			Button button = (Button) e.getSource();
			if(button.getKey().equals(OK)) {
				// The picked version, or null if none was chosen, is returned under the key
				// "version". The data is handed to the parent before the dialog closes, so the
				// parent's close callback can read it.
				DynamicObject version = (DynamicObject) this.getModel().getValue("vrds");
				Map<String, Object> map = new HashMap<String, Object>(); 
				map.put("version", version);
				this.getView().returnDataToParent(map);
				this.getView().close();
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The filter is applied only when a view exists and the caller passed "fcvrntype".
		if(getView()!=null&&getView().getFormShowParameter().getCustomParam("fcvrntype")!=null) {
			String fcvrntype = (String) getView().getFormShowParameter().getCustomParam("fcvrntype");
			String type = null;
			if ("Forecast".equals(fcvrntype)) {
				type = "0";
			} else {
				type = "1";
			}
			// 控制下拉过滤
			QFilter filter = new QFilter("vertype", "=", type);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

}
