// Stand-in for the Kingdee Cosmic platform: the grid of an entry.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class EntryGrid extends Control {
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private int pageIndex = 1;

    public AbstractFormDataModel getModel() {
        return (AbstractFormDataModel) getView().getModel();
    }

    public void setMustInput(String fieldKey, boolean must) {
        mustInput.put(fieldKey, must);
    }

    public boolean isMustInput(String fieldKey) {
        return Boolean.TRUE.equals(mustInput.get(fieldKey));
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
