// Stand-in for the host platform's node instance: its id and the apps deployed on it come from settings.
package kd.bos.instance;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class Instance {

    /** The system property kd.instanceId, default the JVM name (pid@host). */
    public static String getInstanceId() {
        return System.getProperty("kd.instanceId", ManagementFactory.getRuntimeMXBean().getName());
    }

    /** The app ids of the system property kd.appIds (comma list); none when unset. */
    public static String[] getAppIds() {
        List<String> ids = new ArrayList<>();
        for (String id : System.getProperty("kd.appIds", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids.toArray(new String[0]);
    }
}
