/*
 * Edits four JSON-valued factor fields (quarter, stock, service and AC stock) through modal
 * sub-forms and keeps a readable summary field next to each. Each button opens its sub-form with
 * the field's current JSON and the record status as custom parameters, plus a callback id specific
 * to that factor. The callback writes the returned JSON into the field, clears that field's
 * business-changed flag and rebuilds its summary. After binding, all four summaries are rebuilt
 * and the data-changed flag reset, so filling summaries alone does not mark the form as modified.
 */
package kd.mmc.mds.formplugin.stockup;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.stockup.model.AcStockFactor;
import kd.mmc.mds.common.stockup.model.QuarterFactor;
import kd.mmc.mds.common.stockup.model.ServiceFactor;
import kd.mmc.mds.common.stockup.model.StockFactor;

/**
 * <p>
 * 备货参数设置：物料要素关系设置插件
 */
public class MaterialParamEditPlugin extends AbstractFormPlugin {

    private static final String MDS_QUARTERFACTOR = "mds_quarterfactor";
    private static final String MDS_STOCKFACTOR = "mds_stockfactor";
    private static final String MDS_SERVICEFACTOR = "mds_servicefactor";
    private static final String MDS_ACSTOCKFACTOR = "mds_acstockfactor";
    /**
     * Each factor uses four keys: the JSON field, its summary field, the callback id and the
     * button that opens the sub-form.
     */
    private static final String QUARTERFACTOR = "quarterfactor";
    private static final String QUARTERFACTORSHOW = "quarterfactorshow";
    private static final String QUARTERFACTORCALLBACK = "quarterfactorcallback";
    private static final String QUARTERFACTOR_BUTTON = "quarterfactorbutton";
    private static final String STOCKFACTOR = "stockfactor";
    private static final String STOCKFACTORSHOW = "stockfactorshow";
    private static final String STOCKFACTORCALLBACK = "stockfactorcallback";
    private static final String STOCKFACTOR_BUTTON = "stockfactorbutton";
    private static final String SERVICEFACTOR = "servicefactor";
    private static final String SERVICEFACTORSHOW = "servicefactorshow";
    private static final String SERVICEFACTORCALLBACK = "servicefactorcallback";
    private static final String SERVICEFACTOR_BUTTON = "servicefactorbutton";
    private static final String ACSTOCKFACTOR = "acstockfactor";
    private static final String ACSTOCKFACTORSHOW = "acstockfactorshow";
    private static final String ACSTOCKFACTORCALLBACK = "acstockfactorcallback";
    private static final String ACSTOCKFACTOR_BUTTON = "acstockfactorbutton";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(QUARTERFACTOR_BUTTON, STOCKFACTOR_BUTTON, SERVICEFACTOR_BUTTON, ACSTOCKFACTOR_BUTTON);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Summaries are derived from the stored JSON on every load.
        this.showQuarterFactor();
        this.showStockFactor();
        this.showServiceFactor();
        this.showAcStockFactor();
        // Reset after the summaries are written, since setting them counts as a data change.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (QUARTERFACTOR_BUTTON.equals(key)) {
            this.openFactorView(MDS_QUARTERFACTOR, QUARTERFACTOR, QUARTERFACTORCALLBACK);
        } else if (STOCKFACTOR_BUTTON.equals(key)) {
            this.openFactorView(MDS_STOCKFACTOR, STOCKFACTOR, STOCKFACTORCALLBACK);
        } else if (SERVICEFACTOR_BUTTON.equals(key)) {
            this.openFactorView(MDS_SERVICEFACTOR, SERVICEFACTOR, SERVICEFACTORCALLBACK);
        } else if (ACSTOCKFACTOR_BUTTON.equals(key)) {
            this.openFactorView(MDS_ACSTOCKFACTOR, ACSTOCKFACTOR, ACSTOCKFACTORCALLBACK);
        }
    }

    /**
     * 打开设置界面
     *
     * @param formId             界面id
     * @param field              要素字段标识
     * @param callBackActionId   回调标识
     */
    private void openFactorView(String formId, String field, String callBackActionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        Map<String, Object> params = new HashMap<>(16);

        // For a field with no JSON yet, the sub-form receives a null value.
        Object values = this.getModel().getValue(field);
        params.put("values", values);

        Object status = this.getModel().getValue("status");
        // The record status is passed alongside the values.
        params.put("status", status);
        formShowParameter.setCustomParams(params);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A cancelled or empty return leaves the field and its summary untouched.
        if (StringUtils.isBlank(returnData)) {
            return;
        }

        String actionId = event.getActionId();
        // 季度要素回调
        if (QUARTERFACTORCALLBACK.equals(actionId)) {
            this.getModel().setValue(QUARTERFACTOR, returnData);
            // Runs after setValue so its reset is not overwritten by the assignment; the summary
            // is then rebuilt from the new JSON.
            this.setBizChanged(QUARTERFACTOR);
            this.showQuarterFactor();
        }

        // 库存要素回调
        if (STOCKFACTORCALLBACK.equals(actionId)) {
            this.getModel().setValue(STOCKFACTOR, returnData);
            this.setBizChanged(STOCKFACTOR);
            this.showStockFactor();
        }

        // 服务要素回调
        if (SERVICEFACTORCALLBACK.equals(actionId)) {
            this.getModel().setValue(SERVICEFACTOR, returnData);
            this.setBizChanged(SERVICEFACTOR);
            this.showServiceFactor();
        }

        // AC库存要素回调
        if (ACSTOCKFACTORCALLBACK.equals(actionId)) {
            this.getModel().setValue(ACSTOCKFACTOR, returnData);
            this.setBizChanged(ACSTOCKFACTOR);
            this.showAcStockFactor();
        }
    }

    /**
     * 将字段的业务变更标记置为否
     * @param property 字段标识
     */
    private void setBizChanged(String property) {
        // The property's ordinal indexes the data entity's state flags.
        int ordinal = this.getModel().getProperty(property).getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    /**
     * 展示季度系数不为零的季度
     */
    private void showQuarterFactor() {
        String quarterFactor = (String)this.getModel().getValue(QUARTERFACTOR);
        // An empty field leaves the summary as it was instead of clearing it.
        if (StringUtils.isNotEmpty(quarterFactor)) {
            List<QuarterFactor> factorList = JSON.parseArray(quarterFactor, QuarterFactor.class);
            // compareTo ignores scale, so 0.00 counts as zero; factors Q1 0.5, Q2 0, Q3 1.2 give
            // "Q1,Q3", and a list with no non-zero factor gives an empty string.
            String quarterfactorshow = factorList.stream().filter(f -> BigDecimal.ZERO.compareTo(f.getQuarterFactor()) != 0)
                    .map(QuarterFactor::getQuarterCode).collect(Collectors.joining(","));
            this.getModel().setValue(QUARTERFACTORSHOW, quarterfactorshow);
        }
    }

    /**
     * 展示库存要素的频次
     */
    private void showStockFactor() {
        String stockFactor = (String)this.getModel().getValue(STOCKFACTOR);
        if (StringUtils.isNotEmpty(stockFactor)) {
            List<StockFactor> stockList = JSON.parseArray(stockFactor, StockFactor.class);
            // A frequency is listed when either the no-shelf-life or the shelf-life item is
            // non-zero; entries with both at zero are left out.
            String stockFactorShow = stockList.stream()
                    .filter(f -> f.getNoShelfLifeItem() != 0 || f.getShelfLifeItem() != 0)
                    .map(StockFactor::getFreqCount).collect(Collectors.joining(","));
            this.getModel().setValue(STOCKFACTORSHOW, stockFactorShow);
        }
    }

    /**
     * 展示服务要素的频次
     */
    private void showServiceFactor() {
        String serviceFactor = (String)this.getModel().getValue(SERVICEFACTOR);
        if (StringUtils.isNotEmpty(serviceFactor)) {
            List<ServiceFactor> serviceList = JSON.parseArray(serviceFactor, ServiceFactor.class);
            // A frequency is listed when either the service factor or the service level differs
            // from zero.
            String serviceFactorShow = serviceList.stream().filter(f -> BigDecimal.ZERO.compareTo(f.getServiceFactor()) != 0
                    || BigDecimal.ZERO.compareTo(f.getServiceLevel()) != 0).map(ServiceFactor::getFreqCount)
                    .collect(Collectors.joining(","));
            this.getModel().setValue(SERVICEFACTORSHOW, serviceFactorShow);
        }
    }

    /**
     * 展示AC库存要素的概率
     */
    private void showAcStockFactor() {
        String acStockFactor = (String)this.getModel().getValue(ACSTOCKFACTOR);
        if (StringUtils.isNotEmpty(acStockFactor)) {
            List<AcStockFactor> acStockList = JSON.parseArray(acStockFactor, AcStockFactor.class);
            // A probability is listed when either the shelf-life or the no-shelf-life item is
            // non-zero; results are joined with commas in list order.
            String acStockFactorShow = acStockList.stream()
                    .filter(f -> BigDecimal.ZERO.compareTo(f.getShelfLifeItem()) != 0 || BigDecimal.ZERO.compareTo(f.getNoShelfLifeItem()) != 0)
                    .map(AcStockFactor::getProbability).collect(Collectors.joining(","));
            this.getModel().setValue(ACSTOCKFACTORSHOW, acStockFactorShow);
        }
    }
}
