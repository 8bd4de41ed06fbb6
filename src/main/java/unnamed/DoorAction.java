/*
 * Names the three actions an output can take: open, close, unchanged.
 */
package unnamed;

/**
 * 单个输出的动作：打开、关闭、不变
 */
public enum DoorAction {
    OPEN,
    CLOSE,
    OTHER
}
