// Stand-in for the Kingdee Cosmic platform: the import form bos_importstart; the import plug-in named by ImportPlugin imports the file's rows into BillFormId.
package kd.bos.form.plugin.impt;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ImportStartPlugin extends AbstractFormPlugin {

    /** The user uploads the file's rows and starts the import; the form closes with the log by row. */
    public ImportLogger upload(List<JSONObject> rows) {
        FormShowParameter p = getView().getFormShowParameter();
        String name = p.getCustomParam("ImportPlugin");
        BatchImportPlugin plugin;
        try {
            plugin = (BatchImportPlugin) Class.forName(name == null ? BatchImportPlugin.class.getName() : name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ImportLogger logger = plugin.importData(p.getCustomParam("BillFormId"), rows);
        getView().returnDataToParent(logger.getLogs());
        getView().close();
        return logger;
    }
}
