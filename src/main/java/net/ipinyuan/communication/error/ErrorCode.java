/*
 * Lists the two failure kinds for a serial request, each with a fixed message: no reply after
 * every retry, or a reply that could not be recognised.
 */
package net.ipinyuan.communication.error;

/**
 * 串口通讯错误码
 */
public enum ErrorCode {
    TIMEOUT("控制板无应答"),
    BAD_REPLY("控制板应答错误");

    private final String errorMessage;

    ErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
