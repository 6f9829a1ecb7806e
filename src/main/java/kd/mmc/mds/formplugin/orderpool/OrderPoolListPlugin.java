/*
 * Runs the order pool list page (entity mds_orderpooldata). It reacts to toolbar operations before
 * and after the platform runs them, opens dialogs, and writes flag changes to the records that an
 * operation reported as successful. beforeDoOperation opens the fetch-settings dialog, starts an
 * immediate fetch, refreshes the list, or opens a picker of source orders. afterDoOperation loads
 * the successful ids, updates fields and saves, or builds an xlsx export or import template for
 * download. Dialogs report back through closedCallBack, keyed by action id, which saves and
 * dispatches the fetch schedule, imports picked source orders in a new transaction, or refreshes.
 * The page cache key "dataconf" carries the data source id from orderManual to that callback.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.orderpool.custom.ext.IOrderPoolAddFilter;
import kd.mmc.mds.common.orderpool.custom.ext.OrderPoolAddFilterImpl;
import kd.mmc.mds.common.orderpool.task.OrderPoolDataOp;
import kd.mmc.mds.common.orderpool.util.OrderPoolGetSettingUtils;
import kd.mmc.mds.common.orderpool.util.OrderPoolUtil;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * The platform calls the overridden hooks below as list events; the class keeps no instance
 * fields, so all state between events goes through the page cache or stored records.
 */
public class OrderPoolListPlugin extends AbstractListPlugin {

    /**
     * Used only for failures while closing the import-template streams and for errors from the
     * manual order import.
     */
    private static final Log log = LogFactory.getLog(OrderPoolListPlugin.class);

    /**
     * These operation keys are compared with the key of the running FormOperate. Several also
     * serve as CloseCallBack action ids, so a dialog's result comes back to closedCallBack under
     * the same key.
     */
    private static final String GETSETTINGS = "getsettings";

    private static final String GETORDERIMEDIATLY = "getorderimediatly";

    private static final String GETORDERMANUAL = "getordermanual";

    private static final String DATAEXPORT = "dataexport";

    private static final String REFRESH = "refresh";

    private static final String DATAINVALID = "datainvalid";

    private static final String RECOVERY = "recovery";

    private static final String SETPRODELIVERYDATE = "setprodeliverydate";

    private static final String APPROVEACCESS = "approveaccess";

    private static final String UNAPPROVEACCESS = "unapproveaccess";

    private static final String RESOURCECHECK = "resourcecheck";

    private static final String DATAIMPORTTPL = "dataimporttpl";

    private static final String EXCEPTIONDETAIL = "exceptiondetail";

    private static final String RETURNRECORD = "returnrecord";

    private static final String EXCEPTIONVIEW = "exceptionview";

    private static final String SETUNSCHEDULEDDATE = "setunscheduleddate";

    private static final String SETSPECIALPLAN = "setspecialplan";

    private static final String CANELSPECIALPLAN = "canelspecialplan";

    private static final String CONFDETAIL = "confdetail";

    /**
     * Action id of the fetch-settings dialog opened by showGetSetting; closedCallBack reads the
     * map it returns.
     */
    private static final String CLOSEDCALLBACK_GETSETTING = "closedcallback_getsetting";

