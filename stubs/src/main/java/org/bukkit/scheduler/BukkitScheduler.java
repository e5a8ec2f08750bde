// Stand-in for Bukkit's scheduler: delays and periods in ticks of the stand-in server's main loop;
// sync tasks run on that loop, async ones on other threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private volatile long tick;

    /**
     * Ignores plugin; Bukkit throws if it is disabled.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, true, 0, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(task, true, delay, 0);
    }

    /**
     * A period of 0 runs once here; Bukkit treats it as 1.
     */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }

    private BukkitTask schedule(Runnable runnable, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, async, tick + Math.max(delay, 1), period);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at this tick of the server's main loop. */
    public void tick(long now) {
        tick = now;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : tasks) {
            if (task.next > now) {
                continue;
            }
            if (task.period > 0) {
                task.next += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                async.execute(task.runnable);
            } else {
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    LogManager.getLogger("Server").error("Task failed", e);
                }
            }
        }
    }

    public void shutdown() {
        tasks.clear();
        async.shutdownNow();
    }
}
