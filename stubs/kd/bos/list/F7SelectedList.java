// Stand-in for the Kingdee Cosmic platform: the list of chosen items beside a picker; removing items fires RemoveClick.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    /** Shows the items given (the list's whole content). */
    public void addItems(List<ValueTextItem> values) {
        items.clear();
        items.addAll(values);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** The user removes one item. */
    public void remove(String value) {
        items.removeIf(i -> value.equals(i.getValue()));
        removeListeners.forEach(l -> l.RemoveClick(new F7SelectedListRemoveEvent(this, value)));
    }

    /** The user clears the list. */
    public void removeAll() {
        items.clear();
        removeAllListeners.forEach(l -> l.RemoveClick(new F7SelectedListRemoveEvent(this, null)));
    }
}
