package com.britenia.libs.downloader;

/**
 * Result of a download job or of one part task. ERROR_NONE means success; every other value is
 * handed to the item's listener through onError with its code and message.
 */
public enum DownloadError {
    /**
     * getCode returns the number given here, not the ordinal, so reordering the constants does not
     * change any code.
     */
    ERROR_NONE(0, "下载成功"),
    ERROR_CANCEL(1, "下载已取消"),
    ERROR_URL(2, "下载地址错误"),
    ERROR_OPEN_CONNECTION(3, "建立连接失败"),
    ERROR_FILE_NOT_FOUND(4, "服务器文件不存在"),
    ERROR_SERVER_UNKNOWN_ERROR(5, "服务器返回错误"),
    ERROR_SERVER_REMOTE_FILE(6, "远程文件访问异常"),
    ERROR_NETWORK(7, "网络错误"),
    ERROR_UNKNOWN(8, "未知错误"),
    ERROR_LOCAL_FILE_SYSYEM(9, "本地文件系统错误"),
    ERROR_LOCAL_NO_SPACE(10, "本地空间不足"),
    ERROR_LOCAL_MERGE_FILE(11, "合并文件失败");

    private final int code;
    private final String message;

    DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
