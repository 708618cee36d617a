/*
 * Holds the integer codes the pen layer uses to report failures, phone Bluetooth problems, request
 * messages and per-command timeouts, grouped by value range. Pen get failures sit in 0x00–0x1A,
 * set failures from 0x30, offline-transfer failures in 0x50–0x55 and command timeouts in
 * 0x60–0x87, while phone-side codes use 30001–30003 and the MSG_ codes start at 10001. All members
 * except the MSG_ ones are static and are read through the class name; the MSG_ codes are instance
 * fields and need an ErrorStatus object.
 */
package com.midera.tqlpencomm.pen;

/**
 * Error codes and status codes.
 */
public class ErrorStatus {
    //可用于临界点报错
    public static final int REFRESH_BLE_FAILED = 0xFF;

    // 获取数据时打印错误
    public static final int ERR_GET_PENNAME = 0;// 获取笔名失败
    /**
     * Get-failure values are not contiguous: 2, 5 and 10 through 15 are unassigned, so a code in
     * those gaps matches no name here.
     */
    public static final int ERR_GET_PENMAC = 1;// 获取笔Mac失败
    public static final int ERR_GET_PENBTFIRMWARE = 3;// 获取蓝牙固件版本失败
    public static final int ERR_GET_PENTIME = 4;// 获取时间失败
    public static final int ERR_GET_PENBATTERY = 6;// 获取笔电量失败
    public static final int ERR_GET_PENMEMORY = 7;// 获取剩余内存失败
    public static final int ERR_GET_PENAUTOPOWERMODEL = 8;// 获取自动开机值失败
    public static final int ERR_GET_PENBEEPMODEL = 9;// 声音值失败
    public static final int ERR_GET_PENAUTOOFFTIME = 16;// 获取自动关机值失败
    public static final int ERR_GET_PENMCUVERSION = 17;// 获取MCU固件版本失败
    public static final int ERR_GET_PENCUSTOMERID = 18;// 获取客户id失败
    public static final int ERR_GET_PENSENSITIVITY = 19;// 获取阈值失败
    public static final int ERR_GET_PENTYPE = 20;// 获取笔类型失败
    public static final int ERR_GET_PENDOTTYPE = 21;// 获取打点类型失败
    public static final int ERR_GET_PENDATATYPE = 22;// 获取数据类型失败
    public static final int ERR_GET_PENLEDCONFIG = 23;// 获取采样率点亮方式等失败
    public static final int ERR_GET_PENENABLELED = 24;// 获取是否开始获取点失败
    private static final int ERR_GET_PENHANDWIRTECOLOR = 25;
    public static final int ERR_GET_PENPRESSURE = 26;// 获取压感模式值失败

    // 获取数据时打印提示
    public static final int ERR_NOTBLUETOOTH = 30001; // 手机不支持蓝牙
    /**
     * The phone-side codes start at 30001, far above the pen codes below 0x100, so the two groups
     * cannot overlap.
     */
    public static final int ERR_NOTSUPPORTBLE = 30002; // 手机不支持ble4.0协议
    public static final int ERR_CANNOTENABLE = 30003; // 无法开启蓝牙
    /**
     * 96 is 0x60, the same value as BLE_CONNECT_TIMEOUT, so a handler comparing values cannot tell
     * these two names apart.
     */
    public static final int ERR_TIME_OUT = 96;// 连接超时


    /**
     * Set-failure codes run consecutively from 48 to 57 (0x30–0x39); the OTA failure jumps to 64
     * (0x40), leaving 58–63 unassigned.
     */
    public static final int ERR_SET_PENNAME = 48;// 设置笔名失败
    public static final int ERR_SET_PENTIME = 49;// 设置时间失败
    public static final int ERR_SET_PENSHUTDOWNTIME = 50;// 设置关机时间失败
    public static final int ERR_SET_PENFACTORYRESET = 51;// 恢复出厂设置失败
    public static final int ERR_SET_PENAUTOPOWERMODEL = 52;// 自动开机设置失败
    public static final int ERR_SET_PENBEEPMODEL = 53;// 声音设置失败
    public static final int ERR_SET_PENSENSITIVITY = 54;// 阈值设置失败
    public static final int ERR_SET_PENLEDCONFIG = 55;// 采样率和点亮方式设置失败
    public static final int ERR_SET_PENDOTTYPE = 56;// 打点类型设置失败
    public static final int ERR_SET_PENENABLELED = 57;// 设置是否开始获取点失败
    public static final int ERR_SET_PENOTA = 64;// OTA失败

    /**
     * Offline-transfer failures are consecutive from 80 to 85 (0x50–0x55), with no gap between
     * them.
     */
    public static final int ERR_OFFLINE_DATANUM = 80;// 离线数据数量失败
    public static final int ERR_OFFLINE_STARTTRANSFER = 81;// 离线数据开始传输失败
    public static final int ERR_OFFLINE_STOPTRANSFER = 82;// 离线数据停止传输失败
    public static final int ERR_OFFLINE_CONFRIMRECEIVE = 83;// 离线数据是否确认接收失败
    public static final int ERR_OFFLINE_DELETE = 84;// 离线数据删除失败
    public static final int ERR_OFFLINE_PAUSE_OR_CONTINUE = 85;// 离线数据停止或者继续

    // 后台状态码
    public final int MSG_STOP_SCAN = 10001;// 停止扫描

    /**
     * These request codes are final but not static, so each ErrorStatus instance carries its own
     * copy and the class name alone cannot reach them; 20001–20010 cover single requests and 21000
     * covers all statuses.
     */
    public final int MSG_REQ_NAME = 20001;

