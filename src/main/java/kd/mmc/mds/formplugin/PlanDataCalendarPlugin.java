/*
 * Backs a modal dialog that picks a start and end time for time columns and hands them back to the
 * parent form. On the ok toolbar item, the chosen times, the show parameter's custom params and an
 * op flag are returned to the parent, and the dialog closes. Cancel returns only the op flag. When
 * the close callback's action id is "newcolumn", checkColumnOverflow first merges the parent's
 * existing non-delivery dates with the dates in the chosen range, and blocks the return if the
 * merged count is too large.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.util.DateUtil;

/**
 * @description: 时间列范围设置
 */
public class PlanDataCalendarPlugin extends AbstractFormPlugin {
    /**
     * Each value serves both as a toolbar item key matched in itemClick and as the op value sent
     * back to the parent.
     */
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        CloseCallBack closeCallBack = showParam.getCloseCallBack();
        // Only a dialog opened with the "newcolumn" action id runs the column-count check; any
        // other opening returns the range unchecked.
        String actionId = closeCallBack.getActionId();
        boolean isAdd = "newcolumn".equals(actionId);
        switch (itemKey) {
            case OK:
                IDataModel model = this.getModel();
                //校验是否超过最大列数
                if (isAdd && checkColumnOverflow()) {
                    // Breaking here skips returnDataToParent and close, so the dialog stays open
                    // with the field tip shown.
                    break;
                }
                // The show parameter's own custom params map is filled and returned, so whatever
                // the parent passed in travels back with the times.
                Map<String, Object> param = showParam.getCustomParams();
                param.put("starttime", model.getValue("starttime"));
                param.put("endtime", model.getValue("endtime"));
                param.put("op", OK);
                view.returnDataToParent(param);
                view.close();
                break;
            case CANCEL:
                Map<String, Object> cancel = new HashMap(2);
                cancel.put("op", CANCEL);
                view.returnDataToParent(cancel);
                view.close();
                break;
        }
    }

    /**
     * @description: 校验列是否超长
     */
    private boolean checkColumnOverflow() {
        // Returns true after showing a tip on daterangefield, either when a time is missing or
        // when the distinct dates would exceed 150.
        IDataModel model = this.getModel();

        IDataModel parentModel = this.getView().getParentView().getModel();

        Object starttime = model.getValue("starttime");
        Object endtime = model.getValue("endtime");

        // A missing time is reported as overflow, so itemClick keeps the dialog open.
        if (starttime == null || endtime == null) {
            FieldTip fieldTip = new FieldTip();
            fieldTip.setFieldKey("daterangefield");
            fieldTip.setTip(ResManager.loadKDString("请选择时间范围.",
                    "PlanDataCalendarPlugin_0", "mmc-mds-formplugin"));
            this.getView().showFieldTip(fieldTip);
            return true;
        }

        DynamicObject obj = parentModel.getDataEntity(true);

        Object fcvrnnum = parentModel.getValue("fcvrnnum");

        // Stays "0" when the parent has no fcvrnnum object, and getDetailDate leaves the range
        // unfiltered for "0".
        String cytype = "0";
        //获取主界面已经存在的时间日期
        Set<Date> existDate = new HashSet<>();
        if (obj != null && fcvrnnum instanceof DynamicObject) {
            //获取日期字段
            DynamicObjectCollection dateList = obj.getDynamicObjectCollection("dateentity");

            //可追踪记录为月时，实际是第一天日期。
            cytype = ((DynamicObject) fcvrnnum).getString("cytype");

            for (DynamicObject dateentity : dateList) {
                boolean deliverycolumn = dateentity.getBoolean("deliverycolumn");
                Date targetdate = dateentity.getDate("targetdate");
                // Delivery columns are left out of the count.
                if (!deliverycolumn) {
                    existDate.add(targetdate);
                }
            }
        }

        //获取模态框时间
        if (starttime != null && endtime != null) {
            Date start = (Date) starttime;
            Date end = (Date) endtime;

            //获取开始结束日期之间的每天的日期
            List<Date> betweendates = DateUtil.getBetweenDates(start, end);
            //可追踪记录为周或月时，只保留每周一或每月第一天的日期。
            betweendates = getDetailDate(betweendates, cytype + "");

            for (Date date : betweendates) {
                // The set merges dates already on the parent with the range, so overlapping days
                // count once.
                existDate.add(date);
            }
        }

        int size = existDate.size();

        // Example: 140 existing dates plus 20 new ones gives 160, so overflow is true and the tip
        // below asks to reduce by 10.
        boolean overflow = size > 150;

        if (overflow) {
            String suffix = ResManager.loadKDString("天", "PlanDataCalendarPlugin_2", "mmc-mds-formplugin");
            // The unit in the tip follows cytype: "1" gives weeks, "3" gives months, and anything
            // else gives days.
            if ("1".equals(cytype)) {
                suffix = ResManager.loadKDString("周", "PlanDataCalendarPlugin_1", "mmc-mds-formplugin");
            } else if ("3".equals(cytype)) {
                suffix = ResManager.loadKDString("月", "PlanDataCalendarPlugin_4", "mmc-mds-formplugin");
            }
            FieldTip fieldTip = new FieldTip();
            fieldTip.setFieldKey("daterangefield");
            fieldTip.setTip(String.format(ResManager.loadKDString("时间列超长，请减少%d%s.",
                    "PlanDataCalendarPlugin_3", "mmc-mds-formplugin"), size - 150,suffix));
            this.getView().showFieldTip(fieldTip);
        }

        return overflow;
    }

    /**
     * @description: 根据模式获取时间范围内的日期明细
     * @return java.util.List<java.util.Date>
     */
    private List<Date> getDetailDate(List<Date> workdates, String cycletype) {
        // Type "0" and any unknown value return the input list unchanged. "1" keeps only Mondays
        // and "3" keeps only first days of a month, so a 21-day range yields three dates under
        // "1".
        List<Date> periodStarts;
        switch (cycletype) {
            case "0":
                break;
            case "1":
                periodStarts = new ArrayList<>();
                for (Date date : workdates) {
                    if (DateUtil.currentIsMonday(date)) {
                        periodStarts.add(date);
                    }
                }
                workdates = periodStarts;
                break;
            case "3":
                periodStarts = new ArrayList<>();
                for (Date date : workdates) {
                    if (DateUtil.currentIsMonthFirst(date)) {
                        periodStarts.add(date);
                    }
                }
                workdates = periodStarts;
                break;
            default:
                break;
        }

        return workdates;
    }
}
