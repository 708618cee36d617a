package com.midera.tqlpencomm.ndk;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * JNA binding to the native library tqlfilter; method names must match the exported native symbols
 * exactly.
 */
public interface NdkUtil extends Library {

    String JNA_LIBRARY_NAME = "tqlfilter";

    /**
     * Loads the library when the interface is first used; a missing library fails there, not at
     * each call.
     */
    NdkUtil INSTANCE = Native.loadLibrary(JNA_LIBRARY_NAME, NdkUtil.class);

    /**
     * 初始化
     */
    void InitAnalysis();

    /**
     * 解析点坐标数据
     *
     * @param data 要解析的数据
     * @param b    是否是离线点
     */
    void Analysis(byte[] data, boolean b);


    /**
     * 注册后台解析得到的点数据回调函数
     *
     * @param recPointCallback 接收点数据的函数
     */
    void RegisteronReceiveDotCallBack(ReceiveDotCallBack recPointCallback);

    /**
     * 注册后台解析的错误信息回调函数
     *
     * @param recPointCallback 接收错误信息的函数
     */
    void RegisteronReceiveBugCallBack(ReceiveDotNDKBugCallBack recPointCallback);

    /**
     * 设置笔的类型
     */
    void SetSmartPenType(int type);

    /**
     * 设置OID点阵类型
     */
    void SetSmartPenOIDType(int type);

    /**
     * 设置偏移距离
     *
     * @param flag true 打开偏移 false 关闭偏移
     * @param r    偏移距离
     */
    void SetOpenConcentrated(boolean flag, float r);

    /**
     * 设置无效点距离
     *
     * @param r 距离
     */
    void SetInvalidDotDis(float r);

    /**
     * 设置抖动平均值修正
     *
     * @param b   是否打开平均值修正
     * @param min 开始范围
     * @param max 结尾范围
     */
    void SetOpenJitteleveling(boolean b, int min, int max);
}
