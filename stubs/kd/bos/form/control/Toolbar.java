// Stand-in for the Kingdee Cosmic platform: a toolbar; a user's item click fires beforeItemClick and itemClick, then runs the item's operation.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void itemClick(String itemKey, String operationKey) {
        String opKey = operationKey == null ? "" : operationKey;
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, opKey));
        }
        if (!opKey.isEmpty()) {
            getView().invokeOperation(opKey);
        }
    }
}
