package com.mellevia.yaodian.yijiarendayaofang;

/**
 * 申请存储权限
 */
public class PermissionEvent {
}
