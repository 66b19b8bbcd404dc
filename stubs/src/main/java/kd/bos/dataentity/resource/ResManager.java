// Stand-in for the host platform's multilingual resource manager: it formats the given text; keys are never looked up.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * Returns text formatted with args: String.format when the text has %-placeholders,
     * MessageFormat ({0}, {1}, ...) otherwise. Without args the text is returned unchanged.
     * resKey and project are ignored.
     */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.indexOf('%') >= 0) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
