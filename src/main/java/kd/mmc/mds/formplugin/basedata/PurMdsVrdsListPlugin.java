/*
 * Handles the data-entry operation on the mds_vrds bill list. It requires one selected row whose
 * stored bill is enabled and not in status A, then takes a mutex on that bill. It then opens the
 * matching plan-data form in a new main tab: the entry that already references the bill if there
 * is one, otherwise a new entry linked to it. The list is sorted newest first.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * @Desc 需求单列表插件
 */
public class PurMdsVrdsListPlugin extends AbstractListPlugin {

    public static final String BILLLIST = "billlistap";

    /**
     * Key of the data-entry operation, also used as the operation name when taking and releasing
     * the bill's mutex.
     */
    private static final String BTNDATAENTRY = "dataentry";

    private final static String THISBILL = "mds_vrds";

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The check passes when the constant ends with the operation key, as "dataentry" does;
        // operations that fail it get none of the handling below.
        if (BTNDATAENTRY.endsWith(operateKey)) {
            IFormView fv = this.getView();
            if (fv == null) {
                return;
            }
            BillList list = this.getControl(BILLLIST);
            ListSelectedRowCollection rows = list.getSelectedRows();
            // Entry works on one bill at a time, so a multi-row selection is rejected before
            // anything loads; an empty selection stops at the next check.
            if (rows.size() > 1) {
                fv.showTipNotification(ResManager.loadKDString("不能同时进行多条数据录入。",
                        "PurMdsVrdsListPlugin_2", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow selectedRow = rows.isEmpty() ? null : rows.get(0);
            if (selectedRow == null) {
                fv.showTipNotification(ResManager.loadKDString("获取选中的行失败。", "PurMdsVrdsListPlugin_3", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            Object pk = selectedRow.getPrimaryKeyValue();
            // Reloads the stored bill by primary key so enable, status and group are read from
            // saved data; a null result stops with a tip.
            DynamicObject vrds = BusinessDataServiceHelper.loadSingle(pk, THISBILL);
            if (vrds == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择数据。", "PurMdsVrdsListPlugin_1", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            String number = vrds.getString("number");
            String enable = vrds.getString("enable");
            String status = vrds.getString("status");
            if (StringUtils.isEmpty(number)) {
                // A bill without a number is named by its one-based row in the messages, e.g. row
                // key 0 shows as row 1.
                number = String.format(ResManager.loadKDString("第%s行", "PurMdsVrdsListPlugin_9", "mmc-mds-formplugin", new Object[0]), selectedRow.getRowKey() + 1);
            }
            // A disabled bill (enable "0") and a staged bill (status "A") both block entry, each
            // with a message naming the bill.
            if ("0".equals(enable)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据已经禁用，不能进行数据录入。", "PurMdsVrdsListPlugin_10", "mmc-mds-formplugin", new Object[0]), number));
                return;
            }
            if ("A".equals(status)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：暂存数据不能进行数据录入。", "PurMdsVrdsListPlugin_11", "mmc-mds-formplugin", new Object[0]), number));
                return;
            }
            //加锁
            StringBuilder lockMsg = new StringBuilder();
            // When the mutex is already held, require returns false and lockMsg carries the text
            // shown to the user.
            boolean createLock = MutexHelper.require(THISBILL, pk.toString(), BTNDATAENTRY, true, lockMsg);
            if (!createLock) {
                this.getView().showTipNotification(lockMsg.toString());
                return;
            }

            // The finally block hands the same entity, operation and pk to releaseLock, so it runs
            // even if loading or opening the form throws.
            try {
                //判断来源单据
                DynamicObject group = vrds.getDynamicObject("group");
                String groupNumber = group.getString("number");
                String name = "forecast";
                // Group number picks the plan type: "1" gives mds, "2" gives dps, anything else
                // forecast.
                if ("1".equals(groupNumber)) {
                    name = "mds";
                } else if ("2".equals(groupNumber)) {
                    name = "dps";
                }

                //判断单据是否已经录入
                QFilter[] filters = new QFilter[1];
                filters[0] = new QFilter("fcvrnnum", "=", vrds.getPkValue());
                // The target is mds_<name>plandata, e.g. mds_dpsplandata, except mds, which uses
                // mds_mdsplandatamulti and also filters on creator, so each user finds only an
                // entry they created.
                String formId = "mds_" + name.toLowerCase() + "plandata";
                if ("mds".equalsIgnoreCase(name)) {
                    Long userid = RequestContext.get().getCurrUserId();
                    formId = "mds_mdsplandatamulti";
                    filters[0].and("creator", "=", userid);
                }
                DynamicObject[] planDatas = BusinessDataServiceHelper.load(formId, "id", filters);
                //如果单据已录入数据，打开此数据，否则打开新数据
                if (planDatas != null && planDatas.length > 0) {
                    Object id = planDatas[0].get("id");//已有数据单据id
                    this.openForm(id, null, true, name);
                } else {
                    this.openForm(null, vrds.getPkValue(), false, name);
                }
            } finally {
                CalcuColumns.releaseLock(THISBILL, BTNDATAENTRY, pk.toString());//解锁
            }
        }
    }

    /**
     * Builds the same form id as the lookup above. With an id the saved entry opens; otherwise the
     * bill pk goes in as custom parameter fcvrnnum for the new entry. The form opens editable in a
     * new main tab, and only the mds form gets its own caption.
     */
    private void openForm(Object id, Object vrn, boolean vrntip, String showMode) {
        //打开目标单据
        BillShowParameter showParameter = new BillShowParameter();
        String formId = "mds_" + showMode.toLowerCase() + "plandata";
        if ("mds".equalsIgnoreCase(showMode)) {
            formId = "mds_mdsplandatamulti";
        }
        showParameter.setFormId(formId);
        if (id != null) {
            showParameter.setPkId(id);//设置已录入数据id
        } else {
            showParameter.setCustomParam("fcvrnnum", vrn);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        if ("mds".equalsIgnoreCase(showMode)) {
            showParameter.setCaption(ResManager.loadKDString("需求计划处理", "PurMdsVrdsListPlugin_8", "mmc-mds-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Newest bills first by creation time.
        e.setOrderBy("createtime desc");
    }

}
