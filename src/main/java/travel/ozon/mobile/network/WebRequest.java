/*
 * Holds one HTTP call's URI, method, header list, optional body, retry permission and abort flag,
 * which WebRequestsPerformer reads on a worker thread to run the call. Setting a body switches the
 * method to Post, and the performer appends its default headers to the same list.
 */
package travel.ozon.mobile.network;

import android.net.Uri;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains request parameters, Urls etc.
 */
public final class WebRequest implements Abortable {

    /**
     * Volatile so that a flag set by abort() on one thread is seen by the worker thread that
     * checks isAborted() before each attempt.
     */
    private volatile boolean mAborted;
    private final URI mURI;
    private HttpMethod mHttpMethod = HttpMethod.Get;
    /**
     * A list, not a map: adding a name twice keeps both entries and getHeadersString shows both,
     * while setRequestProperty in applyHeadersToConnection leaves only the last value on the
     * connection.
     */
    private final List<Pair<String, String>> mHeaders = new ArrayList<>();
    private byte[] mBody;
    private boolean mAllowRetryOnIOException = true;

    public WebRequest(URI URI) {
        mURI = URI;
    }

    public URI getURI() {
        return mURI;
    }


    public static WebRequest fromUri(Uri uri) throws URISyntaxException {
        return new WebRequest(new URI(uri.toString()));
    }

    public void applyHeadersToConnection(final HttpURLConnection connection) {
        for (final Pair<String, String> header : mHeaders) {
            connection.setRequestProperty(header.first.toString(), header.second.toString());
        }
    }

    public String getHeadersString() {
        String result = "";
        for (final Pair<String, String> header : mHeaders) {
            result += header.first.toString() + ": " + header.second.toString() + "\n";
        }
        return result;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new Pair<>(name, value));
    }

    public void addHeader(String name, int value) {
        mHeaders.add(new Pair<>(name, Integer.toString(value)));
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        mHttpMethod = httpMethod;
    }

    public HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    /**
     * Forces Post; to send a body with Put, call setHttpMethod after setBody, because the reverse
     * order is overwritten here.
     */
    public void setBody(byte[] body) {
        mHttpMethod = HttpMethod.Post;
        mBody = body;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void disableRetryOnIOException() {
        mAllowRetryOnIOException = false;
    }

    public boolean isRetryOnIOExceptionAllowed() {
        return mAllowRetryOnIOException;
    }

    public boolean isAborted() {
        return mAborted;
    }

    @Override
    public void abort() {
        mAborted = true;
    }

    public enum HttpMethod {
        Get, Post, Put, Delete
    }
}
