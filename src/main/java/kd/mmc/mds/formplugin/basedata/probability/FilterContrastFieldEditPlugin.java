/*
 * Maps fields of a sample entity to fields of a history-usage entity, one pair per entry row.
 * afterBindData fills the two combo columns from the metadata of the entities named by
 * "sampleNumber" and "historyNumber". It also caches each item list as JSON in the page cache
 * under "sampleItems" and "historyItems", then restores earlier pairs from "sampleHistoryValues".
 * That page cache is the state shared with later requests: beforeClick reads it to reject
 * duplicate fields in either column, and click reads it to turn field keys into display names. On
 * OK, every row with both sides filled is returned to the parent as {sampleKey, historyKey,
 * sampleName, historyName}.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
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
 * 样本与历史使用执行数据表的关联关系
 */
public class FilterContrastFieldEditPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
    /**
     * This value is both the entry column and the combo control key, and it also selects which
     * page-cache entry initEntryComboEdit writes.
     */
    private static final String SAMPLEFILED = "samplefiled";
    private static final String HISTORYFIELD = "historyfield";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> parameterParams  = parameter.getCustomParams();
        Object sampleNumber = parameterParams.get("sampleNumber");
        // A blank number leaves that column without items and writes no cache entry for it.
        if(StringUtils.isNotBlank(sampleNumber)) {
            this.initEntryComboEdit(String.valueOf(sampleNumber), SAMPLEFILED);
        }

        Object historyNumber = parameterParams.get("historyNumber");
        if(StringUtils.isNotBlank(historyNumber)) {
            this.initEntryComboEdit(String.valueOf(historyNumber), HISTORYFIELD);
        }

        // Rows are restored only after both combo lists are set, so the restored keys have item
        // lists to show against.
        String sampleHistoryValues = (String) parameterParams.get("sampleHistoryValues");
        if(StringUtils.isNotEmpty(sampleHistoryValues)){
            insertEntryRows(sampleHistoryValues);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // There is no button key check here, so the duplicate checks run before every click this
        // plugin receives. Cancelling the event stops the click handler.
        super.beforeClick(evt);
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRYENTITY);
        String sampleItemStr = this.getPageCache().get("sampleItems");
        // A non-empty result means some value repeats in the sample column, and the list is put
        // into the tip through %s.
        List<String> sampleList = ProbabilityUtil.getRepeatField(entryentitys, sampleItemStr, SAMPLEFILED);
        if(sampleList != null && !sampleList.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("样本数据表字段：%s存在重复。", "FilterContrastFieldEditPlugin_0", "mmc-mds-formplugin", new Object[0]), sampleList));
            evt.setCancel(true);
            // Returns after the first failure, so only one tip appears and the history check is
            // skipped.
            return;
        }
        String historyItemStr = this.getPageCache().get("historyItems");
        // This is the same check as above, applied to the history column with its own cached item
        // list.
        List<String> historyList = ProbabilityUtil.getRepeatField(entryentitys, historyItemStr, HISTORYFIELD);
        if(historyList != null && !historyList.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("样本历史使用数据表字段：%s存在重复。", "FilterContrastFieldEditPlugin_1", "mmc-mds-formplugin", new Object[0]), historyList));
            evt.setCancel(true);
        }
    }

    @Override
    public void  click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        // 返回给父页面的数据
        List<String[]> params = new ArrayList<>(16);
        // 取当前按钮的key
        final String key = btn.getKey();
        if (BTNOK.equals(key)) {
            DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRYENTITY);
            String sampleItemStr = this.getPageCache().get("sampleItems");
            List<ComboItem> sampleItems = ProbabilityUtil.getComboItemList(sampleItemStr);
            // If either cached list cannot be turned into items, OK returns without passing back
            // data or closing the form.
            if(sampleItems == null){
                return ;
            }
            String historyItemStr = this.getPageCache().get("historyItems");
            List<ComboItem> historyItems = ProbabilityUtil.getComboItemList(historyItemStr);
            if(historyItems == null){
                return ;
            }
            for(DynamicObject entryentity: entryentitys){
                String samplefiled = entryentity.getString(SAMPLEFILED);
                String historyfield = entryentity.getString(HISTORYFIELD);
                // Rows with either side empty are dropped without a message instead of being
                // rejected.
                if(!StringUtils.isEmpty(samplefiled) && !StringUtils.isEmpty(historyfield)){
                    String samplefiledName = ProbabilityUtil.getComboItemName(sampleItems, samplefiled);
                    String historyfieldName = ProbabilityUtil.getComboItemName(historyItems, historyfield);
                    // Keys come first and names second. insertEntryRows reads only indexes 0 and
                    // 1, so the parent can pass these arrays back unchanged as
                    // "sampleHistoryValues".
                    params.add(new String[]{samplefiled, historyfield, samplefiledName, historyfieldName});
                }
            }
            // 赋值回传
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    /**
     * 根据元数据字段初始化下拉项
     */
    private void initEntryComboEdit(String number, String comboField){
       // The control is fetched before the metadata check, and a null entity type leaves it
       // without items and without a cache entry.
       ComboEdit comboEditType=this.getControl(comboField);
        // 取到元数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        if (dataEntityType != null) {
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // Each key of getAllFields becomes one combo item, in the map's key order.
            List<ComboItem> items = allFields.keySet().stream().map(item -> {
                // 分录字段以"分录名.字段名"作为标识
                DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(item);
                String fieldId;
                // Entry fields get the id "entry.field": a field qty inside entry e1 becomes
                // "e1.qty". Header fields keep their plain key.
                if (findProperty.getParent() instanceof EntryType) {
                    EntryType entry = (EntryType) findProperty.getParent();
                    fieldId = String.join(".", entry.getName(), item);
                }else {
                    fieldId = item;
                }
                LocaleString displayName = findProperty.getDisplayName();
                // The field's localized display name is the caption and the built id is the stored
                // value.
                return new ComboItem(displayName, fieldId);
            }).collect(Collectors.toList());
            comboEditType.setComboItems(items);
            // The items are cached as JSON because beforeClick and click run in later requests and
            // rebuild the list from the page cache instead of reloading metadata.
            if(SAMPLEFILED.equals(comboField)){
                getPageCache().put("sampleItems", JSON.toJSONString(items));
            }
            if(HISTORYFIELD.equals(comboField)){
                getPageCache().put("historyItems", JSON.toJSONString(items));
            }
        }
    }

    /**
     * 回填行
     */
    private void insertEntryRows(String sampleHistoryValues){
        // Each element must hold at least two strings, and only the first two are read.
        List<String[]> values = JSON.parseArray(sampleHistoryValues, String[].class);
        // 插行数据
        this.getModel().deleteEntryData(ENTRYENTITY);
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) entryentity.getModel();
        TableValueSetter vs = new TableValueSetter(new String[]{SAMPLEFILED, HISTORYFIELD});
        // Batch creation is bracketed by beginInit and endInit, so the rows are created in
        // initialization mode rather than as user edits.
        model.beginInit();
        for(String[] val : values){
            vs.addRow(new Object[]{val[0], val[1]});
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        // Refreshes the grid so the client shows the inserted rows.
        this.getView().updateView(ENTRYENTITY);
    }
}
