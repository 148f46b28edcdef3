package de.braranex.avril.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.BuildConfig;
import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.stub.StandInServer;

import org.junit.rules.ExternalResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A rule: the stand-in server on BuildConfig.ServerPort during each test, seeded from a data file (or empty). */
public class StandIn extends ExternalResource {
    public static final Path SAMPLE_DATA = Paths.get("stubs/server/sample/data.json");

    private final Path data;
    private StandInServer server;

    public StandIn(Path dataOrNull) {
        data = dataOrNull;
    }

    @Override
    protected void before() throws Exception {
        server = new StandInServer(BuildConfig.ServerPort, data);
        server.start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Takes the server away, so that it is unreachable for the rest of the test. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * A REST call as another client (a dispatcher, an administrator) makes it, signed in as a seeded
     * user whose password is "secret": the answer, or null for 404.
     */
    public static JsonObject rest(String user, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                AvrilApplication.getAvrilServerPrefix() + "/AvrilDock/rest" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + AvrilRESTHelper.fetchAuthToken(user, "secret"));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
