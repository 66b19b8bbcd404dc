/*
 * Hands out one shared EventServiceImpl, created when the class loads, as the IEventService.
 */
package kd.isc.kem.core.event;

public class KemEventFactory {

    private static final IEventService EVENT_SERVICE = new EventServiceImpl();

    private KemEventFactory() {
    }

    public static IEventService getEventService() {
        return EVENT_SERVICE;
    }
}
