/*
 * Lists the error codes and message templates used with KemException; the node entries take their
 * codes from the matching NodeType names, so START's code equals NodeType.START.name().
 */
package kd.isc.kem.core.exception;

import kd.isc.kem.common.exception.KemErrorTemplate;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.subscribe.definition.NodeType;

public enum KemCoreError implements KemErrorTemplate {

    /**
     * CORE 处理失败错误
     */
    CoreError("CoreError","{0}"),
    /**
     * Entries whose template is only "{0}" take their whole text from the message argument
     * supplied with the error.
     */
    ScriptError("ScriptError","{0}"),

    NOT_RECORD_LOG("NotRecordLog","{0}"),

    START(NodeType.START.name(),"start node execute error"),

    SOURCE(NodeType.SOURCE.name(),"source node execute error"),

    LOG(NodeType.LOG.name(),"log node execute error"),

    FILTER(NodeType.FILTER.name(),"filter node execute error"),

    TARGET(NodeType.TARGET.name(),"target node execute error"),


    PUBLISH_CUSTOM_EVENT_ERROR_CODE("kem.push.custom.evt.error","{0}"),
    ;

    //错误码
    private final String code;

    //错误信息
    private final String messageTemplate;


    /**
     * Both the code and the template are checked as non-blank when each constant is created.
     */
    KemCoreError(String code, String messageTemplate) {
        KemAssert.notBlank(code,"code must not be null");
        KemAssert.notBlank(messageTemplate,"messageTemplate must not be null");
        this.code = code;
        this.messageTemplate = messageTemplate;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessageTemplate() {
        return messageTemplate;
    }


}
