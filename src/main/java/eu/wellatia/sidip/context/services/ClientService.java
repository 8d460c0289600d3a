/*
 * Sends HTTPS GET and POST requests to one server whose address and port come from properties. The
 * TLS context is built from a keystore bundled as a raw resource, which supplies both the client
 * keys and the trusted certificates. doStart must finish before any request, because it sets the
 * address, port, socket factory and host name verifier that get and post read. request picks one
 * of four inner wrappers: it runs the exchange on an ActionService worker or on the caller's
 * thread, and delivers the callback either directly or through a post. Each wrapper calls get or
 * post according to the request's method, parses the body, catches any failure, and hands the
 * result or the exception to the request's callback.
 */
package eu.wellatia.sidip.context.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import eu.wellatia.sidip.R;
import eu.wellatia.sidip.context.annotations.Service;
import eu.wellatia.sidip.context.interfaces.Executable;
import eu.wellatia.sidip.context.interfaces.OnRequestFinishedCallback;
import eu.wellatia.sidip.context.interfaces.Postable;
import eu.wellatia.sidip.context.interfaces.Processable;
import eu.wellatia.sidip.context.tools.Request;
import eu.wellatia.sidip.model.properties.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Communicates with a server using secured SSL/TLS connection.
 */
public final class ClientService extends BaseService {

    /**
     * Log tag, used only when SameThreadRequest catches an exception thrown by a callback.
     */
    private static final String TAG = "ClientService";
    /**
     * Runs the background wrappers and posts callbacks for SameThreadRequestWithUiPost.
     */
    @Service
    private ActionService actionService;
    /**
     * Read only in doStart, for the server address, port and keystore password.
     */
    @Service
    private PropertiesService propertiesService;
    /**
     * Null until doStart runs; get and post install it on every connection.
     */
    private SSLSocketFactory socketFactory;
    private HostnameVerifier verifier;
    /**
     * Used both to build every URL and as the only host name the verifier accepts, compared
     * ignoring case.
     */
    private String address;
    private int port;

    ClientService(Context context) {
        super(context);
    }