    public final int MSG_REQ_VER = 20002;

    public final int MSG_REQ_TIME = 20003;

    public final int MSG_REQ_FORCMAX = 20004;

    public final int MSG_REQ_BAT = 20005;

    public final int MSG_REQ_MEM = 20006;

    public final int MSG_REQ_ONMODE = 20007;

    public final int MSG_REQ_BEEP = 20008;

    public final int MSG_REQ_OFFTIME = 20009;

    public final int MSG_REQ_SENSI = 20010;

    public final int MSG_REQ_ALLSTATUS = 21000;

    public final int MSG_REQ_MAC = 200020;
    /**
     * Timeout codes run from 0x60 (96) to 0x87 (135), one per request or setup command, and no two
     * of them share a value.
     */
    public static final int BLE_CONNECT_TIMEOUT = 0x60;//蓝牙连接超时！
    public static final int REQUEST_NAME_TIMEOUT = 0x61;//请求笔名超时
    public static final int SETUP_NAME_TIMEOUT = 0x62;//设置笔名超时
    public static final int REQUEST_MAC_TIMEOUT = 0x63;//请求主板Mac超时
    public static final int REQUEST_FIRWARE_TIMEOUT = 0x64;//请求固件版本超时
    public static final int REQUEST_BATTARY_TIMEOUT = 0x65;//请求电池状态超时
    public static final int REQUEST_RTCTIME_TIMEOUT = 0x66;//请求笔时间超时
    public static final int SETUP_RTCTIME_TIMEOUT = 0x67;//设置笔时间超时
    public static final int REQUEST_AUTOOFFTIME_TIMEOUT = 0x68;//请求笔自动关机时间超时
    public static final int SETUP_AUTOOFFTIME_TIMEOUT = 0x69;//设置离线自动关机时间超时
    public static final int REQUEST_AUTOON_TIMEOUT = 0x6a;//请求是否打开离线功能超时
    public static final int SETUP_AUTOON_TIMEOUT = 0x6b;//设置离线打开离线功能超时
    public static final int REQUEST_BEEP_TIMEOUT = 0x6c;//请求是否提示音超时
    public static final int SETUP_BEEP_TIMEOUT = 0x6d;//设置提示音超时
    public static final int REQUEST_SENSITIVITY_TIMEOUT = 0x6e;//请求触摸阈值
    public static final int SETUP_SENSITIVITY_TIMEOUT = 0x6f;//设置触摸阈值
    /**
     * 0x72 is declared ahead of 0x70 and 0x71; declaration order has no effect, and the values
     * still fill the range without repeats.
     */
    public static final int REQUEST_SENSITIVITYCOLLECTION_TIMEOUT = 0x72;//请求笔采集状态阈值
    public static final int REQUEST_LEDCOLOR_TIMEOUT = 0x70;//请求点亮颜色
    public static final int SETUP_LEDCOLOR_TIMEOUT = 0x71;//设置点亮颜色
    public static final int REQUEST_PENMONDEL_TIMEOUT = 0x73;//请求笔样式
    public static final int REQUEST_CODEPOINTTYPE_TIMEOUT = 0x74;//请求码点类型
    public static final int SETUP_CODEPOINTTYPE_TIMEOUT = 0x75;//设置码点类型
    public static final int REQUEST_LEDCONFIG_TIMEOUT = 0x76;//请求采样率等配置
    public static final int SETUP_LEDCONFIG_TIMEOUT = 0x77;//设置采样率等配置
    public static final int REQUEST_OFFLINEDATAINFO_TIMEOUT = 0x78;//请求离线数据
    public static final int SETUP_OFFLINEDATAUPLOADSTART_TIMEOUT = 0x79;//离线数据开始上传
    public static final int SETUP_OFFLINEDATAUPLOADSTOP_TIMEOUT = 0x7A;//离线数据终止上传
    public static final int SETUP_OFFLINEDATAUPLOADPAUSE_TIMEOUT = 0x7B;//离线数据上传暂停
    public static final int SETUP_OFFLINEDATAUPLOADCONTINUE_TIMEOUT = 0x7C;//离线数据上传继续
    public static final int REQUEST_DELETEOFFLINEDATA_TIMEOUT = 0x7D;//请求删除离线数据
    public static final int SETUP_FACTORYRST_TIMEOUT = 0x7E;//笔恢复出厂设置
    public static final int REQUEST_USEDMEM_TIMEOUT = 0x7F;//请求笔可用离线空间
    /**
     * From 0x80 (128) up, a code no longer fits a signed Java byte, so if it is carried in a byte
     * it reads back as a negative number unless masked with 0xFF.
     */
    public static final int REQUEST_MCU_TIMEOUT = 0x80;//请求主控版本
    public static final int REQUEST_CUSTOMERID_TIMEOUT = 0x81;//请求客户id
    public static final int SETUP_CUSTOMERID_TIMEOUT = 0x82;//设置客户id
    public static final int SETUP_POINTPARA_TIMEOUT = 0x83;//设置点参数
    public static final int SETUP_OTA_TIMEOUT = 0x84;//更新超时
    public static final int CONFIRM_OFFLINECONFIRM_TIMEOUT = 0x85;//离线数据接收完成，是否确认接收
    public static final int SETUP_SAVE_OFFLINE_TIMEOUT = 0x86;//保存离线数据超时
    public static final int REQUEST_MCU_UNIQUE_CODE_TIMEOUT = 0x87;//笔设备唯一码
}
