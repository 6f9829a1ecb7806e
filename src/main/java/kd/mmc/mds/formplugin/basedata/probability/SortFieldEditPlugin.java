/*
 * Dialog for editing an ordered list of sort fields, which it returns to the form that opened it.
 * The caller passes the custom parameters billNumber and sortValues. The field combo is filled
 * with the time, date-time and decimal properties of that entity, and the item list is cached in
 * the page cache under "items" so the button handlers can read it back. Earlier choices are
 * restored as entry rows. On OK, beforeClick cancels the click when a field repeats, and otherwise
 * click returns one string array per complete row and closes the dialog.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * @description: 排序字段维护插件
 */
public class SortFieldEditPlugin  extends AbstractFormPlugin {

    /**
     * Keys of the entry grid, its field and sort-order columns, and the OK button.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELD = "field";
    private static final String SORTORDER = "sortorder";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控件赋值
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> parameterParams =  parameter.getCustomParams();
        // 单据编号
        Object billNumber = parameterParams.get("billNumber");
        // 初始化字段选择框
        if (billNumber != null){
            // billNumber must be a String entity number, because the cast fails on any other type.
            String number = (String)billNumber;
            this.initEntryComboEdit(number,FIELD);
        }
        // 返回的排序内容
        String sortValues = (String) parameterParams.get("sortValues");
        if (StringUtils.isNotEmpty(sortValues)) {
            this.insertEntryRows(sortValues);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 保存的时候去判断是否存在重复
        DynamicObjectCollection entryentitys =  this.getModel().getEntryEntity(ENTRYENTITY);
        // This is the item list that initEntryComboEdit cached, and it lets ProbabilityUtil find
        // fields chosen more than once.
        String itemsStr = getPageCache().get("items");
        List<String> fieldList = ProbabilityUtil.getRepeatField(entryentitys,itemsStr,FIELD);
        if (fieldList != null && !fieldList.isEmpty()) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("字段：%s存在重复。", "SortFieldEditPlugin_0", "mmc-mds-formplugin", new Object[0]), fieldList));
            // Cancelling here stops click from running, so the dialog stays open with the rows as
            // entered.
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn =  (Control) evt.getSource();
        List<String[]> params = new ArrayList(16);
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            // key-value缓存
            String itemsStr = getPageCache().get("items");
            List<ComboItem> items = ProbabilityUtil.getComboItemList(itemsStr);
            // When no item list can be rebuilt from the cache, nothing is returned and the dialog
            // stays open.
            if (items == null) {
                return;
            }
            // 控件赋值
            ComboEdit sortorderComboEditType = this.getControl(SORTORDER);
            ComboProp sortorderProperty = sortorderComboEditType.getProperty();
            DynamicObjectCollection entryentitys =  this.getModel().getEntryEntity(ENTRYENTITY);
            for (DynamicObject entryentity : entryentitys) {
                String field = entryentity.getString(FIELD);
                String sortOrder  = entryentity.getString(SORTORDER);
                // 必填项没填直接跳过
                if (StringUtils.isEmpty(field) || StringUtils.isEmpty(sortOrder)) {
                    continue;
                }
                // 字段名称
                String fieldItemName = ProbabilityUtil.getComboItemName(items,field);
                // 排序方式
                String sortOrderItemName = sortorderProperty.getItemByName(sortOrder);
                // 字段值对、字段名称对、排序方式值对、排序方式名称对
                params.add(new String[]{field,sortOrder,fieldItemName,sortOrderItemName});
            }
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    /**
     * 初始化分录字段选择框内容
     * @param number
     * @param comboField
     */
    private void initEntryComboEdit(String number, String comboField){
        ComboEdit comboEditType = this.getControl(comboField);
        // 源单动态模型
        MainEntityType dataEntityType =  MetadataServiceHelper.getDataEntityType(number);
        // An unknown entity number leaves the combo empty and caches no item list.
        if (dataEntityType != null) {
            // 拿到元模型源单下所有属性
            Map<String,IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // 源单字段对象，非时间和数值不加入选项
            List<ComboItem> items  = allFields.keySet().stream().map(x -> {
                String fieldId = x;
                DynamicProperty findProperty = ((DynamicProperty) dataEntityType.findProperty(x));
                // Only time, date-time and decimal properties become options, and every other
                // property maps to null and is filtered out below.
                if (findProperty instanceof TimeProp || findProperty instanceof DateTimeProp || findProperty instanceof DecimalProp ) {
                    if (findProperty.getParent()instanceof EntryType) {
                        EntryType entry = (EntryType) findProperty.getParent();
                        // Properties inside an entry are prefixed with the entry name, so a
                        // decimal qty in entry entryentity becomes the option value
                        // "entryentity.qty".
                        fieldId = String.join(".", entry.getName(), x);
                    } else {
                        fieldId = x;
                    }
                    // 名称国际化，展示用户语言
                    LocaleString displayName = findProperty.getDisplayName();
                    return new ComboItem(displayName, fieldId);
                } else {
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
            comboEditType.setComboItems(items);
            // The list is cached as JSON so beforeClick and click can rebuild it later.
            getPageCache().put("items", JSON.toJSONString(items));
        }
    }

    private void insertEntryRows(String sortValues) {
        List<String[]> values = JSON.parseArray(sortValues, String[].class);
        // Existing rows are removed first, so restored values replace rows rather than adding to
        // them.
        this.getModel().deleteEntryData(ENTRYENTITY);
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel)entryentity.getModel();
        //  组装表格数据
        TableValueSetter vs = new TableValueSetter(new String[]{FIELD,SORTORDER});
        // 增加分录行之前必须先调用beginInit方法开始初始化，初始化结束后再调用endInit方法
        model.beginInit();
        for(String[] val : values){
            vs.addRow(new Object[]{val[0],val[1]});
        }
        // 根据TableValueSetter，行批量创建分录行
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        // The grid is refreshed so the batch-created rows appear on the page.
        getView().updateView(ENTRYENTITY);
    }
}