    private static final String MDS_RETURNREASON = "mds_returnreason";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Some keys are fully handled here: GETSETTINGS, GETORDERIMEDIATLY, REFRESH and GETORDERMANUAL
     * open a form, start a fetch or reload the list. The other branches only read the current list
     * selection, and RESOURCECHECK additionally changes the operation's option before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (GETSETTINGS.equalsIgnoreCase(operateKey)) {
            showGetSetting();
        } else if (GETORDERIMEDIATLY.equalsIgnoreCase(operateKey)) {
            OrderPoolGetSettingUtils.runImediatly(this.getView());
        } else if (REFRESH.equalsIgnoreCase(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        } else if (GETORDERMANUAL.equalsIgnoreCase(operateKey)) {
            this.orderManual();
        } else if (DATAINVALID.equalsIgnoreCase(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (RECOVERY.equalsIgnoreCase(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (SETPRODELIVERYDATE.equalsIgnoreCase(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (APPROVEACCESS.equalsIgnoreCase(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (RESOURCECHECK.equalsIgnoreCase(operateKey)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            // Writes "20" into the option variable batchop_batchsize of the running operation. It
            // runs before the selection test, so the value is set even when no row is selected.
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(20));
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        }
    }

    /**
     * Opens the platform result form modally, with a title built from the counts and at most five
     * error messages. For example, count 12 with 7 errors gives a title of 12 bills with 5
     * succeeded and 7 failed, plus the first five messages and hasMore set to true.
     */
    public void showOperationResultMulti(int count, List<String> errorinfos, String operateName) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        pkNumbers.put(0, 0);
        parameters.setCustomParam("pkNumbers", pkNumbers);
        // Assumes errorinfos holds at most one entry per processed item; more errors than count
        // would give a negative success number.
        int successCount = count - errorinfos.size();
        // The four placeholders are the total, the operation name (blank becomes an empty string),
        // the successes and the failures.
        String title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张",
                "OrderPoolQueryPlugin_13", "mmc-mds-formplugin"), count, StringUtils.isBlank(operateName) ? "" : operateName, successCount, errorinfos.size());
        parameters.setCustomParam("title", title);
        List<String> list = new ArrayList<>();
        int len = errorinfos.size();
        // Copies at most the first five messages; the bound on len covers lists shorter than five.
        for (int i = 0; i < 5 && i < len; i++) {
            list.add(errorinfos.get(i));
        }
        // Tells the form that messages beyond the fifth were dropped from the list.
        parameters.setCustomParam("hasMore", errorinfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        this.getView().showForm(parameters);
    }

    /**
     * Most branches act only on getSuccessPkIds and return early when that list is empty, so
     * records rejected by the operation are never changed. The ids list holds every selected key
     * and is compared with the success count to decide whether to show a success notification.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        BillList billlist = this.getControl("billlistap");
        OperationResult operationResult = args.getOperationResult();
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // && binds tighter than ||, so this reads as (a row is selected) or export or template.
        // Export and template therefore also run with nothing selected.
        if (selectedRows != null && selectedRows.size() != 0 || DATAEXPORT.equals(operateKey) || DATAIMPORTTPL.equals(operateKey)) {
            List<Object> ids = new ArrayList<>(100);
            // With no selection, ids stays empty; writeSheet then adds no id filter and the export
            // covers every order pool record.
            if (selectedRows != null) {
                for (ListSelectedRow selectedRow : selectedRows) {
                    ids.add(selectedRow.getPrimaryKeyValue());
                }
            }
            // Loads only id and isspecialplan for the successful keys, sets the flag to true,
            // saves, shows a two-second notification and reloads the list.
            if (SETSPECIALPLAN.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata", "id,isspecialplan", new QFilter[]{new QFilter("id", "in", successPkIds)});
                for (DynamicObject data : datas) {
                    data.set("isspecialplan", true);
                }
                SaveServiceHelper.save(datas);
                this.getView().showSuccessNotification(ResManager.loadKDString("指定专项计划成功。",
                        "OrderPoolQueryPlugin_9", "mmc-mds-formplugin"), 2000);
                billlist.refresh();
            } else if (CONFDETAIL.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                showConfDetailForm(successPkIds);
            } else if (CANELSPECIALPLAN.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata", "id,isspecialplan", new QFilter[]{new QFilter("id", "in", successPkIds)});
                for (DynamicObject data : datas) {
                    data.set("isspecialplan", false);
                }
                SaveServiceHelper.save(datas);
                this.getView().showSuccessNotification(ResManager.loadKDString("取消专项计划成功。",
                        "OrderPoolQueryPlugin_15", "mmc-mds-formplugin"), 2000);
                billlist.refresh();
            } else if (DATAINVALID.equals(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                String jsonStr = SerializationUtils.toJsonString(successPkIds);
                FormShowParameter form = new FormShowParameter();
                form.setFormId("mds_invalidreason");
                form.getOpenStyle().setShowType(ShowType.Modal);
                form.setCustomParam("ids", jsonStr);
                form.setCloseCallBack(new CloseCallBack(this, DATAINVALID));
                this.getView().showForm(form);
            } else if (RECOVERY.equals(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata", "id,invalidstatus,invalidreason", new QFilter[]{new QFilter("id", "in", successPkIds)});
                for (DynamicObject data : datas) {
                    data.set("invalidstatus", "");
                    data.set("invalidreason", "");
                }
                SaveServiceHelper.save(datas);
                // The notification appears only when every selected row succeeded. For example,
                // with 3 selected and 2 successful, the 2 are still saved and the list refreshes,
                // but no success message is shown.
                if (ids.size() == successPkIds.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功。",
                            "OrderPoolQueryPlugin_16", "mmc-mds-formplugin"), 2000);
                }
                billlist.refresh();
            } else if (DATAEXPORT.equals(operateKey)) {
                List<ListField> listFields = billlist.getListFields();
                // Uses an explicit Iterator so columns can be removed during the loop without a
                // ConcurrentModificationException.
                for (Iterator<ListField> iterator = listFields.iterator(); iterator.hasNext(); ) {
                    ListField next = iterator.next();
                    IDataEntityProperty srcFieldProp = next.getSrcFieldProp();
                    if (next.getFieldName().contains("entryentity")) {
                        iterator.remove();
                        continue;
                    }
                    if (srcFieldProp instanceof BasedataProp && next.getFieldName().split("\\.").length < 2) {
                        iterator.remove();
                    }
                }
                try {
                    // The whole file is built in memory and handed to the temporary file cache
                    // with a timeout of 7200, and the returned URL is sent to the browser for
                    // download.
                    try (SXSSFWorkbook newExcel = this.createExcelTemp(listFields)) {
                        this.writeSheet(newExcel, listFields, ids);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        newExcel.write(outStream);
                        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        int timeout = 7200;
                        String tempUrl = cache.saveAsUrl(ResManager.loadKDString("订单池.xlsx",
                                "OrderPoolQueryPlugin_14", "mmc-mds-formplugin"), inStream, timeout);
                        this.getView().download(tempUrl);
                        outStream.close();
                        inStream.close();
                        newExcel.close();
                    }
                } catch (Exception ex) {
                    // Any failure, I/O or query, becomes a KDBizException whose error code carries
                    // the full stack trace text.
                    throw new KDBizException(ex, new ErrorCode("OrderPoolQueryPlugin", ExceptionUtils.getExceptionStackTraceMessage(ex)));
                }
            } else if (SETPRODELIVERYDATE.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                FormShowParameter form = new FormShowParameter();
                form.setFormId("mds_setspecialplan");
                form.getOpenStyle().setShowType(ShowType.Modal);
                String jsonStr = SerializationUtils.toJsonString(successPkIds);
                form.setCustomParam("ids", jsonStr);
                form.setCloseCallBack(new CloseCallBack(this, SETPRODELIVERYDATE));
                this.getView().showForm(form);
            } else if ("unaudit".equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata",
                        "id,resourcesexception,resourcesstatus,checkstatus", new QFilter[]{new QFilter("id", "in", successPkIds)});
                for (DynamicObject data : datas) {
                    data.set("resourcesstatus", "");
                    data.set("checkstatus", "");
                    data.set("resourcesexception", "");
                }
                if (successPkIds.size() > 0) {
                    // The delete runs before the cleared fields are saved; both use the same
                    // successful key list.
                    DeleteServiceHelper.delete("mds_orderpoolres", new QFilter[]{new QFilter("orderpoolid", "in", successPkIds)});
                }
                SaveServiceHelper.save(datas);
            } else if (APPROVEACCESS.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata", "id,approveaccessmans,approveaccess,approveaccesstime", new QFilter[]{new QFilter("id", "in", successPkIds)});
                Date now = new Date();
                for (DynamicObject data : datas) {
                    data.set("approveaccess", true);
                    data.set("approveaccessmans", RequestContext.get().getCurrUserId());
                    data.set("approveaccesstime", now);
                }
                SaveServiceHelper.save(datas);
                if (ids.size() == successPkIds.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("准入成功。",
                            "OrderPoolListPlugin_8", "mmc-mds-formplugin"), 2000);
                }
                billlist.refresh();
            } else if (UNAPPROVEACCESS.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata", "id,approveaccessmans,approveaccess,approveaccesstime", new QFilter[]{new QFilter("id", "in", successPkIds)});
                for (DynamicObject data : datas) {
                    data.set("approveaccess", false);
                    data.set("approveaccessmans", 0L);
                    data.set("approveaccesstime", null);
                }
                SaveServiceHelper.save(datas);
                if (ids.size() == successPkIds.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消准入成功。",
                            "OrderPoolListPlugin_7", "mmc-mds-formplugin"), 2000);
                }
                billlist.refresh();
            } else if (EXCEPTIONDETAIL.equalsIgnoreCase(operateKey)) {
                Object focusRowPkId = billlist.getFocusRowPkId();
                QFilter qFilter = new QFilter("orderpoolid", "in", focusRowPkId);
                ListShowParameter lsp = ShowFormHelper.createShowListForm("mds_orderpoolres", true, 3, false);
                lsp.setFormId("bos_list");
                lsp.setCloseCallBack(new CloseCallBack(this, EXCEPTIONVIEW));
                lsp.getListFilterParameter().getQFilters().add(qFilter);
                this.getView().showForm(lsp);
            } else if (RETURNRECORD.equalsIgnoreCase(operateKey)) {
                Object focusRowPkId = billlist.getFocusRowPkId();
                QFilter qFilter = new QFilter("orderpoolid", "in", focusRowPkId);
                ListShowParameter lsp = ShowFormHelper.createShowListForm("mds_returnrecord", true, 3, false);
                lsp.setFormId("bos_list");
                lsp.setCloseCallBack(new CloseCallBack(this, RETURNRECORD));
                lsp.getListFilterParameter().getQFilters().add(qFilter);
                this.getView().showForm(lsp);
            } else if (EXCEPTIONVIEW.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                QFilter qFilter = new QFilter("orderpoolid", "in", successPkIds);
                ListShowParameter lsp = ShowFormHelper.createShowListForm("mds_orderpoolres", true, 3, false);
                lsp.setFormId("bos_list");
                lsp.setCloseCallBack(new CloseCallBack(this, EXCEPTIONVIEW));
                lsp.getListFilterParameter().getQFilters().add(qFilter);
                this.getView().showForm(lsp);
            } else if (RESOURCECHECK.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("检查完成。",
                        "ProroductionPoolQueryPlugin_4", "mmc-mds-formplugin"), 2000);
                this.getView().invokeOperation(REFRESH);
                billlist.putSelectedRows(selectedRows);
                billlist.activeView(this.getView().getPageId());
            } else if (SETUNSCHEDULEDDATE.equalsIgnoreCase(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                FormShowParameter form = new FormShowParameter();
                form.setFormId("mds_setunscheduledprodate");
                form.getOpenStyle().setShowType(ShowType.Modal);
                String jsonStr = SerializationUtils.toJsonString(successPkIds);
                form.setCustomParam("ids", jsonStr);
                form.setCloseCallBack(new CloseCallBack(this, SETUNSCHEDULEDDATE));
                this.getView().showForm(form);
            } else if (DATAIMPORTTPL.equals(operateKey)) {
                List<ListField> listFields = dealListFields(billlist);
                ByteArrayOutputStream outStream = null;
                ByteArrayInputStream inStream = null;
                SXSSFWorkbook newExcel = null;
                try {
                    newExcel = createExcelTemp(listFields);
                    outStream = new ByteArrayOutputStream();
                    newExcel.write(outStream);
                    inStream = new ByteArrayInputStream(outStream.toByteArray());
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    int timeout = 7200;
                    String tempUrl = cache.saveAsUrl(ResManager.loadKDString("订单池引入模板.xlsx",
                            "PlanCalendarerList_63", "mmc-mrp-formplugin"), inStream, timeout);
                    this.getView().download(tempUrl);
                } catch (IOException ex) {
                    // Only IOException is caught here; its message becomes a business exception,
                    // while other runtime errors pass through unchanged.
                    throw new KDBizException(ex.getMessage());
                } finally {
                    // Each stream is closed only if it was created; a failure while closing is
                    // logged rather than thrown, so it cannot hide an earlier exception.
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                        if (newExcel != null) {
                            newExcel.close();
                        }
                        if (inStream != null) {
                            inStream.close();
                        }
                    } catch (IOException ioe) {
                        log.error("下载订单池引入模板异常", ioe);
                    }
                }
            }
        }
    }

    /**
     * For each name from getListFields, in that order, takes the first list column that matches. A
     * base data column matches on the part before the first dot, and is accepted when it does not
     * have exactly two parts or its second part is name or number. Any other column needs an exact
     * name match. Names with no match are skipped, and the output follows the fixed order, not the
     * list's order. For example, "material.number" matches material, "material.model" does not,
     * and "proorg" matches directly.
     */
    private List<ListField> dealListFields(BillList billlist) {
        List<ListField> listFields = billlist.getListFields();
        List<ListField> listfields = new ArrayList<>();
        List<String> fields = this.getListFields();
        for (String field : fields) {
            for (ListField listField : listFields) {
                String fieldName = listField.getFieldName();
                IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();
                if (srcFieldProp instanceof BasedataProp) {
                    String[] split = fieldName.split("\\.");
                    if ((split.length != 2 || "name".equals(split[1]) || "number".equals(split[1])) && field.equals(split[0])) {
                        listfields.add(listField);
                        break;
                    }
                } else if (field.equals(fieldName)) {
                    listfields.add(listField);
                    break;
                }
            }
        }
        return listfields;
    }

    /**
     * The fixed set of ten field keys offered in the import template, in column order.
     */
    private List<String> getListFields() {
        List<String> fields = new ArrayList<>(20);
        fields.add("id");
        fields.add("salbillno");
        fields.add("material");
        fields.add("configuredcode");
        fields.add("proorg");
        fields.add("baseunit");
        fields.add("tracknumber");
        fields.add("unscheduledproqty");
        fields.add("unscheduledprodate");
        fields.add("setdesignation");
        return fields;
    }

    /**
     * Supplies a default sort only when the event carries a null order, newest id first and then
     * billentry.entrysheduledate descending. Any order already set, even an empty string, is kept.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orderBy = e.getOrderBy();
        if (orderBy == null) {
            e.setOrderBy("id desc,billentry.entrysheduledate desc");
        }
    }

    /**
     * The select list holds every column name except null ones and those containing "entryentity",
     * followed by billtype, createtime and id. id is always appended, so cell 0 can be filled even
     * when id is not a list column.
     */
    private void writeSheet(SXSSFWorkbook newExcel, List<ListField> listFields, List<Object> ids) {
        ORM orm = ORM.create();
        StringBuilder selectList = new StringBuilder();
        for (ListField listField : listFields) {
            if (listField.getFieldName() == null || listField.getFieldName().contains("entryentity")) {
                continue;
            }
            selectList.append(listField.getFieldName()).append(',');
        }
        selectList.append("billtype,createtime,id");
        List<QFilter> qFilters = new ArrayList<>(1);
        // With no ids, no filter is passed and the query covers all records of the entity.
        if (!ids.isEmpty()) {
            qFilters.add(new QFilter("id", "in", ids));
        }
        // The sheet already holds the four header rows from createExcelTemp, so data starts below
        // them.
        SXSSFSheet newSheet = newExcel.getSheetAt(0);
        try (DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "mds_orderpooldata", selectList.toString(), qFilters.toArray(new QFilter[0]))) {
            while (dataSet.hasNext()) {
                Row dataRow = dataSet.next();
                // Appends after the current last row; the first record goes to index 4, right
                // under the display-name row at index 3.
                int num = newSheet.getLastRowNum() + 1;
                SXSSFRow row = newSheet.createRow(num);
                // Cell 0 holds the id and column n goes to cell n+1, lining up with the key and
                // name rows written by addLineKeyCell and addLineNameCell.
                row.createCell(0).setCellValue(dataRow.getString("id"));
                for (int n = 0; n < listFields.size(); n++) {
                    ListField listField = listFields.get(n);
                    String fieldName = listField.getFieldName();
                    IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();
                    // Chooses the cell value type from the column's source property class; the
                    // first matching branch wins, so the order of these checks matters.
                    if (srcFieldProp instanceof IntegerProp) {
                        row.createCell(n + 1).setCellValue(dataRow.getInteger(fieldName));
                    } else if (srcFieldProp instanceof BooleanProp) {
                        row.createCell(n + 1).setCellValue(dataRow.getBoolean(fieldName));
                    } else if (srcFieldProp instanceof DateProp) {
                        // Dates are written as text through DateUtil.formatDateTime; a null date
                        // gives a cell holding a null string.
                        Date date = dataRow.getDate(fieldName);
                        String dateStr = null;
                        if (date != null) {
                            dateStr = DateUtil.formatDateTime(date);
                        }
                        row.createCell(n + 1).setCellValue(dateStr);
                    } else if (srcFieldProp instanceof BillStatusProp) {
                        BillStatusProp billStatusProp = (BillStatusProp) srcFieldProp;
                        List<ValueMapItem> comboItems = billStatusProp.getComboItems();
                        String value = dataRow.getString(fieldName);
                        for (ValueMapItem comboItem : comboItems) {
                            String valueStr = comboItem.getValue();
                            if (valueStr.equals(value)) {
                                row.createCell(n + 1).setCellValue(comboItem.getName().getLocaleValue());
                                break;
                            }
                        }
                    } else if (srcFieldProp instanceof ComboProp) {
                        ComboProp comboProp = (ComboProp) srcFieldProp;
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        String value = dataRow.getString(fieldName);
                        for (ValueMapItem comboItem : comboItems) {
                            String valueStr = comboItem.getValue();
                            if (valueStr.equals(value)) {
                                row.createCell(n + 1).setCellValue(comboItem.getName().getLocaleValue());
                                break;
                            }
                        }
                    } else if (srcFieldProp instanceof TextProp) {
                        row.createCell(n + 1).setCellValue(dataRow.getString(fieldName));
                    } else if (srcFieldProp instanceof QtyProp) {
                        // A null quantity is written as 0.0 instead of leaving the cell empty.
                        row.createCell(n + 1).setCellValue(dataRow.getDouble(fieldName) == null ? 0.0 : dataRow.getDouble(fieldName));
                    } else if (srcFieldProp instanceof BasedataProp) {
                        row.createCell(n + 1).setCellValue(dataRow.getString(fieldName));
                    } else if (srcFieldProp instanceof ISimpleProperty) {
                        row.createCell(n + 1).setCellValue(dataRow.getString(fieldName));
                    } else {
                        row.createCell(n + 1).setCellValue(dataRow.getString(fieldName));
                    }
                }
            }
        }
    }

    /**
     * Builds one sheet with four header rows: 0 holds the title, 1 the wrapped instructions, 2 the
     * field keys and 3 the display names. POI widths are in 1/256 of a character, so 10240 makes
     * column 0 about 40 characters wide and 5120 makes the others about 20.
     */
    public SXSSFWorkbook createExcelTemp(List<ListField> listFields) {
        SXSSFWorkbook newExcel = new SXSSFWorkbook();
        SXSSFSheet newExcelSheet = newExcel.createSheet();
        SXSSFDrawing drawing = newExcelSheet.createDrawingPatriarch();
        newExcelSheet.setColumnWidth(0, 10240);
        for (int i = 1; i < listFields.size(); i++) {
            newExcelSheet.setColumnWidth(i, 5120);
        }
        SXSSFRow row1 = newExcelSheet.createRow(0);
        SXSSFRow row2 = newExcelSheet.createRow(1);
        SXSSFRow row3 = newExcelSheet.createRow(2);
        SXSSFRow row4 = newExcelSheet.createRow(3);
        row1.createCell(0).setCellValue(ResManager.loadKDString("订单池 # mds_orderpooldata",
                "OrderPoolQueryPlugin_10", "mmc-mds-formplugin"));
        // The three instruction lines are joined by the three "\r\n" arguments, and the wrap style
        // on the next lines lets them show as separate lines in one cell.
        row2.createCell(0).setCellValue(String.format(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求%1$s2、红色带星号（*）的字段为必录字段%2$s3、第二行第一个单元格输入#SetNULL，启用单元格输入NULL清空字段%3$s", "OrderPoolQueryPlugin_11", "mmc-mds-formplugin"),
                "\r\n", "\r\n", "\r\n"));
        CellStyle wrapTextstyle = newExcel.createCellStyle();
        wrapTextstyle.setWrapText(true);
        row2.getCell(0).setCellStyle(wrapTextstyle);
        // Header style for the display-name row: red font on a solid 25% grey fill.
        CellStyle style = newExcel.createCellStyle();
        Font font = newExcel.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        DataFormat format = newExcel.createDataFormat();
        CellStyle columnStyle = newExcel.createCellStyle();
        columnStyle.setDataFormat(format.getFormat("@"));
        this.addLineKeyCell(row3, listFields, null);
        this.addLineNameCell(row4, listFields, style);
        // addLineNameCell gave every name cell the same CellStyle object, so turning on wrap here
        // changes all of them, not just cell 4. There must be at least four list fields, or
        // getCell(4) returns null.
        CellStyle cellStyle = row4.getCell(4).getCellStyle();
        cellStyle.setWrapText(true);
        row4.getCell(4).setCellStyle(cellStyle);
        // The example-date comment is anchored from column size-1, row 3 to column size, row 6,
        // and attached to cell 6 of the name row. For example, with 10 fields the box spans
        // columns 9 to 10. Cell 6 exists only when there are at least six fields.
        Comment comment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("示例：2020/10/1 ",
                        "ProroductionPoolQueryPlugin_54", "mmc-mds-formplugin")),
                (short) (listFields.size() - 1), 3, (short) listFields.size(), 6);
        row4.getCell(6).setCellComment(comment);
        return newExcel;
    }

    /**
     * Anchors a cell comment with zero offsets inside the corner cells (col1,row1) and
     * (col2,row2), then sets its text.
     */
    private Comment getCellComment(SXSSFDrawing drawing, XSSFRichTextString xssfRichTextString, short col1, int row1, short col2, int row2) {
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, col1, row1, col2, row2));
        comment.setString(xssfRichTextString);
        return comment;
    }

    /**
     * Writes "id" in cell 0 and each field's display name in the current locale at i+1. The style,
     * when given, goes on every cell, including cell 0.
     */
    private void addLineNameCell(org.apache.poi.ss.usermodel.Row row, List<ListField> listFields, CellStyle style) {
        row.createCell(0).setCellValue("id");
        if (style != null) {
            row.getCell(0).setCellStyle(style);
        }
        for (int i = 0; i < listFields.size(); i++) {
            ListField attr = listFields.get(i);
            row.createCell(i + 1).setCellValue(attr.getSrcFieldProp().getDisplayName().getLocaleValue());
            if (style != null) {
                row.getCell(i + 1).setCellStyle(style);
            }
        }
    }

    /**
     * Writes "id" in cell 0 and each field's key at i+1, so the key row lines up with the data
     * columns written by writeSheet. createExcelTemp passes a null style, leaving this row
     * unstyled.
     */
    private void addLineKeyCell(org.apache.poi.ss.usermodel.Row row, List<ListField> listFields, CellStyle style) {
        row.createCell(0).setCellValue("id");
        for (int i = 0; i < listFields.size(); i++) {
            ListField attr = listFields.get(i);
            row.createCell(i + 1).setCellValue(attr.getFieldName());
            if (style != null) {
                row.getCell(i + 1).setCellStyle(style);
            }
        }
    }

    /**
     * 手动获取销售订单
     */
    private void orderManual() {
        //获取获取设置的数据源
        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpoolsetdata", "id,dataconf", new QFilter[]{new QFilter("status", "=", "C")});
        // Only the first setting with status C is used; if there is none, or it has no data
        // source, the user gets an error and no picker opens.
        if (datas == null || datas.length == 0 || datas[0].getDynamicObject("dataconf") == null) {
            getView().showErrorNotification(ResManager.loadKDString("未设置数据源，请先在[获取设置]中设置。",
                    "OrderPoolQueryPlugin_2", "mmc-mds-formplugin"));
            return;
        }
        DynamicObject data = datas[0];
        // The data source id goes into the page cache so the GETORDERMANUAL callback can read it
        // through getDataSource after the picker closes.
        Long dataSourceId = Long.valueOf(data.getDynamicObject("dataconf").getPkValue().toString());
        getPageCache().put("dataconf", dataSourceId.toString());
        QFilter dataSourceFilter = new QFilter("id", "=", dataSourceId);

        // The data source record must exist and be enabled. Its billfieldtransfer points to a
        // mapping whose srcbill gives the source entity to pick from.
        DynamicObject dataSource = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,billfieldtransfer,filter_tag,enable", new QFilter[]{dataSourceFilter});
        if (dataSource == null) {
            getView().showErrorNotification(ResManager.loadKDString("未设置数据源，请先在[获取设置]中设置。",
                    "OrderPoolQueryPlugin_2", "mmc-mds-formplugin"));
            return;
        }
        boolean enable = dataSource.getBoolean("enable");
        if (!enable) {
            getView().showErrorNotification(ResManager.loadKDString("数据源已禁用，请先启用[获取设置]中数据源。",
                    "OrderPoolGetSettingUtils_3", "mmc-mds-common"));
            return;
        }
        QFilter qfilter = new QFilter("id", "=", dataSource.getLong("billfieldtransfer"));
        DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer", "id,srcbill.id", new QFilter[]{qfilter});
        if (billfieldentry == null || billfieldentry.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。",
                    "OrderPoolQueryPlugin_3", "mmc-mds-formplugin"));
            return;
        }
        // Takes the source entity from the first mapping row.
        String entityNumber = billfieldentry.get(0).getString("srcbill.id");
        String filter = dataSource.getString("filter_tag");
        FilterCondition filterCondition = new FilterCondition();
        // The stored filter is JSON for a FilterCondition; a blank string leaves an empty
        // condition, so no stored restriction applies.
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }

        // The proxy uses OrderPoolAddFilterImpl as its default and the extension name
        // MDS_ORDER_POOL_EXT_FILTER to find replacements; it is used below to collect extra list
        // filters.
        PluginProxy<IOrderPoolAddFilter> proxy = PluginProxy.create(new OrderPoolAddFilterImpl(), IOrderPoolAddFilter.class, "MDS_ORDER_POOL_EXT_FILTER", null);
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Builds the QFilter against the source entity's metadata, so the field names in the
        // stored condition must belong to that entity.
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        fb.buildFilter(false);
        QFilter qFilter = fb.getQFilter();

        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNumber, true, 2);
        long currUserId = RequestContext.get().getCurrUserId();
        String mainOrg = mainType.getMainOrg();
        String orgViewScheme = OrderPoolUtil.getPermOrgViewSchemeByOrgField(mainType, mainOrg);
        // Looks up the organisations the current user may use for the source entity under the view
        // scheme of its main org field. Unless the user holds all of them, the filter is narrowed
        // to the permitted ones.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId, orgViewScheme,
                BizAppServiceHelp.getAppIdByFormNum(entityNumber), entityNumber, "47150e89000000ac");
        if (!allPermOrgs.hasAllOrgPerm()) {
            qFilter.and(new QFilter(mainOrg, "in", allPermOrgs.getHasPermOrgs()));
        }

        // Filters returned through the extension proxy are ANDed onto the base filter one by one;
        // null entries are skipped, and a null or empty result list adds nothing.
        List<QFilter> results = proxy.callReplaceIfPresent(addFilter -> addFilter.getOrderListFilter());
        if (results != null && !results.isEmpty()) {
            for (QFilter result : results) {
                if (result == null) {
                    continue;
                }
                qFilter.and(result);
            }
        }

        // Shows the filtered source list in the mds_saleorderlistf7 form; the rows picked there
        // come back to closedCallBack under GETORDERMANUAL.
        lsp.setFormId("mds_saleorderlistf7");
        lsp.setCloseCallBack(new CloseCallBack(this, GETORDERMANUAL));
        lsp.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(lsp);
    }

    /**
     * 显示获取设置
     */
    private void showGetSetting() {
        // When a confirmed setting exists, its id is passed so the dialog edits that record;
        // otherwise the dialog opens without one. Its result returns under
        // CLOSEDCALLBACK_GETSETTING.
        FormShowParameter form = new FormShowParameter();
        DynamicObject getSet = getGetSet();
        form.setFormId("mds_orderpoolsets");
        form.getOpenStyle().setShowType(ShowType.Modal);
        if (getSet != null) {
            form.setCustomParam("id", getSet.getLong("id"));
        }
        form.setCloseCallBack(new CloseCallBack(this, CLOSEDCALLBACK_GETSETTING));
        this.getView().showForm(form);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSEDCALLBACK_GETSETTING.equals(actionId)) {
            // A null or empty map means the dialog closed without a choice. The "op" value must be
            // present: 0 saves the schedule, 1 saves and dispatches it, and any other value is
            // ignored.
            Map<String, Object> csettings = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (csettings == null || csettings.isEmpty()) {
                return;
            }
            Object dataConfId = csettings.get("dataconf");
            Integer action = (Integer) csettings.get("op");
            switch (action) {
                case 0:
                case 1:
                    runGetSetting(csettings, dataConfId);
                    break;
            }
        } else if (GETORDERMANUAL.equals(actionId)) {
            // The picked source orders; their keys are converted to Long through their string form
            // before import.
            ListSelectedRowCollection col = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (col == null || col.isEmpty()) {
                return;
            }
            Long dataconf = getDataSource();
            List<Long> ids = new ArrayList<>(col.size());
            for (ListSelectedRow data : col) {
                ids.add(Long.valueOf(data.getPrimaryKeyValue().toString()));
            }
            // The import runs in its own new transaction. Any exception marks it for rollback, and
            // the close in finally ends it either way.
            TXHandle txHandle = TX.requiresNew();
            try {
                OrderPoolDataOp dataOp = new OrderPoolDataOp();
                Set<Long> successIds = new HashSet<>(ids.size());
                Map<Long, String> errors = new HashMap<>(ids.size());
                // OrderPoolDataOp fills successIds and an error map keyed by source id. The result
                // form uses the picked count as its total. For example, 4 picked with 1 error
                // shows 3 succeeded and 1 failed.
                dataOp.start(dataconf, ids, successIds, errors);
                getView().invokeOperation(REFRESH);
                if (!errors.isEmpty()) {
                    showOperationResultMulti(ids.size(), new ArrayList<>(errors.values()), "");
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                String errorinfo = ExceptionUtils.getExceptionStackTraceMessage(ex);
                // Stack trace text of 1000 characters or more is cut to its first 999. A
                // KDException shows its own message instead.
                if (errorinfo != null && errorinfo.length() >= 1000) {
                    errorinfo = errorinfo.substring(0, 999);
                }
                if (ex instanceof KDException) {
                    errorinfo = ex.getMessage();
                }
                log.error(errorinfo);
                getView().showErrorNotification(errorinfo);
            } finally {
                txHandle.close();
            }
        } else if (SETPRODELIVERYDATE.equals(actionId)) {
            // The dialog returns error strings. None, or null, means success and triggers a
            // refresh. One error goes to a notification, and several are joined with "\r\n" into a
            // message box.
            List<String> errmsg = (List<String>) closedCallBackEvent.getReturnData();
            if (errmsg != null && !errmsg.isEmpty()) {
                if (errmsg.size() <= 1) {
                    this.getView().showErrorNotification(errmsg.get(0));
                } else if (errmsg.size() > 1) {
                    StringBuilder errsb = new StringBuilder();
                    for (String error : errmsg) {
                        errsb.append(error).append("\r\n");
                    }
                    this.getView().showMessage(ResManager.loadKDString("修改失败",
                            "OrderPoolListPlugin_6", "mmc-mds-formplugin"), errsb.toString(), MessageTypes.Default);
                }
            } else {
                this.getView().invokeOperation(REFRESH);
            }
        } else if (DATAINVALID.equals(actionId) || SETUNSCHEDULEDDATE.equals(closedCallBackEvent.getActionId())) {
            getView().invokeOperation(REFRESH);
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "reason") && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            getPageCache().put("nowreason", returnData.get("reason"));
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            operateOption.setVariableValue("reason", returnData.get("reason"));
            getView().invokeOperation("return", operateOption);
        }
    }

    private void showConfDetailForm(List<Object> successPkIds) {
        // Exactly one record is allowed; the caller has already returned on an empty list, so
        // get(0) below always has an element.
        if (successPkIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
                    "OrderPoolListPlugin_0", "mmc-mds-formplugin"));
            return;
        }
        Object pk = successPkIds.get(0);
        QFilter qFilter = new QFilter("id", "=", pk);
        DynamicObject obj = QueryServiceHelper.queryOne("mds_orderpooldata", "configuredcode", qFilter.toArray());
        // A missing record or an empty configuredcode both give 0, which stops with a tip instead
        // of opening the form.
        long confId = 0;
        Set<Long> confIds = new HashSet<>(1);
        if (obj != null) {
            confId = obj.getLong("configuredcode");
        }
        if (confId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无配置信息。",
                    "OrderPoolListPlugin_11", "mmc-mds-formplugin"));
            return;
        }
        confIds.add(confId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("mps_schsortviewconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The configuration form receives a one-element set of configuration code ids.
        formShowParameter.setCustomParam("configurecodeIDSet", confIds);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the first setting with status C that has a data source, or null; orderManual applies
     * the same test inline.
     */
    private DynamicObject getGetSet() {
        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpoolsetdata", "id,dataconf",
                new QFilter[]{new QFilter("status", "=", "C")});
        if (datas == null || datas.length == 0 || datas[0].getDynamicObject("dataconf") == null) {
            return null;
        } else {
            return datas[0];
        }
    }

    /**
     * Prefers the id cached by orderManual. Without it, it falls back to the stored setting's data
     * source, and returns 0 when there is none.
     */
    private Long getDataSource() {
        Long dataconfid = 0L;
        String dataconfStr = getPageCache().get("dataconf");
        if (StringUtils.isBlank(dataconfStr)) {
            DynamicObject getSet = getGetSet();
            if (getSet != null && getSet.getDynamicObject("dataconf") != null) {
                return getSet.getDynamicObject("dataconf").getLong("id");
            } else {
                return dataconfid;
            }
        }
        dataconfid = Long.valueOf(dataconfStr);
        return dataconfid;
    }

    /**
     * Copies the schedule fields from the dialog map and links the data source. It fills either
     * the weekly or the monthly day expression and blanks the other, and marks the record with
     * status C, which is the status getGetSet and orderManual search for.
     */
    public void setCalSettings(DynamicObject settingData, Map<String, Object> csetting, Object dataConfId) {
        settingData.set("runningtype", csetting.get("runningtype"));
        settingData.set("predtime", csetting.get("predtime"));
        settingData.set("losedate", csetting.get("losedate"));
        settingData.set("repeattype", csetting.get("repeattype"));
        settingData.set("repeat", csetting.get("repeat"));
        settingData.set("dataconf", dataConfId);
        if (CalcuColumns.isWeek(csetting)) {
            settingData.set("daysofweek", CalcuColumns.createExp("daysofweek", csetting));
            settingData.set("daysofmon", "");
        } else {
            settingData.set("daysofmon", CalcuColumns.createExp("daysofmon", csetting));
            settingData.set("daysofweek", "");
        }
        settingData.set("status", "C");
    }

    /**
     * 保存并启动调度
     */
    private void runGetSetting(Map<String, Object> csetting, Object dataConfId) {
        // The data source is checked to exist and be enabled before anything is saved. The first
        // confirmed setting is reused, or a new one is created when none exists.
        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpoolsetdata", OrderPoolGetSettingUtils.getSelectProperties(), new QFilter[]{new QFilter("status", "=", "C")});
        DynamicObject data = null;
        QFilter dataSourceFilter = new QFilter("id", "=", dataConfId);
        DynamicObject dataSource = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,enable", new QFilter[]{dataSourceFilter});
        if (dataSource == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未设置数据源，请先在[获取设置]中设置。",
                    "OrderPoolQueryPlugin_2", "mmc-mds-formplugin"));
            return;
        }
        boolean enable = dataSource.getBoolean("enable");
        if (!enable) {
            getView().showErrorNotification(ResManager.loadKDString("数据源已禁用，请先启用[获取设置]中数据源。",
                    "OrderPoolGetSettingUtils_3", "mmc-mds-common"));
            return;
        }
        if (datas == null || datas.length == 0) {
            data = BusinessDataServiceHelper.newDynamicObject("mds_orderpoolsetdata");
        } else {
            data = datas[0];
        }
        setCalSettings(data, csetting, dataConfId);
        SaveServiceHelper.save(new DynamicObject[]{data});
        // Integer.valueOf(0).equals avoids unboxing the map value; op 0 stops after saving, while
        // other values go on to dispatch the schedule.
        if (Integer.valueOf(0).equals(csetting.get("op"))) {
            return;
        }
        this.runSgl(data);
    }

    /**
     * 执行调度
     */
    private void runSgl(DynamicObject data) {
        // A non-blank result is an error message from the dispatch and is shown as is; a blank
        // result means success, followed by a list refresh.
        String result = OrderPoolGetSettingUtils.runSgl(data);
        if (StringUtils.isNotBlank(result)) {
            this.getView().showErrorNotification(result);
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("获取任务分发成功。",
                "OrderPoolPlugin_0", "mmc-mds-formplugin"));
        this.getView().invokeOperation(REFRESH);
    }
}
