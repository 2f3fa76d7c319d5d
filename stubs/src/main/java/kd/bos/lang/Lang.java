/* Stand-in for the host platform's languages: the language codes a job can run under. */
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    /** The language of a code such as "zh_CN" or "en-US" (case ignored); null for an unknown code. */
    public static Lang from(String lang) {
        if (lang == null) {
            return null;
        }
        String code = lang.trim().replace('-', '_');
        for (Lang value : values()) {
            if (value.name().equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }
}
