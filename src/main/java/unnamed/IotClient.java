/*
 * Wraps a Paho MqttAsyncClient. The constructor reads the server URI from DeviceStore, installs
 * callbacks and starts an asynchronous connect with automatic reconnect. Each connectComplete,
 * first or reconnect, triggers subscribe, and only a successful subscription reports
 * connected=true to the listener. Lost or failed connections report false. Incoming payloads are
 * parsed into IotMessage before reaching the listener. sendMessage, reportMessage and
 * confirmMessage all go through publish, which then posts onMessageSent with whether the client
 * accepted the message. The closed flag links close() with the MQTT callback threads: after it is
 * set, incoming messages are dropped and a late connect is shut down.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import net.ipinyuan.communication.base.IotApplication;

/**
 * Iot 客户端：MQTT 连接设置中的服务器，订阅指令主题，消息发布到 IotApplication.PUB_TOPIC
 * 消息为 IotMessage 的 JSON；监听器在主线程回调
 */
public class IotClient {

    private static final String TAG = IotClient.class.getName();

    public interface IotClientListener {
        void onConnectStatusChanged(boolean connected);

        void onIotMessage(IotMessage message);

        void onMessageSent(IotMessage message, boolean success);
    }

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IotClientListener listener;
    private MqttAsyncClient client;
    /**
     * volatile because close writes it on the caller's thread, while Paho callbacks read it on the
     * client's own threads.
     */
    private volatile boolean closed;

    public IotClient(IotClientListener listener) {
        this.listener = listener;
        String serverUri = new DeviceStore(IotApplication.getInstance()).getServerUri();
        try {
            // The random UUID suffix gives each instance its own client id, so two instances do
            // not displace each other at the broker. MemoryPersistence keeps in-flight QoS state
            // only in memory.
            client = new MqttAsyncClient(serverUri, "cabinet-" + UUID.randomUUID(), new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Needed because close only disconnects a client that is already connected; a
                    // connect that completes afterwards is shut down here.
                    if (closed) {
                        close();
                    } else {
                        // Runs on reconnects too, because with a clean session the broker drops
                        // subscriptions when a connection ends.
                        subscribe();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Logger.logWarn(3, TAG, "Iot连接断开：" + cause);
                    // Only reports the drop. Automatic reconnect handles recovery, and the next
                    // successful subscribe reports true again.
                    mainHandler.post(() -> listener.onConnectStatusChanged(false));
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    // Messages arriving after close are discarded without parsing.
                    if (closed) {
                        return;
                    }
                    String json = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
                    Logger.log(3, TAG, "收到Iot消息：" + json);
                    try {
                        IotMessage message = gson.fromJson(json, IotMessage.class);
                        mainHandler.post(() -> listener.onIotMessage(message));
                    } catch (JsonParseException e) {
                        Logger.logWarn(3, TAG, "Iot消息格式错误：" + e.getMessage());
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            // With a clean session, nothing queued while the client was offline is delivered after
            // reconnect.
            options.setCleanSession(true);
            // 开门、物品等反馈可能同时发出多条
            options.setMaxInflight(100);
            // connect returns at once. Success is handled in connectComplete, which is why
            // onSuccess is empty.
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Logger.logWarn(3, TAG, "Iot连接失败：" + serverUri + "，" + e);
                    mainHandler.post(() -> listener.onConnectStatusChanged(false));
                }
            });
        } catch (MqttException e) {
            // After this failure client stays null. publish then skips sending and reports
            // success=false, and close does nothing.
            Logger.logWarn(3, TAG, "Iot客户端创建失败：" + serverUri + "，" + e);
        }
    }

    private void subscribe() {
        try {
            // QoS 1 delivers commands at least once, so a listener may receive the same requestId
            // more than once.
            client.subscribe(IotApplication.SUB_TOPIC, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    Logger.log(3, TAG, "Iot已连接，订阅：" + IotApplication.SUB_TOPIC);
                    mainHandler.post(() -> listener.onConnectStatusChanged(true));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Logger.logWarn(3, TAG, "Iot订阅失败：" + e);
                }
            });
        } catch (MqttException e) {
            Logger.logWarn(3, TAG, "Iot订阅失败：" + e);
        }
    }

    /**
     * 发送设备发起的消息
     */
    public void sendMessage(IotMessage message) {
        publish(message);
    }

    /**
     * 回复服务器指令的数据
     */
    public void reportMessage(IotMessage message) {
        publish(message);
    }

    /**
     * 确认服务器指令已执行
     */
    public void confirmMessage(IotMessage message) {
        // Overwrites code and msg on the caller's own data object, so that message reads 200/OK
        // afterwards. getData must not be null.
        message.getData().setCode(200);
        message.getData().setMsg("OK");
        publish(message);
    }

    private void publish(IotMessage message) {
        String json = gson.toJson(message);
        boolean success = false;
        try {
            if (client != null) {
                // QoS 1, not retained. The async publish only queues the message, so success means
                // the client accepted it, not that the broker received it.
                client.publish(IotApplication.PUB_TOPIC, json.getBytes(StandardCharsets.UTF_8), 1, false);
                success = true;
                Logger.log(3, TAG, "发送Iot消息：" + json);
            }
        } catch (MqttException e) {
            Logger.logWarn(3, TAG, "Iot消息发送失败：" + e + "，" + json);
        }
        // Copied into an effectively final local so the lambda can capture it.
        boolean sent = success;
        mainHandler.post(() -> listener.onMessageSent(message, sent));
    }

    /**
     * 关闭连接；仍在连接中的客户端在连上后即关闭
     */
    public void close() {
        closed = true;
        try {
            if (client != null && client.isConnected()) {
                // Waits 0 ms for in-flight work and up to 1000 ms for the disconnect. close(true)
                // then releases the client.
                client.disconnectForcibly(0, 1000);
                client.close(true);
            }
        } catch (MqttException e) {
            Logger.logWarn(3, TAG, "Iot客户端关闭失败：" + e);
        }
    }
}
