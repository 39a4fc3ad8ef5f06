package com.prirovia.mindsetengine.classes;

import android.content.Context;

// Stub: both methods do nothing.
public class SetCancelAlarm {

    /**
     * Does nothing with the period, flexibility or context.
     */
    public void setAlarm(int period, int flexibility, Context appContext) {
    }

    public void cancelAlarm() {
    }

}
