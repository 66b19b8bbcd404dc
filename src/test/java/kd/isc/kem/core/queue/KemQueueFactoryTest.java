/*
 * Checks that starting the queue factory registers a loader for the current account only once the
 * database holds a matching subscription. The first start is pointed at an empty H2 in-memory
 * database through a system property, and the second start uses the normal test database after a
 * subscription has been added. Whether a loader exists is read from the loader manager's private
 * static tasks map through reflection.
 */
package kd.isc.kem.core.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.context.RequestContext;
import kd.isc.kem.TestData;
import kd.isc.kem.common.constants.*;
import kd.isc.kem.core.queue.impl.db.KemDbQueueMgr;

class KemQueueFactoryTest {

    @AfterEach
    void resetContext() {
        // A fresh context after each test keeps the account id set here from leaking into later
        // tests.
        RequestContext.create();
    }

    private static boolean hasLoader(String account) throws Exception {
        Field tasks = KemDbQueueMgr.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        return ((Map<?, ?>) tasks.get(null)).containsKey(account);
    }

    @Test
    void bootStartsTheLoaderOnlyWithAPublishedEnabledSubscription() throws Exception {
        String account = "boot" + TestData.id();
        RequestContext.create().setAccountId(account);
        // an empty database
        Properties props = System.getProperties();
        // Properties.put returns the previous value, which the finally block puts back so only
        // this first start sees the empty database; DB_CLOSE_DELAY=-1 keeps an H2 in-memory
        // database open until the JVM exits.
        Object url = props.put("kem.db.url", "jdbc:h2:mem:kem-no-sub;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        try {
            KemQueueFactory.start();
        } finally {
            props.remove("kem.db.url");
            if (url != null) {
                props.put("kem.db.url", url);
            }
        }
        assertFalse(hasLoader(account));

        long event = TestData.event("BOOT" + TestData.id(), EventType.SDK, "1");
        // This subscription is what the second start finds, so the loader for this account must
        // now appear.
        TestData.subscription(event, TestData.dataSource(TestData.id(), "self"), "B", "1", Retry.NO_RETRY, "1");
        KemQueueFactory.start();
        assertTrue(hasLoader(account));
    }
}
