// Stand-in of the host server framework: schedule states.
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {

    public static final Boolean ENABLE = Boolean.TRUE;
    public static final Boolean DISABLE = Boolean.FALSE;

    private SchedulerConstants() {
    }
}
