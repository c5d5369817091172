// Stand-in of the host server framework: in-memory schedules; an enabled schedule runs its task class on its period.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

    private static SchedulerAPI instance = null;

    private final Map<String, Schedule> schedules = new HashMap<String, Schedule>();
    private ScheduledExecutorService executor;

    private SchedulerAPI() {
    }

    public static synchronized SchedulerAPI getInstance() {
        if (instance == null) {
            instance = new SchedulerAPI();
        }
        return instance;
    }

    private static class Schedule {
        String name;
        String workflowName;
        String className;
        HashMap props;
        boolean enabled;
        ScheduledFuture<?> future;
    }

    public synchronized boolean isScheduleCreated(String scheduleName) {
        return schedules.containsKey(scheduleName);
    }

    // Keys read: schedulerName, workflowName, className, schType (Hourly: timePeriod + unitOfTime;
    // Weekly: daysOfWeek 1=Sunday..7 + time HH:mm:ss). A new schedule starts disabled.
    public synchronized void createScheduler(HashMap schedulerProps) {
        Schedule schedule = new Schedule();
        schedule.name = (String) schedulerProps.get("schedulerName");
        schedule.workflowName = (String) schedulerProps.get("workflowName");
        schedule.className = (String) schedulerProps.get("className");
        schedule.props = new HashMap(schedulerProps);
        Schedule old = schedules.put(schedule.name, schedule);
        if (old != null && old.future != null) {
            old.future.cancel(false);
        }
        LOGGER.log(Level.INFO, "Schedule {0} created for {1}", new Object[]{schedule.name, schedule.className});
    }

    public synchronized void setSchedulerState(boolean enable, String scheduleName) {
        Schedule schedule = schedules.get(scheduleName);
        if (schedule == null) {
            LOGGER.log(Level.INFO, "No schedule named {0}", scheduleName);
            return;
        }
        if (enable && !schedule.enabled) {
            long[] timing = timing(schedule.props);
            schedule.future = executor().scheduleAtFixedRate(() -> runTask(schedule.className, toProperties(schedule.props)),
                    timing[0], timing[1], TimeUnit.MILLISECONDS);
        } else if (!enable && schedule.future != null) {
            schedule.future.cancel(false);
            schedule.future = null;
        }
        schedule.enabled = enable;
        LOGGER.log(Level.INFO, "Schedule {0} enabled: {1}", new Object[]{scheduleName, enable});
    }

    public synchronized boolean isScheduleEnabled(String scheduleName) {
        Schedule schedule = schedules.get(scheduleName);
        return schedule != null && schedule.enabled;
    }

    // The host's "run now": runs an enabled schedule's task once in the caller's thread; false when it is disabled.
    public boolean runScheduleNow(String scheduleName) {
        Schedule schedule;
        synchronized (this) {
            schedule = schedules.get(scheduleName);
            if (schedule == null || !schedule.enabled) {
                return false;
            }
        }
        runTask(schedule.className, toProperties(schedule.props));
        return true;
    }

    public synchronized List getScheduleNamesForWorkflow(String workflowName) {
        List<String> names = new ArrayList<String>();
        for (Schedule schedule : schedules.values()) {
            if (workflowName != null && workflowName.equals(schedule.workflowName)) {
                names.add(schedule.name);
            }
        }
        return names;
    }

    // Runs the task once on a background thread, at taskInfo "schedulerTime" (epoch ms) or at once.
    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps, String poolName) {
        long delay = 0L;
        Object at = taskInfo == null ? null : taskInfo.get("schedulerTime");
        if (at instanceof Number) {
            delay = Math.max(0L, ((Number) at).longValue() - System.currentTimeMillis());
        }
        executor().schedule(() -> runTask(className, taskProps), delay, TimeUnit.MILLISECONDS);
    }

    private synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "scheduler");
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    private static void runTask(String className, Properties props) {
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(props == null ? new Properties() : props);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Scheduled task " + className + " failed", e);
        }
    }

    private static Properties toProperties(Map map) {
        Properties props = new Properties();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if (key != null && value != null) {
                props.put(key, value);
            }
        }
        return props;
    }

    // {initial delay, period} in ms.
    private static long[] timing(Map props) {
        if ("Weekly".equalsIgnoreCase((String) props.get("schType"))) {
            int day = Integer.parseInt(String.valueOf(props.getOrDefault("daysOfWeek", "1")));
            LocalTime time = LocalTime.parse(String.valueOf(props.getOrDefault("time", "00:00:00")));
            // 1 = Sunday ... 7 = Saturday
            DayOfWeek dayOfWeek = DayOfWeek.of(day == 1 ? 7 : day - 1);
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime next = now.with(TemporalAdjusters.nextOrSame(dayOfWeek)).with(time);
            if (!next.isAfter(now)) {
                next = next.plusWeeks(1);
            }
            return new long[]{java.time.Duration.between(now, next).toMillis(), WEEK_MS};
        }
        long period = Long.parseLong(String.valueOf(props.getOrDefault("timePeriod", "1")));
        String unit = String.valueOf(props.getOrDefault("unitOfTime", "hours"));
        long unitMs = unit.startsWith("second") ? 1000L : unit.startsWith("minute") ? 60000L : 3600000L;
        return new long[]{period * unitMs, period * unitMs};
    }
}
