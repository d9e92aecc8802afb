package com.garvitra.android.GarviTra.Utility;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the app's API; POST sends the parameters as a form, GET adds them to the URL.
 * The system property crewapp.api.base, when set, takes the place of https://api.crewapp.example.
 */
public class HttpRequest {
    public enum HttpMethod {GET, POST}

    static final String API_BASE = "https://api.crewapp.example";

    private final String url;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private HttpMethod method = HttpMethod.GET;

    public HttpRequest(String url) {
        String base = System.getProperty("crewapp.api.base");
        this.url = base != null && url.startsWith(API_BASE) ? base + url.substring(API_BASE.length()) : url;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /** Sends the request and returns the response body as text. */
    public String execute() throws IOException {
        GenericUrl target = new GenericUrl(url);
        com.google.api.client.http.HttpRequest request;
        if (method == HttpMethod.POST) {
            request = new NetHttpTransport().createRequestFactory()
                    .buildPostRequest(target, new UrlEncodedContent(parameters));
        } else {
            target.putAll(parameters);
            request = new NetHttpTransport().createRequestFactory().buildGetRequest(target);
        }
        HttpResponse response = request.setThrowExceptionOnExecuteError(false).execute();
        try {
            return response.parseAsString();
        } finally {
            response.disconnect();
        }
    }
}
