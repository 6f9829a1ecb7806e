// Stand-in for the Kingdee Cosmic platform: listens to the polls of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
