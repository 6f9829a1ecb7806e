/*
 * Lets a user edit shelf-life and no-shelf-life factors for a list of probability bands, then
 * hands them back to the opening form as JSON. The JSON in the "values" custom parameter fills the
 * entry grid, and the grid rows are then copied into the page cache under "data". That cache is
 * the working copy: cell edits update it, searches rebuild the grid from it, and the OK button
 * returns it. afterBindData must fill the grid before caching, because the cache is built from the
 * grid rows.
 */
package kd.mmc.mds.formplugin.stockup;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.stockup.model.AcStockFactor;

/**
 * 按概率维护有/无保质期物料系数的表单插件
 */
public class AcStockFactorPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final String ENTRYENTITY = "entryentity";
    private static final String PROBABILITY = "probability";
    private static final String SHELFLIFEITEM = "shelflifeitem";
    private static final String NOSHELFLIFEITEM = "noshelflifeitem";

    /**
     * Eleven probability bands that become the grid rows, with empty factor cells, when no saved
     * values are passed in.
     */
    private static final List<String> defaultValue = Arrays.asList("=100%", ">=90%", ">=80%", ">=70%", ">=60%", ">=50%",
            ">=40%", ">=30%", ">=20%", ">=10%", ">0%");

    private static final String BTNOK = "btnok";
    private static final String SEARCHAP = "searchap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        // The search box may be absent from the form, so the enter listener is added only when the
        // control exists.
        Search search = this.getControl(SEARCHAP);
        if (search != null)
            search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String values = (String) params.get("values");
        String status = (String) params.get("status");
        // With no pattern, every saved row is loaded, or every default band if nothing was saved.
        this.initEntryEntity(values, null);
        // Caching after the fill makes the cache hold exactly the rows just loaded, including
        // default bands whose factors are null.
        this.cacheEntryEntityData();
        this.setFiledEnable(status);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int row = changeData[0].getRowIndex();
        if (SHELFLIFEITEM.equals(name) || NOSHELFLIFEITEM.equals(name)) {
            // The cached entry is found by its probability text, not by row index. After a search
            // the grid may show only some cached rows, so a grid row number need not match a list
            // position.
            String probability = (String) this.getModel().getValue(PROBABILITY, row);
            String values = this.getPageCache().get("data");
            List<AcStockFactor> data = JSON.parseArray(values, AcStockFactor.class);
            Optional<AcStockFactor> optional = data.stream().filter(f -> StringUtils.equals(f.getProbability(), probability)).findFirst();
            // When no cached entry has this probability, the edit is not recorded in the cache.
            if (optional.isPresent()) {
                AcStockFactor acStockFactor = optional.get();
                if (SHELFLIFEITEM.equals(name))
                    acStockFactor.setShelfLifeItem((BigDecimal) newValue);
                else
                    acStockFactor.setNoShelfLifeItem((BigDecimal) newValue);
                // The whole list is written back, so the cache keeps every band's latest values,
                // even for bands a search has hidden from the grid.
                this.getPageCache().put("data", JSON.toJSONString(data));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            // Returns the cached JSON rather than the visible grid, so bands hidden by a search
            // are still included.
            String data = this.getPageCache().get("data");
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    /**
     * Clears the grid and refills it from the JSON list, or from the default bands when the list
     * is null or empty. Only rows whose probability contains a match for the pattern are kept, and
     * a null pattern keeps all of them; for example, a pattern for "90" keeps only ">=90%". Rows
     * are added in one batch between beginInit and endInit, and the grid is then refreshed with
     * updateView.
     */
    private void initEntryEntity(String values, Pattern pattern) {
        List<AcStockFactor> valueList = null;
        if (StringUtils.isNotEmpty(values)) {
            valueList = JSON.parseArray(values, AcStockFactor.class);
        }
        this.getModel().deleteEntryData(ENTRYENTITY);
        EntryGrid entryEntity = this.getView().getControl(ENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) entryEntity.getModel();
        TableValueSetter vs = new TableValueSetter(PROBABILITY, SHELFLIFEITEM, NOSHELFLIFEITEM);
        model.beginInit();
        if (valueList != null && !valueList.isEmpty()) {
            for (AcStockFactor value : valueList) {
                String probability = value.getProbability();
                BigDecimal shelfLifeItem = value.getShelfLifeItem();
                BigDecimal noShelfLifeItem = value.getNoShelfLifeItem();
                if (pattern == null || pattern.matcher(probability).find())
                    vs.addRow(probability, shelfLifeItem, noShelfLifeItem);
            }
        } else {
            for (String value : AcStockFactorPlugin.defaultValue) {
                if (pattern == null || pattern.matcher(value).find())
                    vs.addRow(value);
            }
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    private void cacheEntryEntityData() {
        // Rebuilds the list from the grid's current rows, one factor object per row, with null
        // factor cells kept as null.
        List<AcStockFactor> data = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject entry : entryEntity) {
            String probability = entry.getString(PROBABILITY);
            BigDecimal shelfLifeItem = entry.getBigDecimal(SHELFLIFEITEM);
            BigDecimal noShelfLifeItem = entry.getBigDecimal(NOSHELFLIFEITEM);
            AcStockFactor factor = new AcStockFactor();
            factor.setProbability(probability);
            factor.setShelfLifeItem(shelfLifeItem);
            factor.setNoShelfLifeItem(noShelfLifeItem);
            data.add(factor);
        }
        this.getPageCache().put("data", JSON.toJSONString(data));
    }

    private void setFiledEnable(String status) {
        // For status "B" or "C" the form becomes read-only: the OK button is hidden and both
        // factor cells are disabled on every row present at this point.
        if ("B".equals(status) || "C".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, BTNOK);
            int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
            for (int i = 0; i < rowCount; i++) {
                this.getView().setEnable(Boolean.FALSE, i, SHELFLIFEITEM, NOSHELFLIFEITEM);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        String searchText = e.getText();
        String values = this.getPageCache().get("data");
        // An empty search text reloads every cached row.
        if (StringUtils.isNotEmpty(searchText)) {
            // 搜索文本按字面匹配
            Pattern pattern = Pattern.compile(Pattern.quote(searchText));
            // Each search filters the full cache again, so a new search replaces the previous
            // filter instead of narrowing it.
            this.initEntryEntity(values, pattern);
        } else {
            this.initEntryEntity(values, null);
        }
    }
}
