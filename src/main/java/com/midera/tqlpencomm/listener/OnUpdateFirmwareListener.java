/*
 * Reports MCU and Bluetooth firmware update progress. MCU failures carry an int code and Bluetooth
 * failures carry none. The split methods return the paths of the files they produced.
 */
package com.midera.tqlpencomm.listener;

public interface OnUpdateFirmwareListener {

    void updateMcuStart();

    void updateMcuProgress(int percent);

    void updateMcuSuccess();

    void updateMcuFail(int code);

    void updateBTStart();

    void updateBTProgress(int percent);

    void updateBTSuccess();

    void updateBTFail();

    void splitFileResult(int isFull, String firmwarePath, int fileSize, String bpFilePath);

    void splitKeyFileResult(String Path,String bpFilePath);

}
