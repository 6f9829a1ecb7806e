/*
 * Bill plugin for the forecast calculation plan form that keeps the source field and the
 * reference-version field consistent. The stype value "0" selects standard forecasts (mds_vrds)
 * and "1" selects forecast relation records (mds_corl). Changing stype relabels the forecast
 * field, sets sourcetype, toggles the bill-status checkbox and clears the chosen source. The
 * lookup lists for both fields are narrowed by filters that depend on stype and on the other
 * field's value. After a reference version is picked, a source with the same primary key is
 * removed. afterBindData restores the relation-record caption and checkbox state when a bill is
 * loaded.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预测运算方案
 *
 */
public class ForecastCalPlanEditPlugin
    extends AbstractBillPlugIn
    implements BeforeF7SelectListener, AfterF7SelectListener {

  // 项目名称
  private static final String PROJNAME = "mmc-mds-formplugin";
  // 预测来源类型
  private static final String STYPE = "stype";
  // 标准预测
  private static final String STYPE_ZDYC = "0";
  // 预测关系生成
  private static final String STYPE_YCGX = "1";
  // 计算方案预测来源单据（标准预测单）
  private static final String SOURCETYPE = "sourcetype";
  // 参照预测方案
  private static final String PREDVERSION = "predversion";
  // 来源单据
  private static final String FORECAST = "forecast";
  // 标准预测表实体标识
  private static final String MDS_VRDS = "mds_vrds";
  // 预测关系记录表实体标识
  private static final String MDS_CORL = "mds_corl";
  /**
   * Field and parameter names used in lookup filters; KEY_SHOWMODE is the custom parameter name
   * passed to the relation-record lookup list.
   */
  private static final String ID = "id";
  private static final String STATUS = "status";
  private static final String ENABLE = "enable";
  private static final String VERTYPE = "vertype";
  private static final String KEY_SHOWMODE = "showMode";
  // 更新方式
  private static final String CO_CORLTYPE = "corltype";
  // 目标版本
  private static final String CO_TGTVRNNUM = "tgtvrnnum";

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propertyName = e.getProperty().getName();
    if (STYPE.equals(propertyName)) {
      stypeChanged(e);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String name = e.getProperty().getName();
    ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
    List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
    List<QFilter> qFilterList = new ArrayList<>(16);
    String stype = (String) this.getModel().getValue(STYPE);
    if (FORECAST.equals(name)) {
      qFilterList.add(new QFilter(STATUS, "=", "C"));
      qFilterList.add(new QFilter(ENABLE, "=", "1"));
      DynamicObject predversion = (DynamicObject) this.getModel().getValue(PREDVERSION);
      // Standard forecasts are limited to vertype 0 and exclude the chosen reference version, so
      // the same version cannot serve as both source and reference.
      if (STYPE_ZDYC.equals(stype)) {
        qFilterList.add(new QFilter(VERTYPE, "=", "0"));
        if (predversion != null) {
          qFilterList.add(new QFilter(ID, "!=", predversion.getPkValue()));
        }
      } else if (STYPE_YCGX.equals(stype)) {
        // Relation records are limited to corltype Forecast and, when a reference version is set,
        // to records whose target version is that version. The showMode parameter carries Forecast
        // to the list.
        qFilterList.add(new QFilter(CO_CORLTYPE, "=", "Forecast"));
        // 参照预测方案
        if (predversion != null) {
          qFilterList.add(new QFilter(CO_TGTVRNNUM, "=", predversion.getPkValue()));
        }
        param.setCustomParam(KEY_SHOWMODE, "Forecast");
      }
    } else if (PREDVERSION.equals(name)) {
      // 参照预测方案过滤预测关系记录的目标版本号
      DynamicObject forecast = (DynamicObject) this.getModel().getValue(FORECAST);
      // Applies only when stype is "1" and a relation record is already chosen; if no mds_corl
      // record is found for its primary key, no filter is added.
      if (forecast != null && STYPE_YCGX.equals(stype)) {
        DynamicObject corl =
            BusinessDataServiceHelper.loadSingleFromCache(forecast.getPkValue(), MDS_CORL);
        if (corl != null) {
          qFilterList.add(new QFilter(ID, "=", corl.get("tgtvrnnum.id")));
        }
      }
    }
    // When the list has no QFilters collection, the built filters are dropped.
    if (qFilters != null && !qFilterList.isEmpty()) {
      qFilters.addAll(qFilterList);
    }
  }

  @Override
  public void afterF7Select(AfterF7SelectEvent e) {
    Object source = e.getSource();
    if (source instanceof BasedataEdit) {
      BasedataEdit basedataEdit = (BasedataEdit) source;
      String key = basedataEdit.getFieldKey();
      if (PREDVERSION.equals(key)) {
        DynamicObject predversion =
            this.getModel().getDataEntity().getDynamicObject(PREDVERSION);
        DynamicObject forecast =
            this.getModel().getDataEntity().getDynamicObject(FORECAST);
        if (predversion != null && forecast != null
            && Objects.equals(forecast.getPkValue(), predversion.getPkValue())) {
          this.getModel().setValue(FORECAST, null);
        }
      }
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit predversion = (BasedataEdit) this.getView().getControl(PREDVERSION);
    if (predversion != null) {
      predversion.addBeforeF7SelectListener(this);
      predversion.addAfterF7SelectListener(this);
    }
    BasedataEdit forecast = (BasedataEdit) this.getView().getControl(FORECAST);
    if (forecast != null) {
      forecast.addBeforeF7SelectListener(this);
    }
  }

  /**
   * Uses the new value from the first change set. Values other than "0" and "1" leave the caption,
   * sourcetype and checkbox untouched but still clear the forecast field.
   */
  public void stypeChanged(PropertyChangedArgs e) {
    BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(FORECAST);
    String value = (String) e.getChangeSet()[0].getNewValue();
    if (STYPE_ZDYC.equals(value)) {
      basedataEdit.setCaption(
          new LocaleString(ResManager.loadKDString("预测", "ForecastCalPlanEditPlugin_0", PROJNAME, new Object[0])));
      this.getModel().setValue(SOURCETYPE, MDS_VRDS);
      this.getView().setVisible(Boolean.TRUE, "billstatuscheckbox");
    } else if (STYPE_YCGX.equals(value)) {
      basedataEdit
          .setCaption(new LocaleString(ResManager.loadKDString("预测关系记录", "ForecastCalPlanEditPlugin_1", PROJNAME, new Object[0])));
      this.getModel().setValue(SOURCETYPE, MDS_CORL);
      this.getView().setVisible(Boolean.FALSE, "billstatuscheckbox");
    }
    this.getModel().setValue(FORECAST, null); // 切换来源类型时，来源字段值使用原来的值则清掉
    this.getView().updateView(FORECAST);
    // 清除变更标记
    int ordinal = this.getModel().getProperty(SOURCETYPE).getOrdinal();
    this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
  }

  @Override
  public void afterBindData(EventObject e) {
    String type = this.getView().getModel().getDataEntity().getString("stype");
    if (STYPE_YCGX.equals(type)) {
      BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(FORECAST);
      if (basedataEdit != null) {
        basedataEdit.setCaption(
            new LocaleString(ResManager.loadKDString("预测关系记录", "ForecastCalPlanEditPlugin_1", PROJNAME, new Object[0])));
      }
      this.getView().setVisible(Boolean.FALSE, "billstatuscheckbox");
    }
  }

}
