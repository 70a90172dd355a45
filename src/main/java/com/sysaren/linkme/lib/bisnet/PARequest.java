/*
 * Runs one blocking HTTP form request and maps the JSON answer onto the caller's class. A subclass
 * gives the method and URL and declares its parameters as public @RequestParameter fields. exec
 * calls send, which reads those fields by reflection, posts them URL-encoded and parses the body
 * with Gson; exec then reports success or the caught exception to the callback.
 */
package com.sysaren.linkme.lib.bisnet;

import com.google.gson.Gson;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class PARequest<T> {

    private final Class<T> responseClass;
    private final IRequestCallBack<T> callBack;

    public PARequest(Class<T> responseClass, IRequestCallBack<T> callBack) {
        this.responseClass = responseClass;
        this.callBack = callBack;
    }

    protected abstract String getReqMethod();

    protected abstract String getReqUrl();

    /**
     * Sends the @RequestParameter fields as a form and hands the parsed answer, or what failed, to
     * the callback on this thread.
     */
    public void exec() {
        // The success callback is outside the try, so an exception thrown by the handler
        // propagates instead of causing a second, failure callback.
        T response;
        try {
            response = send();
        } catch (Exception e) {
            // Any failure ends here: no connection, an HTTP error status (getInputStream throws on
            // it), or JSON that Gson cannot map.
            callBack.onResponse(new BaseStatus(false, e), null);
            return;
        }
        callBack.onResponse(new BaseStatus(true, null), response);
    }

    private T send() throws Exception {
        StringBuilder form = new StringBuilder();
        // getFields lists only public fields, inherited ones included, in no set order, so the
        // pair order can vary. Null values are left out.
        for (Field field : getClass().getFields()) {
            Object value = field.get(this);
            if (field.isAnnotationPresent(RequestParameter.class) && value != null) {
                // For example, deviceID "d 1" and nonce "ab" give deviceID=d+1&nonce=ab; & goes
                // only before the second and later pairs.
                form.append(form.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode(field.getName(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getReqUrl()).openConnection();
        try {
            connection.setRequestMethod(getReqMethod());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, responseClass);
            }
        } finally {
            connection.disconnect();
        }
    }
}
