/* Stand-in for the host platform's multi-language resources: gives the default text, formatted with its arguments. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** resourceId and project name the translated text; this stand-in has only the default text. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
