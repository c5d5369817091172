// Stand-in of the host server framework: a task class the scheduler runs.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    void executeTask(Properties props);
}
