package kd.isc.kem.common.model;

import kd.bos.workflow.message.api.MessageInfo;

/**
 * A message of the module for the host's message centre.
 */
public class KemMessageInfo extends MessageInfo {
}
