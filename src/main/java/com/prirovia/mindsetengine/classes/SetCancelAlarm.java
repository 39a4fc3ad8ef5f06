package com.prirovia.mindsetengine.classes;

import android.content.Context;

// Stub: both methods do nothing.
public class SetCancelAlarm {

    /**
     * Does nothing with the hour, minute or context.
     */
    public void setAlarm(int hour, int minute, Context context) {
    }

    public void cancelAlarm() {
    }

}
