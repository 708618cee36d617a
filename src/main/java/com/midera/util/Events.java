package com.midera.util;

import com.midera.tqlpencomm.bean.Dot;

/**
 * The EventBus events that App posts from the pen SDK's callbacks to the screens.
 */
public class Events {

    /**
     * This event has no fields; subscribers match on the event's class alone.
     */
    public static class DeviceConnected {
    }

    public static class DeviceDisconnected {
    }

    /**
     * The amount of offline data the pen holds.
     */
    public static class ReceiveOffline {
        public int offlineNum;

        public ReceiveOffline(int offlineNum) {
            this.offlineNum = offlineNum;
        }
    }

    /**
     * progress is shown with "%" and arrives in steps of ten up to 100. The event with finished
     * set closes the transfer.
     */
    public static class ReceiveOfflineProgress {
        public int progress;
        public boolean finished;

        public ReceiveOfflineProgress(int progress, boolean finished) {
            this.progress = progress;
            this.finished = finished;
        }
    }

    /**
     * Asks the dot-test panels to redraw their counters.
     */
    public static class onReceiveMcuReply {
        /**
         * The tests post this with reply 1 to make the panels redraw their counters before reading
         * them.
         */
        public int reply;

        public onReceiveMcuReply(int reply) {
            this.reply = reply;
        }
    }

    /**
     * A dot as the native decoder parsed it (panel 0).
     */
    public static class ReceiveDotNDK {
        /**
         * The dot is the same object for every subscriber, and its public field is not copied.
         */
        public Dot dot;

        public ReceiveDotNDK(Dot dot) {
            this.dot = dot;
        }
    }

    /**
     * A dot after the native filter, without smoothing (panel 1).
     */
    public static class ReceiveDotLink {
        public Dot dot;

        public ReceiveDotLink(Dot dot) {
            this.dot = dot;
        }
    }

    /**
     * A dot after all of the SDK's processing (panel 2).
     */
    public static class ReceiveDotTest {
        public Dot dot;

        public ReceiveDotTest(Dot dot) {
            this.dot = dot;
        }
    }
}
