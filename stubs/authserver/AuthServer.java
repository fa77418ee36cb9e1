// Stand-in for the app's auth endpoint (the app's own server can't be had here): a loopback HTTP
// server answering `ids`, `dp` and `type` (GET query or POST form) with
// {errCode, message, data:[{fileId, videoId, playAuth, region}]}, looked up in the JSON file it is
// started with: {"header": {"Authorization": "..."}, "files": [{"fileId": ..., "videoId": ...,
// "playAuth": ..., "region": ...}]}. Each header named in "header" must come as given.
// Run: java authserver.AuthServer FILE.json [PORT]
package authserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthServer extends NanoHTTPD {

    private final JsonObject mHeader;
    private final JsonArray mFiles;

    public AuthServer(File jsonFile, int port) throws IOException {
        super("127.0.0.1", port);
        try (Reader reader = Files.newBufferedReader(jsonFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            mHeader = config.has("header") ? config.getAsJsonObject("header") : new JsonObject();
            mFiles = config.has("files") ? config.getAsJsonArray("files") : new JsonArray();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (Method.POST.equals(session.getMethod())) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (IOException | ResponseException e) {
                return answer(Response.Status.BAD_REQUEST, 400, "bad body: " + e.getMessage(), new JsonArray());
            }
        }
        Map<String, String> headers = session.getHeaders();
        for (Map.Entry<String, JsonElement> required : mHeader.entrySet()) {
            if (!required.getValue().getAsString().equals(headers.get(required.getKey().toLowerCase()))) {
                return answer(Response.Status.UNAUTHORIZED, 401, "bad header " + required.getKey(), new JsonArray());
            }
        }
        Map<String, List<String>> params = session.getParameters();
        String ids = first(params, "ids");
        if (ids == null || first(params, "dp") == null || first(params, "type") == null) {
            return answer(Response.Status.BAD_REQUEST, 400, "ids, dp and type are required", new JsonArray());
        }
        JsonArray data = new JsonArray();
        for (String id : ids.split(",")) {
            for (JsonElement file : mFiles) {
                if (id.equals(file.getAsJsonObject().get("fileId").getAsString())) {
                    data.add(file);
                }
            }
        }
        if (data.size() == 0) {
            return answer(Response.Status.OK, 404, "unknown file id " + ids, data);
        }
        return answer(Response.Status.OK, 0, "ok", data);
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Response answer(Response.Status status, int errCode, String message, JsonArray data) {
        JsonObject body = new JsonObject();
        body.addProperty("errCode", errCode);
        body.addProperty("message", message);
        body.add("data", data);
        return newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: AuthServer FILE.json [PORT]");
            System.exit(2);
        }
        AuthServer server = new AuthServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("AuthServer listening on http://127.0.0.1:" + server.getListeningPort() + "/");
        Thread.currentThread().join();
    }
}
