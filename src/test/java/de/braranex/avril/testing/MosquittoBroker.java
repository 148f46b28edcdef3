package de.braranex.avril.testing;

import de.braranex.avril.BuildConfig;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The MQTT broker the app connects to on a sync: Debian's mosquitto on 127.0.0.1 at
 * BuildConfig.MqttBrokerPort, started as a child process (config in a temp file) unless something
 * already listens there, and stopped after if it was started here.
 */
public class MosquittoBroker extends ExternalResource {
    private static final String HOST = "127.0.0.1";
    private Process broker;
    private Path conf;

    @Override
    protected void before() throws Exception {
        if (answers()) {
            return;
        }
        conf = Files.createTempFile("mosquitto", ".conf");
        // The config has one listener bound to the loopback address only and allows clients
        // without credentials.
        Files.writeString(conf, "listener " + BuildConfig.MqttBrokerPort + " " + HOST + "\nallow_anonymous true\n");
        // The absolute path is preferred; otherwise the command is looked up on PATH.
        String command = Files.isExecutable(Paths.get("/usr/sbin/mosquitto")) ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(command, "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 50 ms for up to 10 seconds. A process that exits, or one still silent at the
        // deadline, is stopped and its config deleted before the error is thrown.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!answers()) {
            if (!broker.isAlive() || System.currentTimeMillis() > deadline) {
                after();
                throw new IllegalStateException("mosquitto did not answer on " + HOST + ":" + BuildConfig.MqttBrokerPort);
            }
            Thread.sleep(50);
        }
    }

    @Override
    protected void after() {
        try {
            if (broker != null) {
                broker.destroy();
                broker.waitFor(10, TimeUnit.SECONDS);
                // Both fields are reset, so a second call to after does nothing.
                broker = null;
            }
            if (conf != null) {
                Files.deleteIfExists(conf);
                conf = null;
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            // The connect times out after 500 ms, and any IOException counts as no answer.
            socket.connect(new InetSocketAddress(HOST, BuildConfig.MqttBrokerPort), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
