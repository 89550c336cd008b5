/*
 * Handles one download request per intent on the IntentService worker thread. When the target
 * exists and OVERWRITE is off, it skips the fetch. Otherwise it connects, checks the status code
 * and content type, streams the body into a .part file with throttled PROGRESS broadcasts, and
 * renames that file into place. Every outcome ends in a DOWNLOADED or ERROR broadcast built from
 * the request's extras.
 */
package com.teldavel.kpp2020gas;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Fetches FROM_URI over HTTP into TO_PATH, one request at a time, for AudioCacheService. Each
// broadcast carries the request's extras.
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.teldavel.kpp2020gas.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        File file = new File(intent.getStringExtra("com.teldavel.kpp2020gas.extra.TO_PATH"));
        // An existing file counts as downloaded without any network request.
        if(!intent.getBooleanExtra("com.teldavel.kpp2020gas.extra.OVERWRITE", false) && file.exists()) {
            CacheUtils.broadcast(this, BROADCAST + "DOWNLOADED", intent);
            return;
        }
        // DOWNLOADING goes out before the connection, so listeners hear of the attempt even if it
        // then fails.
        CacheUtils.broadcast(this, BROADCAST + "DOWNLOADING", intent);

        // the file is written under another name first, so an unfinished download never stands at TO_PATH
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.teldavel.kpp2020gas.extra.FROM_URI")).openConnection();
            // Fifteen seconds to connect and thirty between reads; a timeout comes out as an
            // IOException and so as an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.teldavel.kpp2020gas.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any code but 200 ends with a message such as HTTP
            // 404 Not Found.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.teldavel.kpp2020gas.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup, so text/html; charset=UTF-8
            // matches an entry text/html; entries must be lower-case types without parameters.
            if(type != null && badMimeTypes != null && badMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }

            // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long soFar = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgressTime = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    soFar += count;
                    // progress at most four times a second
                    if(System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();
                        // A copy of the request carries the byte counts, so the request's own
                        // extras stay unchanged.
                        CacheUtils.broadcast(this, BROADCAST + "PROGRESS", new Intent(intent)
                                .putExtra("com.teldavel.kpp2020gas.extra.PROGRESS_BYTES", soFar)
                                .putExtra("com.teldavel.kpp2020gas.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if(!partFile.renameTo(file))
                throw new IOException("Unable to write " + file);
            CacheUtils.broadcast(this, BROADCAST + "DOWNLOADED", intent);
        } catch(IOException e) {
            broadcastError(intent, e.toString());
        } finally {
            // Runs after the early returns too; after a successful rename there is no .part file,
            // and the delete just returns false.
            partFile.delete();
            if(connection != null)
                connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        CacheUtils.broadcast(this, BROADCAST + "ERROR", new Intent(request).putExtra("com.teldavel.kpp2020gas.extra.ERROR_MESSAGE", message));
    }
}
