/*
 * Acts as a JUnit rule around each test. before starts a plain server and a proxy that terminates
 * TLS; both answer from pages and log into requests. It also points the JVM's https proxy and
 * trust settings at them, and after clears the proxy settings and stops both servers. Static
 * helpers run the main looper until a condition holds, pick out started activities, and drive a
 * started DownloadService to completion.
 */
package com.downloader.mobialldownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Local replacements for the web: a plain server for the links a user types, and an HTTPS tunnel
 * proxy, trusted through a test CA, that answers for the fixed https hosts the code names. Pages
 * are looked up by path. It also clears the state the app keeps in statics between tests.
 */
public class FakeWeb extends ExternalResource {

    /**
     * A test CA that can sign only leaf certificates. It is static so that the trust store,
     * written once, keeps matching it.
     */
    private static final HeldCertificate CA = new HeldCertificate.Builder().certificateAuthority(0).build();
    /**
     * One leaf certificate naming all three hosts, so the proxy can answer TLS for any of them.
     */
    private static final HeldCertificate HOSTS = new HeldCertificate.Builder().signedBy(CA)
            .addSubjectAlternativeName("www.dailymotion.com")
            .addSubjectAlternativeName("twittervideodownloaderpro.com")
            .addSubjectAlternativeName("player.vimeo.com").build();
    private static File trustStore;

    /**
     * Concurrent because server threads read pages and write requests while the test thread runs.
     */
    final Map<String, MockResponse> pages = new ConcurrentHashMap<>();
    /**
     * Keeps only the last request for each path; a repeated path overwrites the earlier entry.
     */
    final Map<String, RecordedRequest> requests = new ConcurrentHashMap<>();
    private final MockWebServer site = new MockWebServer();
    private final MockWebServer proxy = new MockWebServer();

    @Override
    protected void before() throws Throwable {
        // Clears the static shared text, so a link from one test cannot fill the field in the
        // next.
        HomeActivity.receivedText = null;
        site.setDispatcher(dispatcher(false));
        site.start();
        proxy.setDispatcher(dispatcher(true));
        // true makes this a tunnel proxy: it accepts CONNECT and then speaks TLS with the HOSTS
        // certificate.
        proxy.useHttps(new HandshakeCertificates.Builder().heldCertificate(HOSTS).build().sslSocketFactory(), true);
        proxy.start();
        // HttpsURLConnection clients, such as DownloadService's https connections, trust the test
        // CA through this default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CA.certificate()).build().sslSocketFactory());
        if (trustStore == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("ca", CA.certificate());
            trustStore = File.createTempFile("trust", ".p12");
            trustStore.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(trustStore)) {
                store.store(out, "secret".toCharArray());
            }
        }
        // For clients that read the JVM trust-store properties instead of HttpsURLConnection's
        // default factory.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // Only https goes through the proxy; plain http links to site connect directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
    }

    @Override
    protected void after() {
        // Cleared so that a later test does not route https to a port that has been shut down.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try {
            site.shutdown();
            proxy.shutdown();
        } catch (Exception ignored) {
        }
    }

    private Dispatcher dispatcher(boolean tunnel) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answers the tunnel request with an empty 200, keeping it out of requests and
                // pages.
                if (request.getMethod().equals("CONNECT")) {
                    return new MockResponse();
                }
                requests.put(request.getPath(), request);
                MockResponse page = pages.get(request.getPath());
                return page != null ? page : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                // Upgrades the tunnel socket to TLS after each CONNECT answer; the plain server
                // keeps the default policy.
                return tunnel ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : super.peek();
            }
        };
    }

    /** The address of a path on the plain server, as a user would type it. */
    String url(String path) {
        return site.url(path).toString();
    }

    void page(String path, String body) {
        pages.put(path, new MockResponse().setBody(body));
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds of real time, sleeping 10 ms each round so background threads
        // can make progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the virtual clock by 10 ms and runs due main-thread tasks, such as
            // DownloadService's final post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The next activity the app started, of the given class. */
    static Intent started(Class<?> activity) {
        // Consumes started intents of other classes along the way; returns null if none match.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Does the host's part for the download service the app starts, and returns the text of the
     * file it saved.
     */
    static String download() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedService() != null);
        Intent intent = app.getNextStartedService();
        // startId 1 makes the notification id 1 and lets stopSelf(1) stop the service.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        until(() -> shadowOf(service).isStoppedBySelf());
        // A failed download deletes the file, so readAllBytes then throws instead of returning
        // text.
        File file = new File(DownloadService.getVideoFolder(service), HomeActivity.getFilenameFromURL(intent.getStringExtra("url")));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
