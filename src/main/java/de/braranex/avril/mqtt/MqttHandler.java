/*
 * Owns one shared MQTT connection for an organisation and user, kept as a static singleton built
 * by getInstance. The constructor attaches MqttCallbackHandler for incoming events and builds one
 * action listener that receives the asynchronous result of each connect. A successful connect
 * marks the handler connected and subscribes to the task topic from getTopic. A failed
 * subscription or a private disconnect resets orgId to INVALID_ORGID, so a later getInstance with
 * a real orgId builds a fresh handler. A failed connect is retried only when the last retried
 * failure is more than five minutes old.
 */
package de.braranex.avril.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.braranex.avril.BuildConfig;
import de.braranex.avril.util.Utils;
import de.braranex.avril.util.log.AvrilLog;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MqttHandler {

	public static final int INVALID_ORGID = -1;
	/**
	 * 5 × 60 × 1000 = 300000 milliseconds.
	 */
	public static final long FIVE_MINUTES = 5L * 60 * 1000;
	public static final String SERVER_NAME = "mqtt-server.example";
	public static final int PORT = 1883;
	public static final String SEPARATOR = "/"; // default mqtt separator char
	/**
	 * Base of every subscribe and publish topic; getTopic appends the org and user segments.
	 */
	public static final String TOPIC_PREFIX_TASKS = SEPARATOR + "avril" + SEPARATOR + "tasks";

	/**
	 * Replaced whenever getInstance is called with a different userId or orgId; the old instance
	 * is simply dropped.
	 */
	private static MqttHandler singleton;
	/**
	 * Static and rewritten by each constructor from the stored preference, so all instances share
	 * one persisted id.
	 */
	private static String clientId;
	private String userId;

	private int orgId = INVALID_ORGID;
	/**
	 * Set only by the action listeners, so it lags the real state; isConnected also asks the
	 * client.
	 */
	private boolean connected = false;

	/**
	 * Zero means no recent failure, so the next failed connect retries at once.
	 */
	private long lastFailureTimestamp = 0L;

	private MqttAndroidClient client;
	private MqttCallbackHandler callbackHandler;
	private IMqttActionListener mqttActionListener;

	public static MqttHandler getInstance(Context context, int orgId, String userId) {
		if (singleton == null
				|| !singleton.userId.equals(userId)
				|| singleton.orgId != orgId) {
			singleton = new MqttHandler(context, orgId, userId);
		}
		return singleton;
	}

	/**
	 * An absent or empty stored value makes a new id, saved with apply(), which writes in the
	 * background; later runs reuse it, so the broker sees one stable client.
	 */
	private static String fetchClientIdPreference(Context context) {
		SharedPreferences preferences = Utils.getPreferences(context);
		String clientId = preferences.getString("mqtt_client_id", "");
		if (clientId.length() == 0) {
			clientId = MqttClient.generateClientId();
			preferences.edit().putString("mqtt_client_id", clientId).apply();
		}
		return clientId;
	}

	public boolean isConnected() {
		return connected && client != null && client.isConnected();
	}

	/**
	 * Unlike the private disconnect, this leaves connected and orgId unchanged.
	 */
	public void disconnectFromMqtt() {
		try {
			client.disconnect();
		} catch (MqttException e) {
			AvrilLog.logE("Mqtt exception on disconnectFromMqtt:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Uses the ids stored in this handler.
	 */
	public void reconnect(Context context) {
		AvrilLog.logI("reconnect() starting...");
		connectToMqtt(context, orgId, userId);
		AvrilLog.logI("reconnect() finished.");
	}

	/**
	 * client.connect only starts the attempt; the outcome arrives later through
	 * mqttActionListener, and the log below marks only that the request was sent.
	 */
	public void connectToMqtt(final Context context, int orgId, String userId) {
		AvrilLog.logI("connectToMqtt starting...");
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(BuildConfig.MqttUserName);
		options.setPassword(BuildConfig.MqttPassword.toCharArray());
		// The library restores dropped connections by itself and reports them through
		// connectComplete with reconnect set to true.
		options.setAutomaticReconnect(true);
		options.getConnectionTimeout();
		options.getExecutorServiceTimeout();
		options.getKeepAliveInterval();
		options.getMaxReconnectDelay();
		options.getMqttVersion();
		try {
			IMqttToken token = client.connect(options);

			// set connection callback
			token.setActionCallback(mqttActionListener);

			AvrilLog.logI("connectToMqtt connected.");
		} catch (MqttException e) {
			AvrilLog.logE("Mqtt exception on connecttoMqtt:" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// The broad catch keeps any other runtime failure from reaching the caller.
			AvrilLog.logE("Exception on connecttoMqtt:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sends a fixed text at QoS 1, not retained, to this handler's own task topic. The handler
	 * subscribes to that topic too, so the broker may deliver the message back to messageArrived.
	 */
	public void publish() {
		MqttMessage message = new MqttMessage("Hello, I am an Android Mqtt Client.".getBytes());
		message.setQos(1);
		message.setRetained(false);
		String topic = getTopic(TOPIC_PREFIX_TASKS, orgId, userId);
		try {
			client.publish(topic, message);
			Log.i("mqtt", "Message published");
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	private MqttHandler(final Context context, final int orgId, String userId) {
		clientId = fetchClientIdPreference(context);
		this.userId = userId;
		this.orgId = orgId;
		client = new MqttAndroidClient(context, BuildConfig.MqttBrokerProtocol + "://" + BuildConfig.MqttBrokerHost + ":" + BuildConfig.MqttBrokerPort, clientId);
		callbackHandler = new MqttCallbackHandler(context, client, orgId, userId);
		client.setCallback(callbackHandler);
		// The listener captures the constructor's orgId and userId, so every reconnect subscribes
		// with those ids.
		mqttActionListener = new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				AvrilLog.logI("Mqtt OnSuccess");
				connected = true;
				// Subscribing is started only after a successful connect, because subscribe needs
				// an open client.
				subscribe(orgId, userId);
				MqttHandler.this.orgId = orgId;
				lastFailureTimestamp = 0;
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				AvrilLog.logI("Mqtt OnFailure: " + exception);
				AvrilLog.logI("Mqtt OnFailure: " + exception.getMessage());
				connected = false;
				long now = System.currentTimeMillis();
				// The first failure retries because 0 is far in the past. A second failure 2
				// minutes later gives 120000, which is not over 300000, so there is no retry; one
				// 6 minutes later does retry.
				if (now - lastFailureTimestamp > FIVE_MINUTES) {
					AvrilLog.logI("Mqtt OnFailure: now - lastFailureTimestamp = " + (now - lastFailureTimestamp));
					lastFailureTimestamp = now;
					reconnect(context);
				}
			}
		};
	}

	/**
	 * Subscribes at QoS 1, meaning at-least-once delivery. On success orgId is confirmed; on
	 * failure the connection is dropped and orgId is invalidated.
	 */
	private void subscribe(final int orgId, String userId) {
		final String topic = getTopic(TOPIC_PREFIX_TASKS, orgId, userId);

		int qos = 1;
		try {
			AvrilLog.logI("Subscribing to topic: \"" + topic + "\"");
			IMqttToken subToken = client.subscribe(topic, qos);
			subToken.setActionCallback(new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					AvrilLog.logI("Mqtt subscription success");
					MqttHandler.this.orgId = orgId;
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					String message;
					if (exception != null) {
						message = exception.getMessage();
					} else {
						message = "No exception available.";
					}
					AvrilLog.logE("Mqtt subscription failure:" + message);
					disconnect();
					MqttHandler.this.orgId = INVALID_ORGID;
				}
			});
		} catch (MqttException e) {
			AvrilLog.logE("MqttException on Mqtt subscription:" + e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			AvrilLog.logE("IllegalArgumentException on Mqtt subscription:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * For example, getTopic("/t", 12, "u1") gives "/t/12/u1". A null or empty userId gives
	 * "/t/12", and orgId 0 gives just "/t".
	 */
	public static String getTopic(String topicPrefix, int orgId, String userId) {
		StringBuffer sb = new StringBuffer();
		sb.append(topicPrefix);
		// With orgId 0 the user segment is skipped as well, even if userId is set.
		if (orgId != 0) {
			// The check avoids a doubled separator when the prefix already ends with "/".
			if (!sb.toString().endsWith(SEPARATOR)) {
				sb.append(SEPARATOR);
			}
			sb.append(orgId);
			if (userId != null && userId.length() > 0) {
				if (!sb.toString().endsWith(SEPARATOR)) {
					sb.append(SEPARATOR);
				}
				sb.append(userId);
			}
		}
		return sb.toString();
	}

	/**
	 * Every path, including a thrown exception, clears connected and sets orgId to INVALID_ORGID.
	 */
	private void disconnect() {
		try {
			IMqttToken disconToken = client.disconnect();
			disconToken.setActionCallback(new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					AvrilLog.logI("Mqtt disconnected");
					connected = false;
					orgId = INVALID_ORGID;
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					AvrilLog.logE("Mqtt disconnection failure: " + exception.getMessage());
					connected = false;
					orgId = INVALID_ORGID;
				}
			});
		} catch (MqttException | IllegalArgumentException e) {
			AvrilLog.logE("Mqtt disconnection exception: " + e.getMessage());
			connected = false;
			orgId = INVALID_ORGID;
		}
	}

}
