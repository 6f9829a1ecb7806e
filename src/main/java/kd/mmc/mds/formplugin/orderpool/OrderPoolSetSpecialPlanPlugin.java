/*
 * Sets the expected production delivery date on the chosen order-pool records. OK reads the "ids"
 * custom parameter as a JSON list and loads the matching mds_orderpooldata records. Each record
 * gets the entered date, except those whose deliverydate is later than it; these get a formatted
 * error naming their salbillno instead. All loaded records are saved, and the error list, which
 * may be empty, is returned to the parent before the dialog closes.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 设置期望生产交期Plugin
 */
public class OrderPoolSetSpecialPlanPlugin extends AbstractBillPlugIn {

    private static final String BTNOK = "btnok";

    @Override
    public void click(EventObject evt) {
	Control btn = (Control)evt.getSource();
	switch (btn.getKey()) {
	case OrderPoolSetSpecialPlanPlugin.BTNOK:
	    FormShowParameter p = this.getView().getFormShowParameter();
	    Map<String, Object> params = p.getCustomParams();
	    // With no ids passed, OK does nothing and the dialog stays open.
	    if (params.get("ids") == null) {
		return;
	    }
	    String jsonStr = (String)params.get("ids");
	    List<Object> list = SerializationUtils.fromJsonString(jsonStr, List.class);
	    // Ids are parsed to Long for the in filter. The initial capacity of 100 does not limit how
	    // many ids are kept.
	    Set<Object> orderPoolIds = new HashSet<>(100);
	    for (Object data : list) {
		orderPoolIds.add(Long.valueOf(data.toString()));
	    }

	    Date expectedprodeliverydate = (Date)this.getModel().getValue("expectedprodeliverydate");
	    DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata",
		    "id,salbillno,deliverydate,isspecialplan,expectedprodeliverydate", new QFilter[] {new QFilter("id", "in", orderPoolIds)});
	    List<String> errors = new ArrayList<>(16);
	    for (DynamicObject data : datas) {
		Date deliverydate = data.getDate("deliverydate");
		// A record is rejected only when both dates are present and the entered date is earlier,
		// for example an expected date two days before the deliverydate. An empty expected date is
		// written through and clears the field.
		if (deliverydate != null && expectedprodeliverydate != null && expectedprodeliverydate.compareTo(deliverydate) < 0) {
		    String error = String.format(ResManager.loadKDString("编号为%s期望生产交期不能小于需求日期。",
			    "OrderPoolSetSpecialPlanPlugin_0", "mmc-mds-formplugin"), data.getString("salbillno"));
		    errors.add(error);
		} else {
		    data.set("expectedprodeliverydate", expectedprodeliverydate);
		}
	    }

	    // Rejected records keep their old expected date but are still saved along with the rest.
	    SaveServiceHelper.save(datas);
	    this.getView().returnDataToParent(errors);
	    this.getView().close();
	    break;
	default:
	    break;
	}
    }

    @Override
    public void registerListener(EventObject e) {
	this.addClickListeners(new String[] {OrderPoolSetSpecialPlanPlugin.BTNOK});
    }
}
