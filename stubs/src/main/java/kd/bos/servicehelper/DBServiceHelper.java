// Stand-in for the host platform's id service for entities.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static String[] genStringIds(String entity, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.toStringId(ID.genLongId());
        }
        return ids;
    }
}
