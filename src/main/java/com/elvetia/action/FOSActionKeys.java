/*
 * String keys for the options and result maps that FOSActionChecker and its listener exchange.
 * SECRET_KEY and ACTION_TYPE match what prepare reads from options, and ERROR and ACTION_RESULT
 * are the keys a posted result map carries.
 */
package com.elvetia.action;

public class FOSActionKeys {

    public static final String TOKEN = "token";

    /**
     * 动作类型； FOSActionType
     */
    public static final String ACTION_TYPE = "action_type";
    /**
     * 动作开始
     */
    public static final String ACTION_BEGIN = "action_begin";
    /**
     * 当前动作名
     */
    public static final String ACTION_CUR_NAME = "action_name";
    public static final String ALIVE_ACTION = "alive_action";
    /**
     * 动作部分结果
     */
    public static final String ACTION_PART_RESULT = "action_part_result";
    /**
     * 检测人脸数
     */
    public static final String ACTION_FACE_COUNT = "face_count";
    /**
     * 人脸状态
     */
    public static final String ACTION_FACE_STATUS = "face_status";
    /**
     * 整体结果
     */
    public static final String ACTION_RESULT = "action_result";
    /**
     * 活体检测参数
     */
    public static final String SECRET_KEY = "LicenseSecret";
    public static final String IS_MULTI_FACE = "is_multi_face";
    /**
     * The FOSActionError of a failed check in a result map.
     */
    public static final String ERROR = "error";
    /**
     * MSG and CODE match the field names parseInitResult reads from the detector's init JSON.
     */
    public static final String MSG = "msg";
    public static final String CODE = "code";
    public static final String AREA_LARGE = "area_large";
    public static final String AREA_SMALL = "area_small";
    public static final String BRIGHT = "bright";
    public static final String DARK = "dark";
    public static final String POSTURE = "posture";
    public static final String MOUTH = "mouth";
    public static final String MOVEMENT = "movement";

}
