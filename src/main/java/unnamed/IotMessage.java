/*
 * Envelope for MQTT messages: a request id plus a data payload. Besides being skipped by Gson, the
 * transient fields are also left out of Java serialization. Two messages with null request ids
 * compare equal and both hash to 0, because Objects.equals and Objects.hashCode treat null that
 * way.
 */
package unnamed;

import java.util.Objects;

import net.ipinyuan.communication.iot.model.IotRequestData;

/**
 * Iot 消息，相等即请求编号相同；topic 与 debug 不随消息发送
 */
public class IotMessage {
    private String requestId;
    private IotRequestData data;
    private transient String topic;
    private transient boolean debug;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public IotRequestData getData() {
        return data;
    }

    public void setData(IotRequestData data) {
        this.data = data;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean equals(Object o) {
        // Data, topic and debug play no part, so a reply and its request with the same id are
        // equal.
        return o instanceof IotMessage && Objects.equals(((IotMessage) o).requestId, requestId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(requestId);
    }
}
