// Stand-in for the Kingdee Cosmic platform: a progress bar; while started, each tick of the host polls its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isStarted() {
        return started;
    }

    /** One poll of the client while the bar runs; returns whether it still runs. */
    public boolean tick() {
        if (started) {
            ProgressEvent event = new ProgressEvent(this, percent);
            for (ProgresssListener l : new ArrayList<>(listeners)) {
                l.onProgress(event);
            }
            percent = event.getProgress();
        }
        return started;
    }
}
