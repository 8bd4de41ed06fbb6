/*
 * Mutable bean for one cloud message. command selects the operation, and the other fields carry
 * business, cell, location, barcode, result and nested device data as that operation needs.
 * Numeric fields default to 0 and references to null, so fields an operation does not use are
 * simply left unset.
 */
package net.ipinyuan.communication.iot.model;

/**
 * Iot 消息数据：command 为指令，设备发起的消息 command 为 5 并带业务类型 businessCode
 */
public class IotRequestData {
    private String requestId;
    private int command;
    private String businessId;
    private String businessCode;
    /**
     * The fields from productKey to exceptionMessage have setters only, so the shown code can fill
     * them in but never reads them back.
     */
    private String productKey;
    private String deviceName;
    private int cellId;
    private int goodsStatus;
    private double longitude;
    private double latitude;
    private String exceptionMessage;
    private String barCode;
    private int code;
    private String msg;
    /**
     * Optional nested device whose cell list carries per-cell switch items. It is null unless
     * setDevice is called.
     */
    private IotDevice device;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public void setGoodsStatus(int goodsStatus) {
        this.goodsStatus = goodsStatus;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public IotDevice getDevice() {
        return device;
    }

    public void setDevice(IotDevice device) {
        this.device = device;
    }
}
