package testsupport;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import fi.iki.elonen.NanoHTTPD;

/**
 * What the tests share: a loopback HTTP server answering each path with what a function gives for
 * it (404 for null or a path made missing), keeping the paths and raw queries asked for and holding
 * a path until it is released; and a wait that runs the main looper while worker threads go on.
 */
public class Loopback extends NanoHTTPD {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> queries = new CopyOnWriteArrayList<>();
    public final Set<String> missing = ConcurrentHashMap.newKeySet();
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    private final Function<String, String> bodies;

    public Loopback(Function<String, String> bodies) throws IOException {
        super("127.0.0.1", 0);
        this.bodies = bodies;
        start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        requests.add(path);
        queries.add(session.getQueryParameterString());
        try {
            CountDownLatch gate = gates.get(path);
            if (gate != null) {
                gate.await(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String body = missing.contains(path) ? null : bodies.apply(path);
        return body == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
                : newFixedLengthResponse(Response.Status.OK, "application/octet-stream", body);
    }

    public void hold(String path) {
        gates.put(path, new CountDownLatch(1));
    }

    public void release(String path) {
        gates.get(path).countDown();
    }

    @Override
    public void stop() {
        for (CountDownLatch gate : gates.values()) {
            gate.countDown();
        }
        super.stop();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor("condition", condition);
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
