// Stand-in for the Kingdee Cosmic platform: the language of the session.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always zh_CN in this stub, whatever language the session uses.
     */
    public static Lang get() {
        return zh_CN;
    }
}
