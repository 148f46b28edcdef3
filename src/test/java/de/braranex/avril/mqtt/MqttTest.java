package de.braranex.avril.mqtt;

import static de.braranex.avril.testing.AppScreens.addAccount;
import static de.braranex.avril.testing.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;

import de.braranex.avril.BuildConfig;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.sync.SyncUtils;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.AuthenticatorAccountManagerShadow;
import de.braranex.avril.testing.BackgroundTasks;
import de.braranex.avril.testing.BoundServices;
import de.braranex.avril.testing.MosquittoBroker;
import de.braranex.avril.testing.StandIn;
import de.braranex.avril.testing.SyncManagerShim;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** Push: after a sync the app listens on its user's topic on the broker, and a message there requests a sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorAccountManagerShadow.class)
public class MqttTest {
    private static final String ALICE_TOPIC = "/avril/tasks/42/u1";
    private static final String BOB_TOPIC = "/avril/tasks/42/u2";

    @Rule
    public RuleChain rules = RuleChain.outerRule(new MosquittoBroker()).around(new AppStatics())
            .around(new StandIn(StandIn.SAMPLE_DATA));

    private final Context app = RuntimeEnvironment.getApplication();
    private MqttService mqttService;
    private MqttClient dispatcher;

    @Before
    public void start() throws Exception {
        BackgroundTasks.queue();
        mqttService = BoundServices.serve(MqttService.class);
        dispatcher = new MqttClient("tcp://127.0.0.1:" + BuildConfig.MqttBrokerPort, MqttClient.generateClientId(), new MemoryPersistence());
        dispatcher.connect();
    }

    /** The app's process ends: its MqttService goes, and with it the app's connection. */
    @After
    public void stop() throws Exception {
        dispatcher.disconnect();
        dispatcher.close();
        mqttService.onDestroy();
        await(10_000, () -> !MqttHandler.getInstance(app, 42, "u1").isConnected());
    }

    @Test
    public void aMessageOnTheUsersTopicRequestsASyncForItsAccountAndOneForAnotherUserDoesNot() throws Exception {
        Account alice = addAccount();
        MqttHandler handler = MqttHandler.getInstance(app, 42, "u1"); // made before it connects; the sync reuses it
        SyncUtils.TriggerRefresh(app);
        assertFalse(SyncManagerShim.runRequestedSync(alice, AvrilContract.CONTENT_AUTHORITY).hasError());
        BackgroundTasks.runAll();

        // The subscription completes after the sync, on paho's threads: the broker drops messages
        // until it is in place, so publish until one gets through.
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            assertTrue("No sync requested through " + ALICE_TOPIC, System.currentTimeMillis() < deadline);
            publish(ALICE_TOPIC);
        } while (!await(2_000, () -> syncRequests(alice) > 0));

        ShadowContentResolver.getStatus(alice, AvrilContract.CONTENT_AUTHORITY).syncRequests = 0;
        publish(BOB_TOPIC);
        publish(ALICE_TOPIC);
        assertTrue(await(10_000, () -> syncRequests(alice) > 0));
        await(500, () -> false);
        assertEquals(1, syncRequests(alice));

        // The app's own publish goes to its user's topic, and so requests a sync too.
        assertSame(handler, MqttHandler.getInstance(app, 42, "u1"));
        ShadowContentResolver.getStatus(alice, AvrilContract.CONTENT_AUTHORITY).syncRequests = 0;
        handler.publish();
        assertTrue(await(10_000, () -> syncRequests(alice) > 0));
    }

    /** As a dispatcher's client does: QoS 1, so the broker has routed it when this returns. */
    private void publish(String topic) throws Exception {
        MqttMessage message = new MqttMessage("changed".getBytes());
        message.setQos(1);
        dispatcher.publish(topic, message);
    }

    private static int syncRequests(Account account) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AvrilContract.CONTENT_AUTHORITY);
        return status == null ? 0 : status.syncRequests;
    }
}
