/*
 * Tests build it with the broadcast actions to watch, and a receiver records each matching local
 * broadcast. await and until call step over and over. step runs each service the app asked to
 * start, idles every looper so queued work and broadcast deliveries happen, and sleeps briefly so
 * other threads can progress. serve starts a local HttpServer, and close unregisters the receiver
 * once a test ends.
 */
package com.teldavel.kpp2020gas;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

// Does Android's part for the tests and the example: delivers the services that the app starts,
// runs the loopers, records the app's local broadcasts, and serves files over HTTP on this machine.
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the receiver can add while await iterates and await can remove inside its
     * own loop.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    boolean print;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if(print)
                System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    };

    AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        // CacheUtils.broadcast adds this category, and an intent filter matches only if it lists
        // every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // runs the started services and the loopers until a broadcast that matches arrives
    Intent await(String action) {
        return await(action, intent -> true);
    }

    Intent await(String action, Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        until(action, () -> {
            for(Intent intent : broadcasts) {
                if(action.equals(intent.getAction()) && match.test(intent)) {
                    // Each broadcast is taken only once; one that arrived before the wait began
                    // still matches.
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    void until(String what, BooleanSupplier condition) {
        // Ten seconds of wall time; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end)
                fail("no " + what + " arrived");
            step();
        }
    }

    void step() {
        Intent started;
        // Robolectric only records startService calls, so each recorded intent is run here, and
        // running one may record further starts.
        while((started = shadowOf(app).getNextStartedService()) != null)
            start(started);
        // Idling runs the work already queued on each looper, such as pending broadcast
        // deliveries.
        for(Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        try {
            // The short sleep lets threads outside the loopers, such as the HTTP server's, make
            // progress between rounds.
            Thread.sleep(5);
        } catch(InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            // The intent must name its component; each call builds, creates and starts a new
            // service instance with a fresh start id and never destroys it.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
        } catch(ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // serves each path's body with its content type; other paths answer 404
    static HttpServer serve(String... pathTypeBody) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in threes: path, content type and body. Example: serve("/a.mp3",
        // "audio/mpeg", "first song") answers /a.mp3 with those 10 bytes; a query string is not
        // part of the path, so /a.mp3?again gets the same answer.
        for(int i = 0; i < pathTypeBody.length; i += 3) {
            String type = pathTypeBody[i + 1];
            byte[] body = pathTypeBody[i + 2].getBytes("UTF-8");
            server.createContext(pathTypeBody[i], exchange -> {
                exchange.getResponseHeaders().add("Content-Type", type);
                // The length is given up front, so the body goes out with a Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                try(OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }
}
