package kd.isc.kem.core.event.webhook.push;

import java.util.HashMap;

/**
 * @description: Kem推送webhook事件帮助类
 */
public class KemWebhookEventHelper {
    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    private static final int TIMEOUT = 60000;

    public static Object push(String webhookUrl, HashMap<String, Object> body, HashMap<String, Object> header){


        return null;
    }

    public static Object push(long linkId, HashMap<String, Object> body, HashMap<String, Object> header){


        return null;
    }

    /**
     * Takes either target form of the two overloads above, a webhook URL or a link id, as one
     * parameter.
     */
    public static Object push(Object webhookUrlOrLinkId, HashMap<String, Object> body, HashMap<String, Object> header){

        return null;
    }

}
