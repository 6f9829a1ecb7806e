// Stand-in for the Kingdee Cosmic platform: a tab control; remembers the page shown.
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
