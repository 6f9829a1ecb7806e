// Stand-in for the Kingdee Cosmic platform: a listener of removals from a selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
