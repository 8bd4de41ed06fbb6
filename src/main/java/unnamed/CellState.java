/*
 * Mutable snapshot of one cell: door and goods codes, four output switches, a lock flag and two
 * read timestamps. Door and goods codes are kept as plain ints. The enum setters store getCode(),
 * and the text getters map the int back through fromCode. Output fields hold 1 for on and 2 for
 * off, and stay 0 until first set.
 */
package unnamed;

/**
 * 格子状态：门、物品及各输出（1 开，2 关）
 */
public class CellState {
    private int cellNo;
    private int doorStatus;
    private int goodsStatus;
    private GoodsStatus[] goodsStatusList;
    private int light;
    private int backLight;
    private int disinfectLight;
    private int heating;
    private boolean locked;
    private long readDeadline;
    private long lastReadTime;

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public int getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(int doorStatus) {
        this.doorStatus = doorStatus;
    }

    /**
     * Stores the enum's number, so setDoorStatus(DoorStatus.CLOSED) makes getDoorStatus return 3.
     * The argument must not be null.
     */
    public void setDoorStatus(DoorStatus status) {
        this.doorStatus = status.getCode();
    }

    /**
     * A code with no matching DoorStatus, such as the 0 of a cell never read, gives 未知 instead of
     * failing.
     */
    public String getDoorStatusText() {
        DoorStatus status = DoorStatus.fromCode(doorStatus);
        return status == null ? "未知" : status.getText();
    }

    public int getGoodsStatus() {
        return goodsStatus;
    }

    public void setGoodsStatus(int goodsStatus) {
        this.goodsStatus = goodsStatus;
    }

    /**
     * Stores the enum's number, so GoodsStatus.NO_GOODS is kept as 2. A null argument is not
     * accepted.
     */
    public void setGoodsStatus(GoodsStatus status) {
        this.goodsStatus = status.getCode();
    }

    /**
     * Any code other than 1 or 2, including the initial 0, gives 未知.
     */
    public String getGoodsStatusText() {
        GoodsStatus status = GoodsStatus.fromCode(goodsStatus);
        return status == null ? "未知" : status.getText();
    }

    public void setGoodsStatusList(GoodsStatus[] goodsStatusList) {
        this.goodsStatusList = goodsStatusList;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getBackLight() {
        return backLight;
    }

    public void setBackLight(int backLight) {
        this.backLight = backLight;
    }

    public int getDisinfectLight() {
        return disinfectLight;
    }

    public void setDisinfectLight(int disinfectLight) {
        this.disinfectLight = disinfectLight;
    }

    public int getHeating() {
        return heating;
    }

    public void setHeating(int heating) {
        this.heating = heating;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setReadDeadline(long readDeadline) {
        this.readDeadline = readDeadline;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }
}
