package kd.bos.dataentity.resource;

/**
 * Stand-in of the host platform's resource texts: the given text, with args put into its %s.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
