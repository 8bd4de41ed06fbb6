/*
 * Mutable holder for one cell in a cloud message: a cell id plus seven switch items, each using
 * the open, close or unchanged code. Int fields start at 0, so any item never set reads as
 * unchanged.
 */
package net.ipinyuan.communication.iot.model;

/**
 * Iot 消息中的格子：各项为 1 开、2 关，0 不变
 */
public class IotCell {
    private int cellId;
    /**
     * From here on each field holds the 1, 2 or 0 code. The setters do no range check, so any
     * other int is kept as given.
     */
    private int frontDoor;
    private int infrared;
    private int floodLight;
    private int sterilamp;
    private int backLight;
    private int warm;
    private int freeze;

    public int getCellId() {
        return cellId;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public int getFrontDoor() {
        return frontDoor;
    }

    public void setFrontDoor(int frontDoor) {
        this.frontDoor = frontDoor;
    }

    public int getInfrared() {
        return infrared;
    }

    public void setInfrared(int infrared) {
        this.infrared = infrared;
    }

    public int getFloodLight() {
        return floodLight;
    }

    public void setFloodLight(int floodLight) {
        this.floodLight = floodLight;
    }

    public int getSterilamp() {
        return sterilamp;
    }

    public void setSterilamp(int sterilamp) {
        this.sterilamp = sterilamp;
    }

    public int getBackLight() {
        return backLight;
    }

    public void setBackLight(int backLight) {
        this.backLight = backLight;
    }

    public int getWarm() {
        return warm;
    }

    public void setWarm(int warm) {
        this.warm = warm;
    }

    public int getFreeze() {
        return freeze;
    }
}
