// Stand-in for the host open API's service context: the current thread's HTTP request and response.
package kd.bos.openapi.service.context;

import java.util.Map;

public class ServiceApiContext {

    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<Response> RESPONSE = new ThreadLocal<>();

    /** The current thread's request; an empty one is put in place when there is none. */
    public static Request getRequest() {
        Request request = REQUEST.get();
        if (request == null) {
            request = new Request();
            REQUEST.set(request);
        }
        return request;
    }

    /** Set by the host before the call; null clears it. */
    public static void setRequest(Request request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    /** The current thread's response; an empty one is put in place when there is none. */
    public static Response getResponse() {
        Response response = RESPONSE.get();
        if (response == null) {
            response = new Response();
            RESPONSE.set(response);
        }
        return response;
    }

    /** Set by the host before the call; null clears it. */
    public static void setResponse(Response response) {
        if (response == null) {
            RESPONSE.remove();
        } else {
            RESPONSE.set(response);
        }
    }

    public static class Request {

        private Map<String, String> httpQueryString;
        private Map<String, String> requestHeaders;
        private String httpRequestUrl;

        public Map<String, String> getHttpQueryString() {
            return httpQueryString;
        }

        public void setHttpQueryString(Map<String, String> httpQueryString) {
            this.httpQueryString = httpQueryString;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public void setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        public String getHttpRequestUrl() {
            return httpRequestUrl;
        }

        public void setHttpRequestUrl(String httpRequestUrl) {
            this.httpRequestUrl = httpRequestUrl;
        }
    }

    public static class Response {

        private Map<String, String> responseHeaders;

        public Map<String, String> getResponseHeaders() {
            return responseHeaders;
        }

        public void setResponseHeaders(Map<String, String> responseHeaders) {
            this.responseHeaders = responseHeaders;
        }
    }
}
