/*
 * Scheduled-job entry point that runs a non-forced aggregation pass, ignoring the context and
 * parameters it receives.
 */
package kd.isc.kem.core.statdata;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class KemAggrTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsInfo) throws KDException {
        new KemAggrService().start();
    }
}
