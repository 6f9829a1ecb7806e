// Stand-in for the Kingdee Cosmic platform: a listener of row clicks on an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
