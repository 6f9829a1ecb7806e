/*
 * Lets the user pick long-cycle materials from a grid and returns the picks to the form that
 * opened this one. On bind, it joins material backup records with material parameter records on
 * material group and keeps rows whose average delivery exceeds the long cycle. It fills the grid
 * with those rows and snapshots them into loadedEntries, so later searches filter in memory
 * instead of querying again. Row clicks add the selected rows' materials to the selected-list
 * control and to a JSON list kept in the page cache under "valueTextItems"; remove events prune
 * that list. OK turns the cached ids into LongCycleMater objects built from matching grid rows,
 * returns them to the parent and closes.
 */
package kd.mmc.mds.formplugin.stockup;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.stockup.model.LongCycleMater;

/**
 * <p>
 * 长周期物料：选择物料插件
 */
public class LongCycleMaterEditPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener,
        RowClickEventListener, SearchEnterListener {

    private static final String MDS_MATERIALBACKUP = "mds_materialbackup";
    private static final String MDS_MATERIALPARAM = "mds_materialparam";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SEQ = "seq";
    private static final String MATERIAL = "material";
    private static final String AVGDELIVERY = "avgdelivery";
    private static final String LONGCYCLE = "longcycle";
    private static final String F7SELECTEDLISTAP = "f7selectedlistap";
    private static final String SEARCHAP = "searchap";
    private static final String BTNOK = "btnok";
    /**
     * Grid rows captured right after the first bind; buildEntryEntity iterates it, so a search
     * relies on afterBindData having run first.
     */
    private DynamicObjectCollection loadedEntries;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is handled in click.
        this.addClickListeners(BTNOK);
        F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
        if (f7SelectedList != null) {
            f7SelectedList.addF7SelectedListRemoveListener(this);
            // Single removal and remove-all both arrive in RemoveClick, which tells them apart by
            // whether the event parameter is null.
            f7SelectedList.addF7SelectedListRemoveAllListener(this);
        }

        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        if (entryEntity != null) {
            entryEntity.addRowClickListener(this);
        }

        Search search = this.getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initEntryEntity();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        // Taken after initEntryEntity has filled the grid, so the snapshot holds the full
        // unfiltered query result that search filters later.
        loadedEntries = (DynamicObjectCollection) entrys.clone();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (loadedEntries != null) {
            loadedEntries.clear();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();

        // Stays empty when nothing is cached, so the parent still receives a list, just an empty
        // one.
        List<LongCycleMater> params = new ArrayList<>(16);
        String key = btn.getKey();

        // 确定
        if (BTNOK.equals(key)) {
            // JSON array of ValueTextItem whose value is the material id as a string and whose
            // text is the material number.
            String values = this.getPageCache().get("valueTextItems");
            if (StringUtils.isNotEmpty(values)) {
                List<ValueTextItem> valueTextItems = JSON.parseArray(values, ValueTextItem.class);
                Set<Long> materialIds = valueTextItems.stream().map(m -> Long.valueOf(m.getValue()))
                        .collect(Collectors.toSet());

                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
                // Only ids whose row is currently in the grid produce a result, so a picked
                // material hidden by the current search text is not returned.
                for (DynamicObject entry : entrys) {
                    long materialId = entry.getDynamicObject(MATERIAL).getLong("id");
                    if (materialIds.contains(materialId)) {
                        LongCycleMater longCycleMater = new LongCycleMater();
                        // The material type is the id of the material's group.
                        long materialType = entry.getLong("material.group.id");
                        BigDecimal avgDelivery = entry.getBigDecimal(AVGDELIVERY);
                        BigDecimal longCycle = entry.getBigDecimal(LONGCYCLE);
                        longCycleMater.setMaterialtype(materialType);
                        longCycleMater.setMaterial(materialId);
                        longCycleMater.setAvgDelivery(avgDelivery);
                        longCycleMater.setLongCycle(longCycle);
                        params.add(longCycleMater);
                    }
                }
            }
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        this.initF7SelectedListap();
    }

    /**
     * F7选择列表点击待选列表删除按钮时触发
     */
    public void RemoveClick(F7SelectedListRemoveEvent e) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        if (e.getParam() != null) {
            // The parameter is the removed item's value, i.e. the material id as a string.
            String param = (String) e.getParam();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
            for (DynamicObject entry : entrys) {
                if (StringUtils.equals(entry.getDynamicObject(MATERIAL).getString("id"), param)) {
                    // Drops the grid row whose zero-based index equals seq minus one and reselects
                    // the rest; e.g. selection [0,2,5] with a removed entry of seq 3 becomes
                    // [0,5]. Only the first matching entry is handled because of the break.
                    List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
                    rows = rows.stream().filter(f -> entry.getInt(SEQ) - 1 != f).collect(Collectors.toList());
                    entryGrid.selectRows(rows.stream().mapToInt(Integer::valueOf).toArray(), 0);
                    break;
                }
            }
            String values = this.getPageCache().get("valueTextItems");
            if (StringUtils.isNotEmpty(values)) {
                List<ValueTextItem> valueTextItems = JSON.parseArray(values, ValueTextItem.class);
                // Removing the id from the cache keeps OK from returning that material.
                valueTextItems.removeIf(f -> StringUtils.equals(param, f.getValue()));
                this.getPageCache().put("valueTextItems", JSON.toJSONString(valueTextItems));
            }
        }
        // 点击清空按钮
        else {
            // Null parameter: clears the grid's row state and drops the whole cached selection.
            entryGrid.clearEntryState();
            this.getPageCache().remove("valueTextItems");
        }
    }

    /**
     * 构建物料实体
     */
    @SuppressWarnings("unchecked")
    private void initEntryEntity() {
        // Status C and enable 1 apply to both queries; the material-level pair is added only to
        // the backup query.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        QFilter mFilter = new QFilter("material.status", "=", "C");
        mFilter.and("material.enable", "=", "1");

        DataSet materialBackUp = QueryServiceHelper.queryDataSet("materialbackup", MDS_MATERIALBACKUP,
                "id,material,material.status,material.enable,material.group as materialtype,avgdelivery",
                new QFilter[]{qFilter, mFilter}, null);
        DataSet materialParam = QueryServiceHelper.queryDataSet("materialparam", MDS_MATERIALPARAM,
                "id,materialgroup,longcycle", new QFilter[]{qFilter}, null);

        // The backup's material.group was aliased materialtype so it can be joined to the
        // parameter's materialgroup.
        JoinDataSet joinDataSet = materialBackUp.join(materialParam).on("materialtype", "materialgroup");
        DataSet dataSet = joinDataSet
                .select(new String[]{MATERIAL, "materialgroup", AVGDELIVERY, LONGCYCLE}).finish();
        // Strict comparison: average delivery 45 with long cycle 30 is kept, while 30 with 30 is
        // dropped.
        dataSet = dataSet.where("avgdelivery > longcycle");

        // 清除表体已有数据
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // beginInit and endInit bracket the batch insert on this model.
        AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
        // Existing rows are deleted first so a repeated bind does not append duplicates.
        this.getModel().deleteEntryData(ENTRYENTITY);

        // The column order here must match the order of each addRow array.
        TableValueSetter vs = new TableValueSetter(new String[]{MATERIAL, AVGDELIVERY, LONGCYCLE});
        model.beginInit();
        // 物料
        for (Row row : dataSet) {
            Long material = row.getLong(MATERIAL);
            BigDecimal avgDelivery = row.getBigDecimal(AVGDELIVERY);
            BigDecimal longCycle = row.getBigDecimal(LONGCYCLE);
            vs.addRow(new Object[]{material, avgDelivery, longCycle});
        }
        // The data set is closed once fully read, before the rows are created.
        dataSet.close();
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        // Pushes the rebuilt entry to the client.
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 构建待选项
     */
    private void initF7SelectedListap() {
        // Starts from the cached list, or an empty one when nothing is cached, so earlier picks
        // survive later clicks.
        String values = this.getPageCache().get("valueTextItems");
        List<ValueTextItem> valueTextItems = null;
        if (StringUtils.isNotEmpty(values)) {
            valueTextItems = JSON.parseArray(values, ValueTextItem.class);
        }
        if (valueTextItems == null) {
            valueTextItems = new ArrayList<>(16);
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        F7SelectedList f7SelectedList = this.getView().getControl(F7SELECTEDLISTAP);
        // Zero-based indexes into entrys.
        int[] rows = entryGrid.getSelectRows();
        for (int i : rows) {
            DynamicObject material = entrys.get(i).getDynamicObject(MATERIAL);
            // Deduplicates by material id; clicking the same row twice adds it once.
            boolean isMatch = valueTextItems.stream()
                    .anyMatch(t -> StringUtils.equals(t.getValue(), material.getString("id")));
            if (!isMatch) {
                ValueTextItem item = new ValueTextItem(material.getString("id"), material.getString("number"));
                valueTextItems.add(item);
            }
        }
        // The whole accumulated list is passed each time, not only the newly added items.
        f7SelectedList.addItems(valueTextItems);
        // Written back so OK and RemoveClick see the updated selection.
        this.getPageCache().put("valueTextItems", JSON.toJSONString(valueTextItems));
    }

    /**
     * 搜索框输入事件
     */
    public void search(SearchEnterEvent e) {
        String searchText = e.getText();
        // Empty text rebuilds the grid with every snapshot row.
        this.buildEntryEntity(searchText);
    }

    /**
     * 物料搜索，以及构建物料实体
     */
    private void buildEntryEntity(String searchText) {
        // 清除表体已有数据
        this.getModel().deleteEntryData(ENTRYENTITY);
        // Rows are rebuilt from loadedEntries rather than from a new query.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) entryGrid.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{MATERIAL, AVGDELIVERY, LONGCYCLE});
        for (DynamicObject entry : loadedEntries) {
            DynamicObject material = entry.getDynamicObject(MATERIAL);
            // With empty text every row is kept.
            if (StringUtils.isNotEmpty(searchText)) {
                String number = material.getString("number");
                String name = material.getString("name");
                // 按字面文本匹配，避免搜索内容被当作正则表达式解析
                Pattern pattern = Pattern.compile(Pattern.quote(searchText));
                // find looks for the literal text anywhere and is case-sensitive; "ab" matches
                // number "XAB-ab1" but not "XAB1".
                Matcher matcherNumber = pattern.matcher(number);
                Matcher matcherName = pattern.matcher(name);
                // A row is kept when either its number or its name contains the text.
                if (!matcherNumber.find() && !matcherName.find()) {
                    continue;
                }
            }
            BigDecimal avgDelivery = entry.getBigDecimal(AVGDELIVERY);
            BigDecimal longCycle = entry.getBigDecimal(LONGCYCLE);
            // Same column layout as initEntryEntity, with the material's primary key as the
            // material value.
            vs.addRow(new Object[]{material.getPkValue(), avgDelivery, longCycle});
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
    }
}
