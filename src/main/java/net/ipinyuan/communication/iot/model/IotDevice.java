/*
 * Holds one device's product key and name, which have setters only, and the list of its cells.
 * setCells stores the list reference as given, and the list is null until then.
 */
package net.ipinyuan.communication.iot.model;

import java.util.List;

/**
 * Iot 消息中的设备及其格子
 */
public class IotDevice {
    private String productKey;
    private String deviceName;
    private List<IotCell> cells;

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public List<IotCell> getCells() {
        return cells;
    }

    public void setCells(List<IotCell> cells) {
        this.cells = cells;
    }
}
