/*
 * Runs WebRequests on a fixed thread pool over HttpURLConnection and hands each outcome to the
 * request's WebResponseHandler. sendRequest queues a worker that calls processRequest.
 * processRequest checks the abort flag and the network, adds default headers, writes any body and
 * passes the response stream to handler.parse; failures become network, server or unknown errors.
 * A 301 or 302 re-enters processRequest with the resolved Location, and an IOException is retried
 * on the same thread after a fixed wait.
 */
package travel.ozon.mobile.network;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import travel.ozon.mobile.Environment;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.StethoHelper;
import travel.ozon.mobile.view.common.DevActivity;

public class WebRequestsPerformer {

    public static final String TAG = "WebService";
    /**
     * Counts attempts, not retries: the first call starts at 1 and retries continue while the
     * count differs from 3. So a request gets at most three attempts and two waits of
     * RETRY_TIMEOUT.
     */
    private static final int RETRY_ON_IO_EXCEPTION_COUNT = 3;
    private static int CONNECTION_TIMEOUT_MILLIS;
    private static int READ_TIMEOUT_MILLIS;
    /**
     * Milliseconds slept before each retry; three failed attempts cost a worker 14 seconds of
     * waiting on top of each attempt's own time.
     */
    private static final int RETRY_TIMEOUT = 7 * 1000;
    public static final int COUNT_THREADS;

    static {
        // build type is compared against "stage"
        if ("release".equals("stage")) {
            CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
            READ_TIMEOUT_MILLIS = 60 * 1000;
        } else {
            CONNECTION_TIMEOUT_MILLIS = 15 * 1000;
            READ_TIMEOUT_MILLIS = 30 * 1000;
        }
        COUNT_THREADS =  Environment.getCpuCount();
    }

    private final Random mRandom = new Random();
    private Context mContext;
    private ExecutorService mExecutor;

