/*
 * Runs a form for a relation record that links a target version in the header to source versions
 * in the entry rows, and narrows the version pickers for both. After data binding, mdsInit reads
 * the showMode custom parameter, hides or requires the vrntype field, and stores the mode in the
 * page cache, where beforeF7Select later reads it. Each picker keeps versions with enable "1" and
 * status "C" and drops numbers already chosen as sources. When a group in mds_vrdsgroup has a
 * number matching the version type, the picker is also limited to that group. Changing a row's
 * vrntype clears that row's source version, and the enable and disable toolbar buttons follow the
 * enable field.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FcCorlFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    private static final String KEY_TGTVRNNUM = "tgtvrnnum";

    private static final String KEY_SRCVRNNUM = "srcvrnnum";

    /**
     * Used both as the custom-parameter key supplied by the list and as the page-cache key written
     * in mdsInit and read in beforeF7Select.
     */
    private static final String KEY_SHOWMODE = "showMode";

    private static final String KEY_ENABLE = "enable";

    private static final String KEY_STATUS = "status";

    private static final String KEY_NUMBER = "number";

    /**
     * showMode value that selects forecast behaviour; the other mode is compared as the literal
     * "MDS".
     */
    private static final String KEY_FORECAST = "Forecast";


    private static final String KEY_VRNTYPE = "vrntype";

    /**
     * 单据体标识
     */
    private static final String KEY_ENTITY = "entryentity";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // mdsInit has to run here because it is what puts showMode into the page cache that the
        // pickers read later.
        mdsInit();

        initButton();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Re-evaluated after every operation so the buttons match the enable value as it stands
        // once the operation has finished.
        initButton();
        super.afterDoOperation(args);
    }

    /**
     * 注册监听器 - 目标版本、来源版本的F7选择前事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit tgtvrnnum = this.getView().getControl(KEY_TGTVRNNUM);
        tgtvrnnum.addBeforeF7SelectListener(this);
        BasedataEdit srcvrnnum = this.getView().getControl(KEY_SRCVRNNUM);
        srcvrnnum.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Null when the form was opened without showMode: the target picker then still filters by
        // group "1", while the source picker gets no group restriction.
        String showMode = this.getPageCache().get(KEY_SHOWMODE);
        // The cast assumes the F7 opens as a list, since the filters are added to its list filter
        // parameter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (KEY_TGTVRNNUM.equals(fieldKey)) {
            filterTgtVrn(showMode, showParameter);
        }
        if (KEY_SRCVRNNUM.equals(fieldKey)) {
            // The original value and row are passed so the version already on this row is not
            // excluded from its own picker.
            filterSrcVrn(showMode, showParameter, e.getOriginalValue(), e.getRow());
        }

    }


    /*
    属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propname = e.getProperty().getName();

        //版本类别发生变化
        if (KEY_VRNTYPE.equals(propname)) {
            // Only the first entry of the change set is used, so only that row is cleared.
            int row = e.getChangeSet()[0].getRowIndex();
            DynamicObject srcvrnnum = (DynamicObject) getModel().getValue(KEY_SRCVRNNUM, row);

            //如果明细行存在来源版本，则该版本清空
            if (srcvrnnum != null) {
                // The source picker filters by the row's type, so a version chosen under the old
                // type may no longer belong to the allowed group.
                getModel().setValue(KEY_SRCVRNNUM, null, row);
            }
        }
    }

    /*
    根据启用状态设置按钮可用性
     */
    private void initButton() {
        String enable = (String) getModel().getValue(KEY_ENABLE);

        Boolean yes = Boolean.TRUE;
        Boolean no = Boolean.FALSE;

        // When enable is null, neither button is changed; any value other than "0", such as "1",
        // disables bar_enable and enables bar_disable.
        if (enable != null) {
            if ("0".equals(enable)) {
                //启用按钮可用，禁用按钮不可用
                this.getView().setEnable(yes, new String[]{"bar_enable"});
                this.getView().setEnable(no, new String[]{"bar_disable"});
            } else {
                //启用按钮不可用，禁用按钮可用
                this.getView().setEnable(no, new String[]{"bar_enable"});
                this.getView().setEnable(yes, new String[]{"bar_disable"});
            }
        }
    }

    /*
    设置来源版本过滤条件
     */
    private void filterSrcVrn(String showMode, ListShowParameter showParameter, Object original, int rowindex) {
        QFilter qfilter = new QFilter(KEY_ENABLE, "=", "1").and(KEY_STATUS, "=", "C");

        //目标版本作为一个单独的字段，存在单据头中
        Object tgtnum = this.getModel().getValue(KEY_TGTVRNNUM);
        if (tgtnum != null) {
            // The header's target version is removed from the source choices, e.g. with target V01
            // picked, V01 cannot also be picked as a source.
            qfilter.and(KEY_NUMBER, "<>", ((DynamicObject) tgtnum).get(KEY_NUMBER));
        }

        //已经选上的来源版本不显示
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_ENTITY);
        List<Object> srcnums = new ArrayList<Object>();
        for (DynamicObject entry : entries) {
            DynamicObject fcvrn = entry.getDynamicObject(KEY_SRCVRNNUM);
            // Each number is collected once, and the row's original value is skipped, so reopening
            // the picker on a filled row still lists its current version.
            if (fcvrn != null && !srcnums.contains(fcvrn.get(KEY_NUMBER)) && !fcvrn.equals(original)) {
                srcnums.add(fcvrn.get(KEY_NUMBER));
            }
        }
        if (!srcnums.isEmpty()) {
            qfilter.and(KEY_NUMBER, "not in", srcnums);
        }

        //根据版本类别筛选
        String vrnType = pickVrnType(showMode, rowindex);
        if (!StringUtils.isBlank(vrnType)) {
            //获取版本类别对应的版本分组
            QFilter[] qfilters = new QFilter[]{new QFilter(KEY_NUMBER, "=", vrnType), new QFilter(KEY_ENABLE, "=", "1"),
                    new QFilter(KEY_STATUS, "=", "C")
            };
            DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);

            //如果存在，则增加条件
            if (!groups.isEmpty()) {
                // Only the first matching group is used; if none matches, every enabled version
                // with status C that passes the filters above stays visible.
                qfilter.and("group", "=", groups.get(0).get("id"));
            }
        }

        showParameter.getListFilterParameter().getQFilters().add(qfilter);

    }

    /**
     * Forecast yields "0", MDS yields the row's own vrntype, and any other or null mode yields
     * null. A blank MDS type shows an error notification but is still returned, so the picker
     * still opens without a group filter.
     */
    private String pickVrnType(String showMode, int rowindex) {
        if (KEY_FORECAST.equals(showMode)) {
            return "0";
        } else if ("MDS".equals(showMode)) {
            //当前选中行的版本类别
            String vrnType = this.getModel().getEntryRowEntity(KEY_ENTITY, rowindex)
                    .getString(KEY_VRNTYPE);

            if (StringUtils.isBlank(vrnType)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString
                                ("请选择一个版本类别。", "FcCorlFormPlugin_0", "mmc-mds-formplugin", new Object[]{}));
            }
            return vrnType;
        } else {
            return null;
        }
    }

    /*
    设置目标版本过滤条件
     */
    private void filterTgtVrn(String showMode, ListShowParameter showParameter) {
        QFilter qfilter = new QFilter(KEY_ENABLE, "=", "1").and(KEY_STATUS, "=", "C");

        //已经选上的来源版本不显示
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_ENTITY);
        List<Object> srcnums = new ArrayList<Object>();
        for (DynamicObject entry : entries) {
            DynamicObject fcvrn = entry.getDynamicObject(KEY_SRCVRNNUM);
            if (fcvrn != null && !srcnums.contains(fcvrn.get(KEY_NUMBER))) {
                srcnums.add(fcvrn.get(KEY_NUMBER));
            }
        }
        if (!srcnums.isEmpty()) {
            qfilter.and(KEY_NUMBER, "not in", srcnums);
        }

        //根据版本类别筛选
        String vrnType = "1";
        if (KEY_FORECAST.equals(showMode)) {
            vrnType = "0";
        }
        if (!StringUtils.isBlank(vrnType)) {
            //获取版本类别对应的版本分组
            QFilter[] qfilters = new QFilter[]{new QFilter(KEY_NUMBER, "=", vrnType), new QFilter(KEY_ENABLE, "=", "1"),
                    new QFilter(KEY_STATUS, "=", "C")
            };
            DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);

            //如果存在，则增加条件
            if (!groups.isEmpty()) {
                qfilter.and("group", "=", groups.get(0).get("id"));
            }
        }

        showParameter.getListFilterParameter().getQFilters().add(qfilter);

    }

    private void mdsInit() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Setup runs only when the opener supplied showMode; otherwise the page cache stays empty
        // and the pickers fall back to their null-mode filters.
        if (showParam != null && showParam.getCustomParam(KEY_SHOWMODE) != null) {
            String showMode = showParam.getCustomParam(KEY_SHOWMODE);

            // An empty mode gets an error notification, but it is still stored and written to
            // corltype.
            if (StringUtils.isBlank(showMode)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前表单会话超时，请重新打开列表后再进入单据。", "FcCorlFormPlugin_1",
                                "mmc-mds-formplugin", new Object[]{}));
            }

            if (KEY_FORECAST.equals(showMode)) {
                initForecastShow();
            }
            if ("MDS".equals(showMode)) {
                ComboEdit vrntype = this.getView().getControl(KEY_VRNTYPE);
                // In MDS mode the type is mandatory because pickVrnType reads it for the
                // source-version filter.
                vrntype.setMustInput(true);
            }

            this.getPageCache().put(KEY_SHOWMODE, showMode);

            this.getModel().setValue("corltype", showMode);

        }


    }

    private void initForecastShow() {
        Boolean no = Boolean.FALSE;

        // The type is hidden in forecast mode because both pickers fix it at "0" there.
        this.getView().setVisible(no, new String[]{KEY_VRNTYPE});
    }
}
