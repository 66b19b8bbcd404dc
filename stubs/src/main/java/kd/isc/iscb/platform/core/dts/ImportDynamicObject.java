// Stand-in for the integration platform's data import helper: the operate option used for imported data.
package kd.isc.iscb.platform.core.dts;

import kd.bos.dataentity.OperateOption;

public class ImportDynamicObject {

    public static OperateOption getOption() {
        return OperateOption.create();
    }
}
