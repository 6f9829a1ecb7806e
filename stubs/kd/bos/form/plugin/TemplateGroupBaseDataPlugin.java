// Stand-in for the Kingdee Cosmic platform: the base of list plug-ins for grouped base data.
package kd.bos.form.plugin;

import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class TemplateGroupBaseDataPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }
}
