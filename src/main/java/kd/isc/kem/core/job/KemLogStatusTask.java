/*
 * Scheduled task whose execute body is empty, so each run ends at once without reading its context
 * or parameters.
 */
package kd.isc.kem.core.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * KEM 日志状态定时任务
 *
 **/
public class KemLogStatusTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }


}
