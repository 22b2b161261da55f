package com.library.starcor.ad.provider;

/**
 * Describes why an image load failed: a coarse failure type, a numeric error code and an optional
 * cause. The code is whatever the caller passes, such as an HTTP status or a fixed value when no
 * response arrived.
 */
public class FailReason {
    /** 失败类型枚举 */
    public enum FailType {
        /** IO error */
        IO_ERROR,
        /** Parse error */
        PARSE_ERROR,
        /** Error while decoding image */
        DECODING_ERROR,
        /** Network request denied */
        NETWORK_DENIED,
        /** System was out of memory */
        OUT_OF_MEMORY,
        /** Unknown error */
        UNKNOWN,
        /** 未设置广告鉴权AdAuth */
        NO_AD_AUTH_PROVIDER
    }

    private final FailType type;
    private final Throwable cause;
    /**
     * Not final, unlike type and cause, but nothing in this class changes it after construction.
     */
    private int errorCode;

    public FailReason(int errorCode, FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
        this.errorCode = errorCode;
    }

    public FailType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }
}
