package com.zennenor.onepunchman;

/**
 * 标记权限申请状态
 */
public class PermissionStatus {

    /** 该权限已授权成功 */
    public static final int GRANTED = 1;
    /** 该权限被永久拒绝且不再提醒 */
    public static final int DENIED = 2;
    /** 未知拒绝状态 */
    public static final int UNDETERMINED = 3;
    /** 错误状态 */
    public static final int ERROR = 0;
}
