// Stand-in for the host platform (kd.bos): a text per locale id (zh_CN is the current locale).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
    /**
     * This is fixed in this stub, whereas the platform takes the current locale from the request's
     * language.
     */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(CURRENT, text);
    }

    public void setItem(String locale, String text) {
        put(locale, text);
    }

    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
