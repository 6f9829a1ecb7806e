// Stand-in for the Kingdee Cosmic platform: the actions a form sends to its client page.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);

    void removeAction(String name);
}
