// Stand-in for the host open API's system utilities: the node's apps are those of Instance.getAppIds() (setting kd.appIds).
package kd.bos.openapi.common.util;

import java.util.Arrays;

import kd.bos.instance.Instance;

public class SysUtil {

    public static boolean isCurrentNodeDeployApp(String appId) {
        return Arrays.asList(Instance.getAppIds()).contains(appId);
    }
}
