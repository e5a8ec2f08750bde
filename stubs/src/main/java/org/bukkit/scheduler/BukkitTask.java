// Stand-in for Bukkit's BukkitTask: a task of the stand-in scheduler, due at a tick.
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable runnable;
    final boolean async;
    final long period;
    long next;
    private volatile boolean cancelled;

    BukkitTask(Runnable runnable, boolean async, long next, long period) {
        this.runnable = runnable;
        this.async = async;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
