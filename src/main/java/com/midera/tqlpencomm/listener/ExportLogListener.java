/*
 * Callbacks for the start, end or failure of a log export.
 */
package com.midera.tqlpencomm.listener;

public interface ExportLogListener {

    void exportLogStart();

    void exportLogEnd();

    void exportLogError(String error);

}
