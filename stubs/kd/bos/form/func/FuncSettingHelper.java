// Stand-in for the Kingdee Cosmic platform: opens the function picker (form bos_funcsetting); it returns the call text chosen.
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class FuncSettingHelper {
    private FuncSettingHelper() {
    }

    public static void show(String funcsXml, String entityNumber, String treeNodesJson, Object context, IFormView view, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_funcsetting");
        parameter.getCustomParams().put("functiontypes", funcsXml);
        parameter.getCustomParams().put("entitynumber", entityNumber);
        parameter.getCustomParams().put("treenodes", treeNodesJson);
        parameter.setCloseCallBack(callBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
