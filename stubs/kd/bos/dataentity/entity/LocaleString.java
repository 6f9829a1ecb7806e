// Stand-in for the Kingdee Cosmic platform: a text with one language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    @Override
    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String value) {
        this.localeValue = value;
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
