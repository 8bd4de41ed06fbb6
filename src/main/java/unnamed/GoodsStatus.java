/*
 * Maps goods codes 1 (goods present) and 2 (none) onto statuses with display text; fromCode scans
 * the values for a matching code.
 */
package unnamed;

/**
 * 物品状态：1 有物品，2 无物品
 */
public enum GoodsStatus {
    HAS_GOODS(1, "有物品"),
    NO_GOODS(2, "无物品");

    private final int code;
    private final String text;

    GoodsStatus(int code, String text) {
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
     * @return 对应的物品状态，未知编码返回 null
     */
    public static GoodsStatus fromCode(int code) {
        for (GoodsStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        // Any other code, such as 0, yields null rather than an exception.
        return null;
    }
}
