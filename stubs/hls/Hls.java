// The stand-ins' shared playlist reader (not any vendor's API): the Aliyun, Tencent and ijkplayer
// stand-ins take their media as HLS playlists. It reads a playlist over HTTP(S) or from a file (a
// path or a file: URI), adds up its #EXTINF lines, lists a master playlist's variants (relative
// URIs resolved) and copies a media playlist's segments into a directory with a playlist naming them.
package hls;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Hls {

    private Hls() {
    }

    /**
     * A variant of a master playlist: its playlist's address and its #EXT-X-STREAM-INF attributes.
     * A media playlist is its own only variant, with no attributes (null).
     */
    public static final class Variant {
        public final String url;
        public final String attributes;

        Variant(String url, String attributes) {
            this.url = url;
            this.attributes = attributes;
        }

        /** The attribute's value, unquoted, or "" when there is none. */
        public String attribute(String name) {
            Matcher value = Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(attributes == null ? "" : attributes);
            return value.find() ? value.group(1).replace("\"", "") : "";
        }

        /** The lines that RESOLUTION=WxH gives, or 0. */
        public int height() {
            Matcher resolution = Pattern.compile("\\d+x(\\d+)").matcher(attribute("RESOLUTION"));
            return resolution.matches() ? Integer.parseInt(resolution.group(1)) : 0;
        }

        /** The Aliyun stand-ins' definition: the NAME attribute, or "OD" (original) for a media playlist. */
        public String definition() {
            return attributes == null ? "OD" : attribute("NAME");
        }
    }

    /**
     * The trimmed lines of the HLS playlist at url, or null when it holds something else (only its
     * first line is read then).
     */
    public static List<String> read(String url) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(url, null), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (lines.isEmpty() && !line.trim().startsWith("#EXTM3U")) {
                    return null;
                }
                lines.add(line.trim());
            }
        }
        return lines.isEmpty() ? null : lines;
    }

    /** The lines of the HLS playlist at url, failing when it holds something else. */
    public static List<String> playlist(String url) throws IOException {
        List<String> lines = read(url);
        if (lines == null) {
            throw new IOException("not an HLS playlist: " + url);
        }
        return lines;
    }

    /** What the #EXTINF durations of a playlist's lines add up to, in ms. */
    public static long duration(List<String> lines) throws IOException {
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("bad " + line);
                }
            }
        }
        return Math.round(seconds * 1000);
    }

    /** The variants of the playlist read from url, in order: for a media playlist, itself alone. */
    public static List<Variant> variants(String url, List<String> lines) {
        List<Variant> variants = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF:")) {
                String attributes = lines.get(i);
                for (i++; i < lines.size(); i++) {
                    if (isUri(lines.get(i))) {
                        variants.add(new Variant(resolve(url, lines.get(i)), attributes));
                        break;
                    }
                }
            }
        }
        if (variants.isEmpty()) {
            variants.add(new Variant(url, null));
        }
        return variants;
    }

    /** Failing to write a local file, as against failing to read the source. */
    public static final class WriteException extends IOException {
        WriteException(File file, IOException cause) {
            super("cannot write " + file + ": " + cause.getMessage());
        }
    }

    /**
     * One copy of a media playlist into a directory: each segment as prefix + its number + its
     * extension, then a playlist naming them. stop() ends it, cutting off a read under way.
     */
    public static final class Download {
        private volatile boolean stopped;
        private volatile HttpURLConnection connection;

        public interface Progress {
            void onProgress(int done, int count);
        }

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            stopped = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * Copies the segments that the playlist's lines (read from url) name, telling progress after
         * each; answers the local playlist, or null when stopped on the way.
         */
        public File run(String url, List<String> lines, File dir, String prefix, String name, Progress progress)
                throws IOException {
            int count = 0;
            for (String line : lines) {
                if (isUri(line)) {
                    count++;
                }
            }
            dir.mkdirs();
            StringBuilder local = new StringBuilder();
            int done = 0;
            for (String line : lines) {
                if (isUri(line)) {
                    String segment = resolve(url, line);
                    line = prefix + done + extension(segment);
                    byte[] data = fetch(segment);
                    if (stopped) {
                        return null;
                    }
                    write(new File(dir, line), data);
                    progress.onProgress(++done, count);
                }
                local.append(line).append('\n');
            }
            File playlist = new File(dir, name);
            write(playlist, local.toString().getBytes(StandardCharsets.UTF_8));
            return playlist;
        }

        private byte[] fetch(String url) throws IOException {
            try (InputStream in = open(url, this)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
                return data.toByteArray();
            }
        }

        private static void write(File file, byte[] data) throws WriteException {
            try {
                Files.write(file.toPath(), data);
            } catch (IOException e) {
                throw new WriteException(file, e);
            }
        }
    }

    private static InputStream open(String url, Download download) throws IOException {
        if (url == null) {
            throw new IOException("no source");
        }
        if (!isHttp(url)) {
            return new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (download != null) {
            download.connection = connection;
        }
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    private static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static boolean isUri(String line) {
        return !line.isEmpty() && !line.startsWith("#");
    }

    private static String resolve(String base, String ref) {
        if (isHttp(base) || base.startsWith("file:")) {
            return URI.create(base).resolve(ref).toString();
        }
        if (ref.contains("://") || ref.startsWith("/")) {
            return ref;
        }
        return new File(new File(base).getParentFile(), ref).getPath();
    }

    private static String extension(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : ".ts";
    }
}
