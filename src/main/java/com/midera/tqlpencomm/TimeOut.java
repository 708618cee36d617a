/*
 * Supplies one Runnable per pen command, each reporting a numeric result to the TQLPenSignal
 * listener through onWriteCmdResult. The listener comes from setPenSignal and is read only when a
 * runnable runs, so a listener set or replaced after a runnable is handed out still receives its
 * report, and while none is set the reporting runnables do nothing. Every reporting runnable sends
 * its own code, from 96 to 135 with none repeated, which lets the listener tell the runnables
 * apart. Only the connect runnable does more: it first stops the connection attempt through
 * PenCommAgent and afterwards signals a failed connection.
 */
package com.midera.tqlpencomm;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLELogUtil;

public class TimeOut {
    /**
     * Used only by the connect runnable, which skips the stopConnect call when this is null.
     */
    private PenCommAgent penCommAgent;
    /**
     * Shared by every runnable and read at run time, not captured when a runnable is created;
     * while it is null, reports are dropped.
     */
    private TQLPenSignal penSignal;

    /**
     * Sets no listener, so until setPenSignal is called, running any of these runnables has no
     * effect.
     */
    public TimeOut(PenCommAgent penCommAgent) {
        this.penCommAgent = penCommAgent;
    }

    /**
     * Passing null silences all later runs, including the connect runnable's stopConnect call,
     * because that call sits inside the listener check.
     */
    public void setPenSignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * Steps run in a fixed order: stop the connection attempt, report code 96, then call
     * onConnectFailed, so the agent has already been told to stop before the listener hears of the
     * failure.
     */
    public Runnable mConnectTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                BLELogUtil.i("PenCommAgent", "mConnectTimeOutRunnable BLE_CONNECT_TIMEOUT");
                if (penCommAgent != null) {
                    penCommAgent.stopConnect();
                }
                // Sent through the same callback as every other runnable, so a listener that
                // handles only onWriteCmdResult still sees code 96 before the separate failure
                // callback.
                penSignal.onWriteCmdResult(96);
                penSignal.onConnectFailed();
            }
        }
    };
    /**
     * Reports 97; this and the next runnable form a request/set pair with adjacent codes, a
     * pattern repeated for time (102/103), auto-off time (104/105), auto-on mode (106/107), beep
     * (108/109) and sensitivity (110/111).
     */
    public Runnable mReqPenNameTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(97);
            }
        }
    };
    public Runnable mSetPenNameTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(98);
            }
        }
    };
    public Runnable mReqPenMacTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(99);
            }
        }
    };
    public Runnable mReqPenFirmwareTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(100);
            }
        }
    };
    /**
     * Code 128 breaks the ascending run of codes declared around it, so codes cannot be assumed to
     * follow field order.
     */
    public Runnable mReqMCUPenFirmwareTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(128);
            }
        }
    };
    public Runnable mReqPenBatteryTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(101);
            }
        }
    };
    public Runnable mReqPenTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(102);
            }
        }
    };
    public Runnable mSetPenTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(103);
            }
        }
    };
    public Runnable mReqPenAutoOffTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(104);
            }
        }
    };

    public Runnable mSetPenAutoOffTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(105);
            }
        }
    };

    /**
     * Reports 126 and the next runnable 127; the listener has to map each value on its own rather
     * than by position.
     */
    public Runnable mSetPenFactoryRstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(126);
            }
        }
    };
    public Runnable mReqPenUsedMemTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(127);
            }
        }
    };
    public Runnable mReqPenAutoOnModeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(106);
            }
        }
    };

    public Runnable mSetPenAutoOnModeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(107);
            }
        }
    };

    public Runnable mReqPenBeepTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(108);
            }
        }
    };

    public Runnable mSetPenBeepTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(109);
            }
        }
    };

    public Runnable mReqPenSensitivityTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(110);
            }
        }
    };

    public Runnable mSetPenSensitivityTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(111);
            }
        }
    };
    /**
     * Reports 112, while the LED set runnable further down reports 113.
     */
    public Runnable mReqPenLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(112);
            }
        }
    };
    /**
     * Reports 129; the customer ID set runnable further down uses 130.
     */
    public Runnable mReqCustomerIDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(129);
            }
        }
    };
    /**
     * Reports 115; the dot type runnables use 117 and 116, and the enable-LED ones 119 and 118,
     * each pair declared with the higher code first.
     */
    public Runnable mReqPenTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(115);
            }
        }
    };
    public Runnable mSetPenDotTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(117);
            }
        }
    };
    public Runnable mSetPenEnableLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(119);
            }
        }
    };
    /**
     * Reports 131; 132 and 133 follow in the next two runnables.
     */
    public Runnable mSetPenPointParaTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(131);
            }
        }
    };
    public Runnable mSetPenOtaTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(132);
            }
        }
    };
    public Runnable mSetPenOffLineConfirmTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(133);
            }
        }
    };
    public Runnable mReqPenDataTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    public Runnable mReqPenEnableLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(118);
            }
        }
    };
    public Runnable mReqPenDotTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(116);
            }
        }
    };
    /**
     * Reports 114.
     */
    public Runnable mReqPenPressureTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(114);
            }
        }
    };
    public Runnable mSetPenLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(113);
            }
        }
    };
    public Runnable mSetPenCustomerIDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(130);
            }
        }
    };

    /**
     * Reports 120; the transfer runnables that follow use 121 and 122, and delete, pause and
     * continue use 125, 123 and 124, with delete declared first.
     */
    public Runnable mReqPenOffLineDataListTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(120);
            }
        }
    };


    public Runnable mStartPenOffLineTransferTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(121);
            }
        }
    };

    public Runnable mStopPenOffLineTransferTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(122);
            }
        }
    };

    public Runnable mDeleteOfflineDataTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(125);
            }
        }
    };
    public Runnable mPauseOfflineDataTransferTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(123);
            }
        }
    };
    public Runnable mContinueOfflineDataTransferTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(124);
            }
        }
    };
    /**
     * Reports 134.
     */
    public Runnable mWritePenSaveOfflineDataTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(134);
            }
        }
    };

    /**
     * Reports 135, the highest code sent by any runnable here.
     */
    public Runnable mReadPenMcuUniqueCodeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (penSignal != null) {
                penSignal.onWriteCmdResult(135);
            }
        }
    };
}
