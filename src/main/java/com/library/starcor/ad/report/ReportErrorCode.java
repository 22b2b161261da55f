/*
 * Defines string error codes for ad reporting and maps them, plus further literal service and HTTP
 * codes, to Chinese descriptions through getReportDesc. Codes match only as exact strings, so
 * "100" and "0100" are different inputs.
 */
package com.library.starcor.ad.report;

/**
 * 上报相关错误码
 */
public class ReportErrorCode {
    /**
     * XML/JSON解析错误
     */
    public static final String XML_PARSE_ERROR = "100";
    /**
     * 不支持的广告版本
     */
    public static final String VAST_VERSION_NOT_SUPPORT = "102";
    /**
     * 一般重定向错误
     */
    public static final String GENERAL_WRAPPER_ERROR = "300";
    /**
     * 重定向URI请求超时
     */
    public static final String VAST_URL_TIME_OUT = "301";
    /**
     * 一般视频/线性广告播放异常
     */
    public static final String GENERAL_LINEAR_ADS_ERROR = "400";
    /**
     * 视频文件未找到
     */
    public static final String MEDIA_FILE_NOT_FOUND = "401";
    /**
     * 视频广告媒体文件URI请求超时
     */
    public static final String MEDIA_FILE_TIMEOUT = "402";
    /**
     * 视频文件播放异常,包括解码错误,格式不支持,错误的MIME等
     */
    public static final String MEDIA_FILE_DISPLAY_ERROR = "405";
    /**
     * 一般图片/非线性广告异常
     */
    public static final String GENERAL_NONLINEAR_ADS_ERROR = "500";
    /**
     * 图片/非线性,资源加载失败
     */
    public static final String DISPLAY_RESOURCE_ERROR = "502";
    /**
     * 不支持的图片/非线性,资源格式
     */
    public static final String NO_SUPPORTED_RESOURCE = "503";
    /**
     * 未知错误
     */
    public static final String UNDEFINED_ERROR = "900";

    /**
     * Example: getReportDesc("401") returns the MEDIA_FILE_NOT_FOUND text, while
     * getReportDesc("404") matches no case and returns the default text.
     */
    public static String getReportDesc(String reportErrorCode) {
        String errorCode;
        // A switch on a String throws NullPointerException when reportErrorCode is null, so
        // callers must pass a non-null code.
        switch (reportErrorCode) {
            case XML_PARSE_ERROR:
                errorCode = "XML/JSON解析错误";
                break;
            case VAST_VERSION_NOT_SUPPORT:
                errorCode = "不支持的广告版本";
                break;
            case GENERAL_WRAPPER_ERROR:
                errorCode = "一般重定向错误";
                break;
            case VAST_URL_TIME_OUT:
                errorCode = "重定向URI请求超时";
                break;
            case GENERAL_LINEAR_ADS_ERROR:
                errorCode = "一般视频/线性广告播放异常";
                break;
            case MEDIA_FILE_NOT_FOUND:
                errorCode = "视频文件未找到";
                break;
            case MEDIA_FILE_TIMEOUT:
                errorCode = "视频广告媒体文件URI请求超时";
                break;
            case MEDIA_FILE_DISPLAY_ERROR:
                errorCode = "视频文件播放异常,包括解码错误,格式不支持,错误的MIME等";
                break;
            case GENERAL_NONLINEAR_ADS_ERROR:
                errorCode = "一般图片/非线性广告异常";
                break;
            case DISPLAY_RESOURCE_ERROR:
                errorCode = "图片/非线性,资源加载失败";
                break;
            case NO_SUPPORTED_RESOURCE:
                errorCode = "不支持的图片/非线性,资源格式";
                break;
            case UNDEFINED_ERROR:
                errorCode = "未知错误";
                break;
            // From here the cases are string literals with no named constants. All case labels
            // must be distinct, so a new constant equal to one of these values stops compilation.
            case "100001":
                errorCode = "上传参数检测错误";
                break;
            case "100101":
                errorCode = "平台适配器不存在";
                break;
            case "100102":
                errorCode = "请求的API不存在";
                break;

            case "100103":
                errorCode = "平台适配器到末尾没有配置输出";
                break;
            case "101001":
                errorCode = "广告位不存在";
                break;
            case "101002":
                errorCode = "同时请求的广告位不是同一标准";
                break;
            case "102001":
                errorCode = "排期不存在";
                break;
            case "102002":
                errorCode = "排期没有统计数据，无法进行业务计算";
                break;
            case "102003":
                errorCode = "放量数超过总排期上限";
                break;
            case "102004":
                errorCode = "放量数超过时段排期上限";
                break;
            case "104001":
                errorCode = "DSP不存在";
                break;
            case "104002":
                errorCode = "当前流量被放弃";
                break;
            case "104003":
                errorCode = "当前流量被DSP退量";
                break;
            case "104004":
                errorCode = "该会话的所有流量被放弃";
                break;
            case "104005":
                errorCode = "向DSP请求失败";
                break;
            case "105001":
                errorCode = "广告创意不存在";
                break;
            case "105002":
                errorCode = "广告创意由于JSON格式原因，导致解析失败";
                break;
            case "103001":
                errorCode = "DSP侧该投放不存在";
                break;
            case "103002":
                errorCode = "没有排期对应的投放";
                break;
            // The four-digit 19xx codes cover HTTP request failures: unknown error, connect
            // timeout, socket timeout and illegal URL.
            case "1900":
                errorCode = "http请求未知异常";
                break;
            case "1901":
                errorCode = "http请求链接超时";
                break;
            case "1902":
                errorCode = "http请求套接字超时";
                break;
            case "1903":
                errorCode = "http请求非法URL";
                break;
            // Unmatched codes get 未知异常, which differs from the 未知错误 text returned for
            // UNDEFINED_ERROR "900", so an unlisted code can be told apart from an explicit 900.
            default:
                errorCode = "未知异常";
                break;
        }
        return errorCode;
    }
}
