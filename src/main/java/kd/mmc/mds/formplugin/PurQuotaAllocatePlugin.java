/*
 * Guards a purchase quota allocation bill whose entry rows split a material's quota across
 * allocate organizations by percentage. Save and submit reject a bill that names the same allocate
 * organization in two rows. Submit also requires the quotamod values to total exactly 100. It also
 * rejects the bill when an enabled quota record in status B or C, for the same creating
 * organization and material, covers an overlapping date range. Field edits keep row organizations
 * distinct and the material name in step with the material, and the enable flag decides which of
 * the enable and disable toolbar buttons is active.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurQuotaAllocatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String CO_CREATEORG = "org";
    private static final String CO_USEORG = "useorg";
    private static final String CO_ALLOCATEORG = "allocateorg";
    private static final String ENT_STRUCT_ORG = "bos_org_structure";
    /**
     * Entry holding one row per allocate organization, each with its quotamod percentage.
     */
    private static final String BILL_ENTRY = "entryentity";

    private static final String ACTION_SUBMIT = "submit";
    private static final String ACTION_SAVE = "save";

    private static final String CO_QUOTAMOD = "quotamod";
    private static final String CO_QUOTATYPE = "quotatype";
    private static final String CO_MATERIAL_NAME = "materialname";
    private static final String CO_MATERIAL = "material";

    /**
     * Only records whose status is B or C are treated as existing quotas by uniqueOrgMaterial.
     */
    private static final String CO_BILLSTATUS = "status";
    private static final String CO_ENABLE = "enable";
    /**
     * A single formatter shared by the instance; SimpleDateFormat is not thread-safe, so its use
     * in beforeDoOperation sits in a synchronized block.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Toolbar item keys; exactly one of the two is enabled at a time, chosen from the enable
     * field.
     */
    private static final String BAR_ENABLE = "bar_enable";
    private static final String BAR_DISABLE = "bar_disable";

    /**
     * Operation keys whose successful completion flips the toolbar state in afterDoOperation.
     */
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_DISABLE = "disable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the allocateorg control is a base data field; registering this plugin
        // routes its F7 events to beforeF7Select.
        BasedataEdit bd = (BasedataEdit) this.getView().getControl(CO_ALLOCATEORG);
        bd.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        // The duplicate check runs for both save and submit. The map is used only as a set of
        // organization keys already seen, and rows with an empty organization are skipped.
        if (ACTION_SUBMIT.equals(operate.getOperateKey()) || ACTION_SAVE.equals(operate.getOperateKey())) {

            DynamicObjectCollection entryEntity = this.getModel()
                    .getEntryEntity(BILL_ENTRY);

            Map<Object, Object> orgMap = new HashMap<>();
            for (DynamicObject o : entryEntity) {
                DynamicObject org = o.getDynamicObject(CO_ALLOCATEORG);
                if (org != null) {
                    // The first repeated organization stops the scan, names that organization in
                    // the notification and cancels the operation before super is called.
                    if (orgMap.containsKey(org.getPkValue())) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("分录中供应组织\"%s\"设置重复。\n", "PurQuotaAllocatePlugin_0", "mmc-mds-formplugin"), org.getString("name")));
                        e.setCancel(true);
                        return;
                    }
                    orgMap.put(org.getPkValue(), org.getPkValue());
                }
            }
        }
        // Submit-only checks run in order: the percentage total first, then the date overlap;
        // either failure cancels and returns early.
        if (ACTION_SUBMIT.equals(operate.getOperateKey())) {
            if (!this.allEntiesCorrect()) {
                this.getView().showErrorNotification(ResManager.loadKDString("该物料定额的分配比例之和不为100，请检查。", "PurQuotaAllocatePlugin_1", "mmc-mds-formplugin"));
                e.setCancel(true);
                return;
            }
            // 同一物料在生效日期和失效日期之间只能定义一次配额
            DynamicObject org = (DynamicObject) this.getModel().getValue(CO_CREATEORG);
            DynamicObject material = (DynamicObject) this.getModel().getValue(CO_MATERIAL);
            // Either date may be null; uniqueOrgMaterial treats a null bound as open-ended.
            Date effectDate = this.getModel().getDataEntity().getDate("effectDate");
            Date loseDate = this.getModel().getDataEntity().getDate("loseDate");
            if (!this.uniqueOrgMaterial(org, material,effectDate,loseDate)) {
                // The lock serializes use of the shared formatter; a null date is shown as empty
                // text.
                synchronized (sdf) {
                    String effectDateText = effectDate == null ? "" : sdf.format(effectDate);
                    String loseDateText = loseDate == null ? "" : sdf.format(loseDate);
                    this.getView()
                            .showErrorNotification(String.format(ResManager.loadKDString("物料\"%1$s\"在生效日期%2$s和失效日期%3$s之间，已经定义了配额。\n", "PurQuotaAllocatePlugin_3", "mmc-mds-formplugin"),
                                    material.getString("name"), effectDateText,loseDateText));
                }
                e.setCancel(true);
                return;
            }
        }
        super.beforeDoOperation(e);
    }

    /**
     * Returns true when no enabled record in status B or C for the same org and material overlaps
     * the given range. A null org or material is queried with key 0.
     */
    private boolean uniqueOrgMaterial(DynamicObject org, DynamicObject material, Date effectDate, Date loseDate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(CO_CREATEORG, "=", org == null ? 0 : org.getPkValue()));
        filters.add(new QFilter(CO_MATERIAL, "=", material == null ? 0 : material.getPkValue()));
        // The two status conditions are combined with OR into one filter, and that filter is ANDed
        // with the others.
        filters.add(new QFilter(CO_BILLSTATUS, "=", "C").or(new QFilter(CO_BILLSTATUS, "=", "B")));
        filters.add(new QFilter(CO_ENABLE, "=", "1"));
        DynamicObjectCollection query = QueryServiceHelper.query("mds_quotadata", "effectDate,loseDate", filters.toArray(new QFilter[]{}));
        if (query == null || query.isEmpty()) {
            return true;
        }
        for (DynamicObject obj : query) {
            Date quotaEffectDate = obj.getDate("effectDate");
            Date quotaLoseDate = obj.getDate("loseDate");
            // 本次日期区间与已有配额的日期区间有重叠（日期为空时不限）
            if((effectDate == null || quotaLoseDate == null || effectDate.compareTo(quotaLoseDate)<=0)
                    && (loseDate == null || quotaEffectDate == null || loseDate.compareTo(quotaEffectDate)>=0)){
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the quotamod values sum to exactly 100. An empty entry sums to 0 and fails.
     */
    private boolean allEntiesCorrect() {
        BigDecimal sum = new BigDecimal("0.00");
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity(BILL_ENTRY);
        for (DynamicObject o : entryEntity) {
            BigDecimal mod = o.getBigDecimal(CO_QUOTAMOD);
            sum = sum.add(mod);
        }
        BigDecimal zero = new BigDecimal("0.00");
        BigDecimal hundred = new BigDecimal("100.00");
        // Any total above 100, such as 100.01, fails here before truncation could hide it.
        if (sum.subtract(hundred).compareTo(zero) > 0)
            return false;
        // toBigInteger drops the fraction, so 99.99 becomes 99 and fails. Combined with the check
        // above, only a total of exactly 100 passes.
        BigInteger sum1 = sum.toBigInteger();
        return sum1.intValue() == 100 ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public void afterBindData(EventObject e) {

        // Enable value "0" activates the enable button and disables the disable button; any other
        // non-null value does the reverse, and null leaves the toolbar untouched.
        String enable = (String) this.getModel().getValue(CO_ENABLE);
        if (enable != null) {
            // 启用
            if ("0".equals(enable)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{BAR_ENABLE});
                this.getView().setEnable(Boolean.FALSE, new String[]{BAR_DISABLE});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{BAR_ENABLE});
                this.getView().setEnable(Boolean.TRUE, new String[]{BAR_DISABLE});
            }
        }
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only successful operations change the toolbar. A successful disable sets state "0", so
        // enable becomes pressable again, and a successful enable sets "1".
        if (StringUtils.equals(KEY_DISABLE, operateKey) && args.getOperationResult().isSuccess()) {
            setViewStyle("0");
        }
        if (StringUtils.equals(KEY_ENABLE, operateKey) && args.getOperationResult().isSuccess()) {
            setViewStyle("1");
        }
        super.afterDoOperation(args);
    }

    /**
     * Applies the same button rule as afterBindData for a given enable value.
     */
    private void setViewStyle(String type) {
        // 启用
        if ("0".equals(type)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{BAR_ENABLE});
            this.getView().setEnable(Boolean.FALSE, new String[]{BAR_DISABLE});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{BAR_ENABLE});
            this.getView().setEnable(Boolean.TRUE, new String[]{BAR_DISABLE});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel dm = this.getModel();
        // The new organization is already in the rows, so the changed row counts itself; valid
        // fails only when another row holds the same organization, and the changed row is then
        // cleared.
        if (CO_ALLOCATEORG.equals(name)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) dm
                    .getValue(BILL_ENTRY);
            DynamicObject org = (DynamicObject) e.getChangeSet()[0]
                    .getNewValue();

            int row = e.getChangeSet()[0].getRowIndex();
            if (org != null && !this.valid(doc, org)) {
                // Clearing the cell raises this handler again with a null value, which the org !=
                // null test lets through without another check.
                dm.setValue(CO_ALLOCATEORG, null, row);
            }

        }

        else if (CO_MATERIAL.equals(name)) {
            ChangeData cd = e.getChangeSet()[0];
            Object newValue = cd.getNewValue();
            // A value whose string form is "0" is treated like an empty material, and the name is
            // cleared.
            if (newValue != null && !"0".equals(newValue.toString())) {
                DynamicObject material = (DynamicObject) newValue;
                this.getModel().setValue(CO_MATERIAL_NAME, material.get("name"));
            } else {
                this.getModel().setValue(CO_MATERIAL_NAME, null);
            }

        } else if (CO_QUOTATYPE.equals(name)) {
            this.getModel().setValue(CO_MATERIAL_NAME, null);
        }
    }

    /**
     * Counts rows whose allocateorg key equals the given organization's key. More than one match
     * means a duplicate, and the method returns false.
     */
    private boolean valid(DynamicObjectCollection doc, DynamicObject org) {
        int count = 0;
        for (DynamicObject row : doc) {
            DynamicObject rowOrg = row.getDynamicObject(CO_ALLOCATEORG);
            if (rowOrg == null || !Objects.equals(rowOrg.getPkValue(), org.getPkValue())) {
                continue;
            }
            count++;
        }

        return count > 1 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Registered on allocateorg, but it leaves the F7 list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    public void beforeImportData(BeforeImportDataEventArgs e) {

    }
}
