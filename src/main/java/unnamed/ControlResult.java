/*
 * Only these two outcomes exist; there is no pending or partial result.
 */
package unnamed;

/**
 * 控制指令执行结果
 */
public enum ControlResult {
    SUCCESS,
    FAILURE
}