    @Override
    protected void doStart() throws Exception {
        address = propertiesService.getString(Key.SERVER_ADDRESS);
        port = propertiesService.getInteger(Key.SERVER_PORT);

        // The bundled resource must be in the platform's default keystore type, or load throws.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream keyStoreInputStream = getContext().getResources().openRawResource(R.raw.android);

        // The stream is closed in finally even when load fails, for example on a wrong password.
        try {
            keyStore.load(keyStoreInputStream, propertiesService.getString(Key.KEYSTORE).toCharArray());
        } finally {
            keyStoreInputStream.close();
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks the private keys, so the keystore and key passwords must
        // match.
        keyManagerFactory.init(keyStore, propertiesService.getString(Key.KEYSTORE).toCharArray());

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is limited to certificates in this keystore; the platform's default trust anchors
        // are not consulted.
        trustManagerFactory.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

        socketFactory = sslContext.getSocketFactory();
        // Accepts only the configured server address as host name
        verifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return address.equalsIgnoreCase(s);
            }
        };
    }

    /**
     * Chooses how the exchange and the callback are scheduled. With background false, the network
     * call blocks the calling thread for up to the 10-second connect and read timeouts. For
     * example, request(r, false, true) fetches on the caller's thread and then hands the callback
     * to actionService.post.
     */
    public <T> void request(Request<T> request, boolean background, boolean post) {
        if (background) {
            if (post) {
                actionService.process(new NewBackgroundThreadRequestWithUiPost<>(request));
            } else {
                actionService.execute(new NewBackgroundThreadRequest<>(request));
            }
        } else {
            if (post) {
                new SameThreadRequestWithUiPost<>(request).request();
            } else {
                new SameThreadRequest<>(request).request();
            }
        }
    }

    /**
     * Default mode: the exchange runs in the background and the result is posted.
     */
    public <T> void request(Request<T> request) {
        request(request, true, true);
    }

    /**
     * Runs through actionService.execute and calls onPost itself at the end of onExecute, so the
     * callback runs on the same worker thread. An exception thrown by the callback propagates out
     * of onExecute.
     */
    private class NewBackgroundThreadRequest<T> implements Executable {

        private Request<T> request;
        private Exception exception;
        private T response;

        private NewBackgroundThreadRequest(Request<T> request) {
            this.request = request;
        }

        @Override
        public void onExecute() throws Exception {
            try {
                // A null method makes the switch throw NullPointerException, which is caught and
                // reported through onRequestFailed. A method with no case here leaves response
                // null, so onResponse receives null.
                switch (request.getMethod()) {
                    case GET:
                        response = request.parse(ClientService.this.get(request));
                        break;
                    case POST:
                        response = request.parse(ClientService.this.post(request));
                        break;
                }
            } catch (Exception e) {
                // Network, HTTP status and parse errors are kept for onPost instead of escaping,
                // so the callback always learns of a failed exchange.
                this.exception = e;
            }
            onPost();
        }

        /**
         * Exactly one of the two callback methods fires; when no callback is set, the result is
         * dropped.
         */
        public void onPost() throws Exception {
            OnRequestFinishedCallback<T> onRequestFinishedCallback = request.getOnRequestFinishedCallback();

            if (onRequestFinishedCallback != null) {
                if (this.exception != null) {
                    onRequestFinishedCallback.onRequestFailed(this.exception);
                } else {
                    onRequestFinishedCallback.onResponse(response);
                }
            }
        }
    }

    /**
     * Unlike NewBackgroundThreadRequest, onExecute only stores the result. Delivery relies on
     * ActionService.process calling onPost afterwards, and the exception and response fields carry
     * the outcome between the two calls.
     */
    private class NewBackgroundThreadRequestWithUiPost<T> implements Processable {

        private Request<T> request;
        private Exception exception;
        private T response;

        private NewBackgroundThreadRequestWithUiPost(Request<T> request) {
            this.request = request;
        }

        @Override
        public void onExecute() throws Exception {
            try {
                switch (request.getMethod()) {
                    case GET:
                        response = request.parse(ClientService.this.get(request));
                        break;
                    case POST:
                        response = request.parse(ClientService.this.post(request));
                        break;
                }
            } catch (Exception e) {
                this.exception = e;
            }
        }

        @Override
        public void onPost() throws Exception {
            OnRequestFinishedCallback<T> onRequestFinishedCallback = request.getOnRequestFinishedCallback();

            if (onRequestFinishedCallback != null) {
                if (this.exception != null) {
                    onRequestFinishedCallback.onRequestFailed(this.exception);
                } else {
                    onRequestFinishedCallback.onResponse(response);
                }
            }
        }
    }

    /**
     * Does the exchange and delivers the callback on the caller's thread before request() returns.
     */
    private class SameThreadRequest<T> {

        private Request<T> request;
        private Exception exception;
        private T response;

        private SameThreadRequest(Request<T> request) {
            this.request = request;
        }

        /**
         * onExecute catches its own exchange errors, so this catch only sees exceptions thrown
         * from the callback in onPost; they are logged, not rethrown.
         */
        private void request() {
            try {
                onExecute();
                onPost();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        private void onExecute() throws Exception {
            try {
                switch (request.getMethod()) {
                    case GET:
                        response = request.parse(ClientService.this.get(request));
                        break;
                    case POST:
                        response = request.parse(ClientService.this.post(request));
                        break;
                }
            } catch (Exception e) {
                this.exception = e;
            }
        }

        private void onPost() throws Exception {
            OnRequestFinishedCallback<T> onRequestFinishedCallback = request.getOnRequestFinishedCallback();

            if (onRequestFinishedCallback != null) {
                if (this.exception != null) {
                    onRequestFinishedCallback.onRequestFailed(this.exception);
                } else {
                    onRequestFinishedCallback.onResponse(response);
                }
            }
        }
    }

    /**
     * Runs the exchange on the caller's thread, then defers only the callback by wrapping onPost
     * in a Postable for actionService.post.
     */
    private class SameThreadRequestWithUiPost<T> {

        private Request<T> request;
        private Exception exception;
        private T response;

        private SameThreadRequestWithUiPost(Request<T> request) {
            this.request = request;
        }

        private void request() {
            onExecute();

            Postable postable = new Postable() {
                @Override
                public void onPost() throws Exception {
                    SameThreadRequestWithUiPost.this.onPost();
                }
            };

            actionService.post(postable);
        }

        /**
         * Declares no checked exception because every failure is stored in the exception field.
         */
        private void onExecute() {
            try {
                switch (request.getMethod()) {
                    case GET:
                        response = request.parse(ClientService.this.get(request));
                        break;
                    case POST:
                        response = request.parse(ClientService.this.post(request));
                        break;
                }
            } catch (Exception e) {
                this.exception = e;
            }
        }

        private void onPost() throws Exception {
            OnRequestFinishedCallback<T> onRequestFinishedCallback = request.getOnRequestFinishedCallback();

            if (onRequestFinishedCallback != null) {
                if (this.exception != null) {
                    onRequestFinishedCallback.onRequestFailed(this.exception);
                } else {
                    onRequestFinishedCallback.onResponse(response);
                }
            }
        }
    }

    private synchronized String get(Request request) throws Exception {
        InputStream in = null;
        HttpsURLConnection conn = null;
        String response = null;

        try {
            String requestQuery = request.getQuery();
            URL url = null;

            if (requestQuery != null) {
                url = new URL(String.format("https://%s:%d/%s?%s", address, port, request.getFunction(), Uri.encode(requestQuery, "=-:&")));
            } else {
                url = new URL(String.format("https://%s:%d/%s", address, port, request.getFunction()));
            }

            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(verifier);
            // 10 seconds converts to 10000 ms; connecting and reading are each limited separately.
            conn.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
            conn.setReadTimeout((int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
            // The verb comes from the request, so this method sends whatever method name the
            // request carries.
            conn.setRequestMethod(request.getMethod().name());

            // Reading the status code sends the request and waits for the reply.
            int responseCode = conn.getResponseCode();

            // Only status 200 returns a body; every other code, including 204, becomes an
            // IOException with the code and URL.
            if (responseCode == 200) {
                in = conn.getInputStream();
                // "\\A" matches only at the start of input, so next() returns the whole body as
                // one string; an empty body gives null.
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                response = s.hasNext() ? s.next() : null;
            } else {
                throw new IOException(String.format("Server returned HTTP response code %d form URL: %s", responseCode, url.toExternalForm()));
            }
        } finally {
            // Runs on success and on error, so the stream is closed and the connection released
            // either way.
            if (in != null) {
                in.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Sends the request's query as a JSON body rather than in the URL. A null query makes getBytes
     * throw NullPointerException, which the wrappers report through onRequestFailed.
     */
    private synchronized String post(Request request) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection conn = null;
        String response = null;

        try {
            URL url = new URL(String.format("https://%s:%d/%s", address, port, request.getFunction()));

            conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(verifier);
            conn.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
            conn.setReadTimeout((int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
            conn.setRequestMethod(request.getMethod().name());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Headers, method and output must be set before connect; after it they can no longer
            // be changed.
            conn.connect();

            String query = request.getQuery();

            out = conn.getOutputStream();
            // The body is encoded as UTF-8 to match the JSON content type.
            out.write(query.getBytes("UTF-8"));
            out.flush();

            // Reading the status code completes the upload and waits for the reply.
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                in = conn.getInputStream();
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                response = s.hasNext() ? s.next() : null;
            } else {
                throw new IOException(String.format("Server returned HTTP response code %d form URL: %s", responseCode, url.toExternalForm()));
            }
        } finally {
            // The output stream is closed even when writing or reading the response fails.
            if (out != null) {
                out.close();
            }

            if (in != null) {
                in.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }
}
