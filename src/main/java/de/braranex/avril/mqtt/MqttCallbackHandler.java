/*
 * Receives Paho client events for one MQTT connection. It logs connect and delivery events, starts
 * a data refresh on each incoming message, and asks MqttHandler to reconnect when the connection
 * drops. It can also publish a fixed text through the same client.
 */
package de.braranex.avril.mqtt;

import android.content.Context;
import android.util.Log;

import de.braranex.avril.sync.SyncUtils;
import de.braranex.avril.util.log.AvrilLog;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MqttCallbackHandler implements MqttCallbackExtended {
	
	private final MqttAndroidClient mClient;
	/**
	 * orgId and userId are kept only so connectionLost can look up the matching MqttHandler.
	 */
	private final int orgId;
	private final String userId;
    private Context mContext;

    public MqttCallbackHandler(Context context, MqttAndroidClient client, int orgId, String userId) {
    	mContext = context;
        mClient = client;
		this.orgId = orgId;
		this.userId = userId;
    }

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		AvrilLog.logI("In MqttCallbackHandler.connectComplete() " + serverURI);
		Log.w("mqtt", serverURI);
	}

	@Override
	public void connectionLost(Throwable throwable) {
		AvrilLog.logE("In MqttCallbackHandler.connectionLost()");
		// The library may pass null here, so the message and stack trace are logged only when a
		// throwable exists.
		if (throwable == null) {
			AvrilLog.logE("throwable==null in MqttCallbackHandler.connectionLost()");
		} else {
			AvrilLog.logE(throwable.getMessage());
			AvrilLog.logStackTrace(throwable);
		}
		// getInstance with this handler's own ids returns the current singleton when its ids still
		// match; otherwise it builds and installs a new MqttHandler, which then reconnects.
		MqttHandler.getInstance(mContext, orgId, userId).reconnect(mContext);
	}

    /**
     * Publishes a fixed text with default QoS to a fixed topic; failures are only printed, never
     * rethrown.
     */
    public void alarmActivatedMessageReceived() {
        MqttMessage msg = new MqttMessage("Hello, the Mosquitto Broker got your message saying that the Alarm is Activated.".getBytes());
        try {
            mClient.publish("Fitlet", msg);
            Log.i("mqtt", "Message published");
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
		AvrilLog.logI("In MqttCallbackHandler.messageArrived()");
        AvrilLog.logI("mqtt message arrived: " + mqttMessage.toString());
        // Message content is only logged; any message on any subscribed topic triggers the same
        // refresh.
        SyncUtils.TriggerRefresh(mContext);
    }

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		AvrilLog.logI("In MqttCallbackHandler.deliveryComplete()");
	}
}
