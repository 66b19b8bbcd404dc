// Stand-in for the host scheduler's task base class: the scheduler calls execute with the run's context and parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
