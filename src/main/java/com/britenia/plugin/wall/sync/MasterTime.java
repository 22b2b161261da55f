/*
 * Estimates the offset between the local TimeStamp clock and the master clock from one ping/pong
 * exchange. time1 and time4 are the local send and receive times; time2 and time3 are the master's
 * receive and send times.
 */
package com.britenia.plugin.wall.sync;

import com.britenia.sunday.plugin.base.Log;

class MasterTime {

    private boolean valid;
    private long offset = 0;
    private long delay = 0;

    public boolean setMasterTime(long time1, long time2, long time3, long time4) {

        // `delay` is half the round trip minus the master's processing time, and it is stored even
        // when the sample is rejected. The last accepted offset stays in use.
        this.delay = ((time4 - time1) - (time3 - time2)) / 2;
        if (delay > 30) {
            Log.i("SyncPlaySlave", "drop delay: " + delay);
            return false;
        }
        // Worked example: time1=100, time2=160, time3=165, time4=125 gives delay 10 and offset 50,
        // so `getTime` is local time plus 50.
        this.offset = ((time2 - time1) + (time3 - time4)) / 2;
        Log.i("SyncPlaySlave", "offset : " + offset + "   delay: " + delay);
        valid = true;
        return true;
    }

    public long getTime() {
        return TimeStamp.time() + offset;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isValid() {
        return valid;
    }
}
