// Stand-in for the Kingdee Cosmic platform: listens before an F7 look-up opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
