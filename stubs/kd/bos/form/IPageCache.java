// Stand-in for the Kingdee Cosmic platform: the per-page cache of a form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
