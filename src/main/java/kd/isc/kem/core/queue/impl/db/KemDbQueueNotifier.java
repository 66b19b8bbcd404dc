package kd.isc.kem.core.queue.impl.db;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.core.queue.KemQueueItem;

/**
 * Tells the loader that an item was published, so a due item runs at once (and the loader starts).
 */
public class KemDbQueueNotifier {

    private static final Log LOG = LogFactory.getLog(KemDbQueueNotifier.class);

    private KemDbQueueNotifier() {
    }

    /**
     * A failure here is only logged: the item is saved and the loader's next poll takes it.
     */
    public static void notify(KemQueueItem item) {
        try {
            KemDbQueueMgr.getLoader().runNow(item.getId());
        } catch (Exception e) {
            LOG.error("KemDbQueueNotifier: notify " + item.getId() + " failed", e);
        }
    }
}
