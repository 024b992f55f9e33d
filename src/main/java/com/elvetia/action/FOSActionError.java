/*
 * Defines the numeric error codes the action SDK reports and a small value object pairing a code
 * with a Chinese description. The one-argument constructor derives the description from the code,
 * while the two-argument one stores the caller's text as given; toString joins both.
 */
package com.elvetia.action;

import java.util.Locale;

/**
 * FOSAlive SDK供开发识别的错误类型。
 */
public final class FOSActionError {

    /**
     * 未知
     */
    public static final int UNKNOWN = 1001;
    /**
     * 参数错误,abbr表示哪个参数(可能abbr为空).
     */
    public static final int WRONG_ARGS = 1002;
    /**
     * 接口回复无法解析，-- 无效的JSON消息
     */
    public static final int BAD_JSON = 1007;
    /**
     * 引擎忙，--暂时无法服务
     */
    public static final int BUSY = 1009;
    /**
     * 目前任务被取消
     */
    public static final int CANCELED = 1010;
    /**
     * SDKKEY 校验失败
     */
    public static final int SDK_CHECK_FAIL = 1014;
    /**
     * 动作检测失败
     */
    public static final int ALIVE_ACTION_FAILED = 1015;
    /**
     * 检测超时
     */
    public static final int TIMEOUT = 1016;
    /**
     * 长时间未检测到人像
     */
    public static final int ACTION_FAILED_NO_FACE = 1017;
    /**
     * 动作检测失败:动作幅度过大
     */
    public static final int ACTION_BIG = 1018;
    /**
     * 活体检测失败:请按要求做动作
     */
    public static final int FAILED_ACTION_ERROR = 1019;
    /**
     * 未prepare,需要先调用相应的prepare方法.
     */
    public static final int NOT_PREPARED = 1102;

    /**
     * Both fields are set once in a constructor, and this class never changes them.
     */
    private int errorCode;
    private String errorDescription;

    /**
     * FOSActionError构造器.
     *
     * @param code 错误类型id.
     */
    public FOSActionError(int code) {
        this.errorCode = code;
        // abbr is passed as "", so a WRONG_ARGS error built this way reads "参数缺失:" with nothing
        // after the colon.
        this.errorDescription = buildDescription(code, "");
    }

    /**
     * FOSActionError构造器
     *
     * @param code        错误类型id
     * @param description 错误相关上下文信息描述(例如错误的job或者参数名称)
     */
    public FOSActionError(int code, String description) {
        this.errorCode = code;
        // The given text replaces the default entirely: (WRONG_ARGS, "context") yields the
        // description "context", not "参数缺失:context".
        this.errorDescription = description;
    }

    /**
     * UNKNOWN and any code without its own case fall to the default "未知错误.".
     */
    private String buildDescription(int code, String abbr) {
        String description;
        switch (code) {
            case WRONG_ARGS:
                description = "参数缺失:" + abbr;
                break;
            case CANCELED:
                description = "已取消.";
                break;
            case BUSY:
                description = "引擎忙.";
                break;
            case BAD_JSON:
                description = "服务器响应无法解析（无效JSON）.";
                break;
            case NOT_PREPARED:
                description = "未准备好，需要先调用相应的prepare方法.";
                break;
            case SDK_CHECK_FAIL:
                description = "SDK校验失败";
                break;
            case ALIVE_ACTION_FAILED:
                description = "动作检测失败";
                break;
            case TIMEOUT:
                description = "检测超时.";
                break;
            case ACTION_FAILED_NO_FACE:
                description = "长时间未检测到人像";
                break;
            case ACTION_BIG:
                description = "活体检测失败:动作幅度过大";
                break;
            case FAILED_ACTION_ERROR:
                description = "活体检测失败:请按要求做动作";
                break;
            default:
                description = "未知错误.";
                break;
        }

        return description;
    }

    /**
     * 取得检错误类型id.
     *
     * @return 错误类型id.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 取得错误相关上下文描述信息.
     *
     * @return 错误描述.
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        // For new FOSActionError(TIMEOUT) this gives "检测超时.(1016)"; the digits follow the default
        // locale.
        return String.format(Locale.getDefault(),
                "%s(%d)", errorDescription, errorCode);
    }
}
