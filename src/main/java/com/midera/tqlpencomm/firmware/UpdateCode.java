package com.midera.tqlpencomm.firmware;

/**
 * 升级返回码: the codes UpdateFirmwareUtil returns, valued as getErrorString reads them.
 * 4 (key missing) and 6 (file not parsed) are returned there as plain numbers.
 */
public class UpdateCode {
    /**
     * getErrorString reads these numbers, so a changed value changes the message callers see.
     */
    public static final int SUCCESS = 0;
    public static final int FileError = 1;          // 错误选择文件 或者 文件解析错误
    public static final int FileKeyError = 2;       // 校验key失败
    public static final int PenTypeError = 3;       // 笔类型不支持此升级
    /**
     * 4 and 6 are left out here; UpdateFirmwareUtil returns them as plain numbers.
     */
    public static final int PenBootError = 5;       // 获取笔信息错误 (boot 版本)
    public static final int PenBTDataError = 7;     // 没有蓝牙固件数据
    public static final int FileVersionError = 10;  // 选择错误的bin文件
}
