// Stand-in for the Kingdee Cosmic platform: a listener a list grid asks for filters on each query.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
