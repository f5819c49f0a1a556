// Stand-in for the host platform: localised texts (here always the default text).
package kd.bos.dataentity.resource;

public class ResManager {

    /** Returns {@code text} unchanged; it is never formatted, since callers fill in its %s later. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
