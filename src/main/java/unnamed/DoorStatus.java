/*
 * Maps door codes 1 to 4 onto statuses with display text; fromCode scans the values for a matching
 * code.
 */
package unnamed;

/**
 * 门状态：1、2 为开门，3、4 为关门
 */
public enum DoorStatus {
    OPEN(1, "开门"),
    UNLOCKED(2, "已开锁"),
    CLOSED(3, "关门"),
    LOCKED(4, "已上锁");

    private final int code;
    private final String text;

    DoorStatus(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * @return 对应的门状态，未知编码返回 null
     */
    public static DoorStatus fromCode(int code) {
        for (DoorStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        // Any other code, such as 0 or 5, yields null rather than an exception.
        return null;
    }
}
