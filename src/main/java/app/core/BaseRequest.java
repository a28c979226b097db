/*
 * Builds a multipart/form-data body for a Volley request from two sources a subclass supplies:
 * getParams() for text fields and getFileParts() for files. getBody() writes every part with the
 * per-instance boundary that getBodyContentType() also announces, so the header and the body
 * always agree. The reply bytes are decoded to text in parseNetworkResponse and then passed to the
 * stored listener by deliverResponse.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request sent as multipart/form-data: one part per field of getParams(), then one per
 * file of getFileParts(). The answer is delivered to the listener as text.
 */
public abstract class BaseRequest extends Request<String> {
    public final Response.Listener listener;
    /**
     * Taken once per request from the clock, so every part and the closing line use the same text.
     */
    public final String boundary = "----AstvBoundary" + System.currentTimeMillis();

    public BaseRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Files to send, keyed by form field name.
     */
    public abstract Map<String, FilePart> getFileParts();

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getParams() may return null, in which case no text fields are written.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> field : params.entrySet()) {
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n");
            }
        }
        // getFileParts() must not return null; an empty map gives a body with only the text fields
        // and the closing boundary.
        for (Map.Entry<String, FilePart> file : getFileParts().entrySet()) {
            FilePart part = file.getValue();
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.contentType() + "\r\n\r\n");
            // Raw file bytes go in unchanged; only the header lines around them are text.
            body.write(part.data, 0, part.data.length);
            write(body, "\r\n");
        }
        // The closing boundary carries two trailing dashes and marks the end of the multipart
        // body.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    /**
     * All header and field text is encoded as UTF-8, so non-ASCII field names and values are sent
     * as UTF-8 bytes.
     */
    public static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // Decodes with the charset named by the response headers; if that name is not
            // supported, the platform default charset is used instead.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    /**
     * One file of the form: its file name and bytes. The part's type follows the file name.
     */
    public static class FilePart {
        public final String fileName;
        public final byte[] data;

        public FilePart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String contentType() {
            String type = URLConnection.guessContentTypeFromName(fileName);
            return type != null ? type : "application/octet-stream";
        }
    }
}
