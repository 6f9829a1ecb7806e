/*
 * Marks the chosen order-pool records as invalid, using the reason entered in this dialog. On OK
 * it parses the "ids" custom parameter as a JSON list and loads the matching mds_orderpooldata
 * records. It then sets each record's invalidstatus to "B" and its invalidreason, saves them all
 * and closes.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 输入订单作废原因Plugin
 *
 */
public class OrderPoolInvalidReasonPlugin extends AbstractBillPlugIn {

    private static final String BTNOK = "btnok";

    @Override
    public void click(EventObject evt) {
	Control btn = (Control)evt.getSource();
	switch (btn.getKey()) {
	case OrderPoolInvalidReasonPlugin.BTNOK:
	    FormShowParameter p = this.getView().getFormShowParameter();
	    Map<String, Object> params = p.getCustomParams();
	    // With no ids passed, OK does nothing and the dialog stays open.
	    if (params.get("ids") == null) {
		return;
	    }
	    String jsonStr = (String)params.get("ids");
	    List<Object> list = SerializationUtils.fromJsonString(jsonStr, List.class);
	    Set<Object> orderPoolIds = new HashSet<>(list.size());
	    for (Object data : list) {
		// Each entry is converted to Long through its string form, so a non-numeric entry throws
		// NumberFormatException. Duplicate ids collapse in the set.
		orderPoolIds.add(Long.valueOf(data.toString()));
	    }

	    // The multi-language reason is written unchecked onto every loaded record, even when it is
	    // empty.
	    ILocaleString invalidreason = (ILocaleString)this.getModel().getValue("invalidreason");
	    DynamicObject[] datas = BusinessDataServiceHelper.load(
		    "mds_orderpooldata", "id,invalidstatus,invalidreason",
			    new QFilter[] {new QFilter("id", "in", orderPoolIds)});
	    for (DynamicObject data : datas) {
		data.set("invalidreason", invalidreason);
		data.set("invalidstatus", "B");
	    }
	    // Only records found by the id filter are updated; ids with no record are silently
	    // skipped.
	    SaveServiceHelper.save(datas);
	    this.getView().close();
	    break;
	default:
	    break;
	}
    }

    @Override
    public void registerListener(EventObject e) {
	addClickListeners(new String[] {OrderPoolInvalidReasonPlugin.BTNOK});
    }
}
