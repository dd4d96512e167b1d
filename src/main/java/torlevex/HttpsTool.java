/*
 * Builds an Apache HttpClient whose https connections trust a single X.509 CA certificate read
 * from the stream given to the constructor. The constructor turns that stream into a one-entry
 * KeyStore through getKeyStore and stores it in the static field key. createHttpClient then wraps
 * key in an SSLSocketFactoryEx, which makes its sockets from a TLS context initialised with trust
 * managers from key. An instance must therefore be constructed before createHttpClient is called.
 * readStream is a separate helper that does not touch this state.
 */
package torlevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpsTool {

    /**
     * Static, so every instance and every SSLSocketFactoryEx uses the key store of the most
     * recently constructed HttpsTool.
     */
    public static KeyStore key;
    public InputStream caInput = null;
    public HttpsTool(InputStream caInput) {
        this.caInput = caInput;
        try {

            // getKeyStore reads and closes caInput, so the certificate can be loaded only once per
            // stream; if it throws, key keeps its previous value, which is null on first use.
            key = getKeyStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream one byte at a time until read returns -1 and decodes the bytes with the
     * platform default charset; on an IOException the bytes read so far are dropped and "" is
     * returned.
     */
    public static String readStream(InputStream istream){

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try {
            int i = istream.read();
            while(i != -1)
            {
                bo.write(i);
                i = istream.read();
            }

            return bo.toString();
        } catch (IOException e) {

        }
        return "";
    }

    public HttpClient createHttpClient() {

        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params,"ISO-8859-1");
        // Makes the client send "Expect: 100-continue" and wait for the server's interim reply
        // before sending a request body.
        HttpProtocolParams.setUseExpectContinue(params, true);

        SSLSocketFactory sf = null;

        try {

            // key is passed to the superclass constructor and is also read again as a field inside
            // SSLSocketFactoryEx.
            sf = new SSLSocketFactoryEx(key);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        SchemeRegistry registry = new SchemeRegistry();
        // Only the https scheme on port 443 is registered, so this client has no scheme for plain
        // http URLs.
        registry.register(new Scheme("https", sf, 443));
        // The thread-safe connection manager lets one returned client serve requests from several
        // threads.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    }

    /**自定义SSL Factory*/

    private class SSLSocketFactoryEx extends SSLSocketFactory {

        SSLContext sslContext;

        public SSLSocketFactoryEx(KeyStore keyStore) throws KeyManagementException,
                UnrecoverableKeyException, NoSuchAlgorithmException,
                KeyStoreException {

            super(keyStore);

            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
                // Trust is taken from the static key rather than the keyStore parameter; in
                // createHttpClient they are the same object.
                tmf.init(key);
                sslContext = SSLContext.getInstance("TLS");
                // A null key manager array means no client certificate is presented; only the
                // server's chain is checked against key.
                sslContext.init(null, tmf.getTrustManagers(), null);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        /**
         * Used to layer TLS over an already-connected socket; both overrides take their sockets
         * from sslContext instead of the superclass's own context.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

    }

    /**加载Keystore*/

    public KeyStore getKeyStore() throws Exception {

        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            // Closing in finally releases the stream even when the certificate fails to parse.
            caInput.close();
        }

// Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null input creates an empty store, which must be done before
        // setCertificateEntry; the single certificate is stored under the alias "ca".
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        return keyStore;
    }


}
