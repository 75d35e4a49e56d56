// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.resource;

/**
 * Localised texts. The stand-in has one language: the text given by the caller is the text shown,
 * with its {0}-style placeholders filled in from the arguments.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        StringBuilder sb = new StringBuilder(description.length() + 16 * args.length);
        int i = 0;
        int len = description.length();
        while (i < len) {
            char c = description.charAt(i);
            if (c == '{') {
                int end = description.indexOf('}', i + 1);
                if (end > i + 1) {
                    String index = description.substring(i + 1, end);
                    if (isDigits(index)) {
                        int n = Integer.parseInt(index);
                        if (n < args.length) {
                            sb.append(args[n]);
                            i = end + 1;
                            continue;
                        }
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static boolean isDigits(String s) {
        if (s.isEmpty() || s.length() > 9) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
