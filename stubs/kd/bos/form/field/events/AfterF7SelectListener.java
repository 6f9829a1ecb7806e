// Stand-in for the Kingdee Cosmic platform: listens after an F7 look-up gave its value.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
