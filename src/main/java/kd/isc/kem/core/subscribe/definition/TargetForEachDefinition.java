/*
 * Carries out one target row. It takes the data that the previous node passed on, or the event's
 * own data if there is none, and reads the row's action type. Only the "pbc" type is handled: it
 * reads the flow id from the row's JSON config and starts that flow with the data. Every outcome
 * comes back as a TargetResult that carries the input.
 */
package kd.isc.kem.core.subscribe.definition;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.pbc.PbcFlowServiceHelper;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetResult;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * Runs the action of one target_entry row with the node's incoming event data.
 */
public class TargetForEachDefinition {

    private static final String ACTION_PBC = "pbc";

    /**
     * Never throws: a failure is returned as a result with status false and the exception.
     */
    public TargetResult doExecute(DynamicObject targetEntryRow, SubscriberContext ctx, TargetRetryModel retryModel) {
        // This is read before the try block, so a failed result still carries the data that was
        // meant to be sent.
        JsonHashMap input = getEventData(ctx);
        try {
            DynamicObject actionType = targetEntryRow.getDynamicObject("actiontype");
            String type = actionType == null ? null : actionType.getString("number");
            // Any other type, including null when the row has no action type, reaches the
            // unsupported-type exception below.
            if (ACTION_PBC.equals(type)) {
                // The config is JSON such as {"pbc_flow":"42"}; the flow id may be a string or a
                // number because toString is used on it.
                Map<?, ?> config = JacksonUtil.readValue(targetEntryRow.getString("actionconfig_tag"), Map.class);
                Object flowId = config == null ? null : config.get("pbc_flow");
                if (flowId == null || flowId.toString().trim().isEmpty()) {
                    throw new KemException(KemCoreError.CoreError, "actionconfig_tag has no pbc_flow");
                }
                // The id is trimmed and parsed, so " 42 " starts flow 42. An id that is not a
                // number throws NumberFormatException, which the catch below turns into a failed
                // result.
                Map<String, Object> output = PbcFlowServiceHelper.startFlow(Long.parseLong(flowId.toString().trim()), input);
                return new TargetResult(input, output, true, null);
            }
            String name = actionType == null ? null : actionType.getString("name");
            throw new KemException(KemCoreError.CoreError, "action type “" + type + "” (" + name + ") is not supported");
        } catch (Exception e) {
            // A failure carries a null output, a false status and the exception.
            return new TargetResult(input, null, false, e);
        }
    }

    private static JsonHashMap getEventData(SubscriberContext ctx) {
        NodeOutput in = ctx.getNodeIn();
        // The previous node's output is used first. The event's raw data is used only when there
        // is no previous output.
        return in != null ? in.getOutput() : ctx.getInfo().getEvent().getData();
    }
}