    public WebRequestsPerformer(Context context) {
        mContext = context;
        // Threads run at priority 2, below Thread.NORM_PRIORITY (5), so network work yields to
        // normal-priority threads where the scheduler honours priorities.
        mExecutor = Executors.newFixedThreadPool(COUNT_THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(r);
                thread.setPriority(2);
                return thread;
            }
        });
    }

    public void sendRequest(WebRequest request, WebResponseHandler responseHandler) {
        final WebWorker worker = new WebWorker(new RequestResponsePair(request, responseHandler));
        mExecutor.execute(worker);
    }

    public void shutdown(){
        mExecutor.shutdown();
    }

    private void processRequest(final URI uri, final WebRequest request, final WebResponseHandler handler) {
        processRequest(uri, request, handler, 1);
    }

    private void processRequest (final URI uri, final WebRequest request, final WebResponseHandler handler, final int tryAfterIOExceptionCount) {
        // The abort flag is read only on entry, so abort() stops a pending attempt, retry or
        // redirect but not a connection already in progress.
        if (request.isAborted())  return;

        // Stays null until the server answers, so failures that happen before any response reach
        // the handlers with a null code.
        Integer responseCode = null;

        if (!CommonUtils.isNetworkAvailable(mContext)) {
            // A missing network is reported once as a network error and never enters the
            // IOException retry path.
            handleNetworkError(request, handler, responseCode, new IOException("Network is not available"));
        } else {

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            StethoHelper.getInstance().createWebManager(uri);
            try {
                final URL url = new URL(uri.toString());
                
                // Developer switches: BAD_CONNECTION fails about one attempt in three at random,
                // and a non-empty DROP_URL fails any URI containing that text. Both throw
                // IOException, so they follow the same retry logic as a real failure.
                if (DevActivity.BAD_CONNECTION.isOn() && mRandom.nextInt(3) == 0
                        || !DevActivity.DROP_URL.getText().isEmpty() && uri.toString().contains(DevActivity.DROP_URL.getText())) {
                    throw new IOException("Oops! Bad connection!");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // The connection follows no redirects itself; 301 and 302 are handled below, so
                // each hop passes through processRequest with this request's headers and abort
                // check.
                connection.setInstanceFollowRedirects(false);

                request.applyHeadersToConnection(connection);

                // Each default is set only if absent and is also appended to the request's list.
                // That lets the log show it and lets a redirect or retry reapply it; e.g. on the
                // next attempt the list already holds Accept-Charset, so this branch is skipped.
                if (connection.getRequestProperty("Accept-Charset") == null) {
                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    request.addHeader("Accept-Charset", "UTF-8");
                }

                if (connection.getRequestProperty("Accept-Encoding") == null) {
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    request.addHeader("Accept-Encoding", "gzip");
                }
                if (connection.getRequestProperty("Accept") == null) {
                    connection.setRequestProperty("Accept", "application/json, text/javascript, */*");
                    request.addHeader("Accept", "application/json, text/javascript, */*");
                }

                if (request.getBody() != null) {
                    if (connection.getRequestProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; ");
                        request.addHeader("Content-Type", "application/x-www-form-urlencoded; ");
                    }
                    if (connection.getRequestProperty("Content-Length") == null) {
                        final String contentLength = Integer.toString(request.getBody().length);
                        connection.setRequestProperty("Content-Length", contentLength);
                        request.addHeader("Content-Length", contentLength);
                    }
                }

                CommonUtils.logD(TAG, "Request start:    " + uri.toString() + "\nHeaders:\n" + request.getHeadersString()
                                + (request.getBody() == null ? "" : ("Body:\n" + new String(request.getBody(), "UTF8"))) + "\n---------------"
                );

                StethoHelper.getInstance().setConnection(connection);
                StethoHelper.getInstance().createRequestEntity(request.getBody());

                switch (request.getHttpMethod()) {
                    case Get:
                        connection.setRequestMethod("GET");
                        break;

                    case Post:
                        connection.setRequestMethod("POST");
                        break;

                    case Put:
                        connection.setRequestMethod("PUT");
                        break;

                    case Delete:
                        connection.setRequestMethod("DELETE");
                        break;
                }

                if (request.getBody() != null) {
                    writeBody(request, connection);
                }
                StethoHelper.getInstance().connect();

                responseCode = connection.getResponseCode();

                // A non-2xx code reads the error stream instead, so server error bodies reach the
                // handler through the same parse call.
                final boolean successResponseCode = isSuccessfulResponse(responseCode);
                if (successResponseCode) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                inputStream = StethoHelper.getInstance().intercept(inputStream);

                // Decompressed only when the response declares gzip, because Accept-Encoding was
                // set by hand above.
                if ("gzip".equals(connection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                // Developer delay in seconds, slept after the response arrives and before it is
                // handed on; an interruption here lands in the generic Exception branch as a
                // server error.
                if (DevActivity.CONNECTION_DELAY.getNumberFromText(0) != 0) {
                    Thread.sleep(1000 * DevActivity.CONNECTION_DELAY.getNumberFromText(0));
                }

                // Location is resolved against the current URI, so a relative path works. The
                // recursive call restarts the attempt count at 1 and finishes on this thread
                // before the finally below closes this connection.
                if (responseCode == 301 || responseCode == 302) {
                    String redirect = connection.getHeaderField("Location");
                    processRequest(uri.resolve(new URI(redirect)), request, handler);
                } else {
                    // The stream is closed in finally as soon as parse returns, so the handler
                    // must consume it inside parse.
                    if (handler != null) handler.parse(request, inputStream, responseCode);
                }

            } catch (final FileNotFoundException | MalformedURLException | URISyntaxException e) {
                // FileNotFoundException and MalformedURLException extend IOException but are
                // caught first, so they become unknown errors and are never retried;
                // URISyntaxException comes from an unparsable redirect Location.
                handleUnknownError(request, handler, responseCode, e);
            } catch (final IOException e) {
                StethoHelper.getInstance().handleError(e);
                // Retries unless the request disabled retries or this was the third attempt; the
                // sleep and the retry both run inside this catch. An exhausted or disabled retry
                // is reported as a server error, not a network error.
                if (request.isRetryOnIOExceptionAllowed() && tryAfterIOExceptionCount != RETRY_ON_IO_EXCEPTION_COUNT) {
                    CommonUtils.sleep(RETRY_TIMEOUT);
                    processRequest(uri, request, handler, tryAfterIOExceptionCount + 1);
                } else
                    handleServerError(request, handler, responseCode, e);
            } catch (final Exception e) {
                handleServerError(request, handler, responseCode, e);
            } finally {
                if (connection != null) connection.disconnect();
                CommonUtils.closeQuietly(inputStream);
            }
        }
    }

    public static boolean isSuccessfulResponse(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Fixed-length streaming sends the body with a known length instead of buffering it first. Any
     * write failure is logged and rethrown as a new IOException, which processRequest treats as
     * retryable.
     */
    private void writeBody(WebRequest request, HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        OutputStream out = null;
        try {
            connection.setFixedLengthStreamingMode(request.getBody().length);
            out = connection.getOutputStream();
            out.write(request.getBody());
            out.flush();
        } catch (IOException e) {
            CommonUtils.logE(TAG, e.getMessage());
            throw new IOException("Write body error");
        } finally {
            CommonUtils.closeQuietly(out);
        }
    }

    /**
     * Each handle method does nothing when the handler is null, so the outcome is silently
     * dropped.
     */
    private void handleNetworkError(WebRequest request, WebResponseHandler handler, Integer responseCode, Exception e) {
        if (handler != null)
            handler.sendNetworkError(request, responseCode, e);
    }

    private void handleServerError(WebRequest request, WebResponseHandler handler, Integer responseCode, Exception e) {
        if (handler != null)
            handler.sendServerError(request, responseCode, e);
    }

    private void handleUnknownError(WebRequest request, final WebResponseHandler handler, Integer responseCode, Exception e) {
        if (handler != null)
            handler.sendUnknownError(request, responseCode, e);
    }

    private class RequestResponsePair {
        final WebRequest request;
        final WebResponseHandler responseHandler;

        private RequestResponsePair(WebRequest request, WebResponseHandler responseHandler) {
            this.request = request;
            this.responseHandler = responseHandler;
        }
    }

    private class WebWorker implements Runnable {
        private final RequestResponsePair mPair;

        public WebWorker(RequestResponsePair pair) {
            mPair = pair;
        }

        @Override
        public void run() {
            WebRequestsPerformer.this.processRequest(mPair.request.getURI(), mPair.request, mPair.responseHandler);
        }
    }
}
