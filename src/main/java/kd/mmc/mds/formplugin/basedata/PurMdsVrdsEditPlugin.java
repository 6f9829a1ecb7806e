/*
 * Drives an edit form whose record has an enable flag, a group reference with a vertype code, a
 * cycle type and an execution-day dropdown. On new data it copies the group number into vertype,
 * sets the enable and disable toolbar buttons from the "enable" value, and defaults createorg to
 * the current organization. Later, bindings, operations and field changes keep the buttons, the
 * group reference and the dropdown options in line with the record.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurMdsVrdsEditPlugin extends AbstractFormPlugin {

    private final static String BAR_DISABLE = "bar_disable";
    private final static String BAR_ENABLE = "bar_enable";
    private final static String KEY_DISABLE = "disable";
    private final static String KEY_ENABLE = "enable";

    private final static String KEY_LOSEDATE = "losedate";
    private final static String KEY_GROUP = "group";
    private final static String KEY_VERTYPE = "vertype";

    private final static String SUBMIT = "submit";
    /** 周期类型 **/
    private final static String CYTYPE = "cytype";
    /** 周期内的执行日 **/
    private final static String DAYOFWEEK = "dayofweek";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel dataModel = this.getModel();
        if (dataModel == null) {
            return;
        }

        // vertype is filled from the group's number; in propertyChanged a vertype change loads the
        // group back by number.
        DynamicObject group = (DynamicObject) dataModel.getValue(KEY_GROUP);
        if (group != null) {
            dataModel.setValue(KEY_VERTYPE, group.getString("number"));
        }

        // 启用，停用控制，判断viewStyle
        String enable = (String) dataModel.getValue(KEY_ENABLE);
        if (enable != null) {
            setViewStyle(enable);
        }

        // 填充组织
        RequestContext requestContext = RequestContext.get();
        // Without a request context the id is -1, so createorg stays empty; it is filled only when
        // it is empty and the id is positive.
        Long curOrgID = requestContext == null ? -1L : requestContext.getOrgId();
        Object createOrgObj = dataModel.getValue("createorg");
        if (createOrgObj == null && curOrgID > 0) {
            dataModel.setValue("createorg", curOrgID);
        }
    }

    /**
     * 按启用状态控制启用、停用按钮
     *
     * @param type
     */
    private void setViewStyle(final String type) {
        // "0" enables the enable button and disables the disable button; any other value,
        // including "1", does the reverse.
        if ("0".equals(type)) {
            this.getView().setEnable(true, new String[] { BAR_ENABLE });
            this.getView().setEnable(false, new String[] { BAR_DISABLE });
        } else {
            this.getView().setEnable(false, new String[] { BAR_ENABLE });
            this.getView().setEnable(true, new String[] { BAR_DISABLE });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 停用控制，判断viewStyle
        String enable = (String) this.getModel().getValue(KEY_ENABLE);
        if (enable != null) {
            // Same button rule as setViewStyle, applied whenever data is bound.
            if ("0".equals(enable)) {
                this.getView().setEnable(true, new String[] { BAR_ENABLE });
                this.getView().setEnable(false, new String[] { BAR_DISABLE });
            } else {
                this.getView().setEnable(false, new String[] { BAR_ENABLE });
                this.getView().setEnable(true, new String[] { BAR_DISABLE });
            }
        }

        String cytype = (String) this.getModel().getValue(CYTYPE);
        // String.valueOf turns a null cycle type into "null", which matches no case in
        // dayOfWeekShow, so the dropdown is left with no options.
        this.dayOfWeekShow(String.valueOf(cytype));

        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The buttons are switched by operation key alone: after disable the style is "0", after
        // enable it is "1".
        if (StringUtils.equals(KEY_DISABLE, operateKey)) {
            this.setViewStyle("0");
        }
        if (StringUtils.equals(KEY_ENABLE, operateKey)) {
            this.setViewStyle("1");
        }
        if (StringUtils.equals(SUBMIT, operateKey)) {
            List<Object> listPkId = args.getOperationResult().getSuccessPkIds();
            // The form is refreshed only when submit reports at least one successful primary key.
            if (listPkId != null && listPkId.size() > 0) {
                this.getView().invokeOperation("refresh");
            }
        }
        super.afterDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();

        // Only vertype and cytype changes are handled; the first change-set entry supplies the new
        // value.
        if (!KEY_VERTYPE.equals(name) && !CYTYPE.equals(name)) {
            return;
        } else if (KEY_VERTYPE.equals(name)) {
            // Looks up the mds_vrdsgroup record whose number equals the new vertype and sets it as
            // the group.
            DynamicObject group = BusinessDataServiceHelper.loadSingle("mds_vrdsgroup", "number, name",
                    new QFilter[] { new QFilter("number", "=", newValue) });
            this.getModel().setValue(KEY_GROUP, group);
        } else if (CYTYPE.equals(name)) {
            // 星期显示换数据
            dayOfWeekShow(String.valueOf(newValue));
            // Types "0" and "1" default the day to "Mon" and type "3" to "Mbeg"; other types leave
            // the current value. For "0", dayOfWeekShow yields no options even though "Mon" is
            // written.
            if ("0".equals(newValue) || "1".equals(newValue)) {
                this.getModel().setValue(DAYOFWEEK, "Mon");
            }
            if ("3".equals(newValue)) {
                this.getModel().setValue(DAYOFWEEK, "Mbeg");
            }
        }
    }

    /**
     * 按周期类型切换执行日的下拉选项
     *
     * @param value
     */
    private void dayOfWeekShow(final String value) {
        // "1" offers five weekday values, "3" offers three month-position values, and any other
        // value gives an empty list that removes every option.
        List<String> showList = new ArrayList<>(16);
        if ("1".equals(value)) {
            showList.add("Mon");
            showList.add("Tue");
            showList.add("Wed");
            showList.add("Thu");
            showList.add("Fri");
        }
        if ("3".equals(value)) {
            showList.add("Mbeg");
            showList.add("Mmid");
            showList.add("Mend");
        }
        comboEditShow(DAYOFWEEK, showList);
    }

    /**
     * 根据需要动态控制下拉框中的值
     *
     * @param key
     * @param showList
     */
    private void comboEditShow(final String key, final List<String> showList) {

        ComboEdit comboEditType = this.getControl(key);
        ComboProp property = comboEditType.getProperty();
        List<ValueMapItem> listValue = property.getComboItems();

        // Keeps the field's configured items whose value is in showList, using their configured
        // names and order rather than showList's order.
        List<ComboItem> items = listValue.stream().filter(p -> showList.contains(p.getValue())).map(item -> {
            return new ComboItem(item.getName(), item.getValue());
        }).collect(Collectors.toList());

        comboEditType.setComboItems(items);
    }
}
