// Stand-in for Spigot's BukkitScheduler (a class here): sync tasks run on the thread that drains
// them (the console's), async tasks on a pool; ticks pass only when the console says so.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "async-task");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> waiting = new ArrayList<>();
    private long currentTick;
    private int runningAsync;

    private final class Task implements BukkitTask {
        final Runnable body;
        final long period;
        final boolean async;
        long due;

        Task(Runnable body, long due, long period, boolean async) {
            this.body = body;
            this.due = due;
            this.period = period;
            this.async = async;
        }
    }

    /**
     * The plugin argument is ignored, so a disabled plug-in can schedule tasks, unlike Spigot.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, -1, false); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, true);
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Starts on the pool at once, where Spigot starts it at the next tick.
        Task started = new Task(task, currentTick, -1, true);
        start(started);
        return started;
    }

    private synchronized Task schedule(Runnable body, long delay, long period, boolean async) {
        // A delay of 0 makes the task due at the current tick, so the next drain runs it with no
        // tick passing; Spigot waits for the next tick.
        Task task = new Task(body, currentTick + Math.max(0, delay), period, async);
        waiting.add(task);
        notifyAll();
        return task;
    }

    private synchronized void start(Task task) {
        runningAsync++;
        pool.execute(() -> {
            try {
                task.body.run();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                synchronized (this) {
                    runningAsync--;
                    notifyAll();
                }
            }
        });
    }

    /** Runs every task due by now, in order, until none is due and no async task is running. */
    public void drain() {
        while (true) {
            Task next = null;
            synchronized (this) {
                for (Task task : waiting) {
                    if (task.due <= currentTick && (next == null || task.due < next.due)) next = task;
                }
                if (next == null) {
                    if (runningAsync == 0) return;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                // A period of 0 runs once here, where Spigot turns it into 1 and repeats every
                // tick.
                if (next.period > 0) next.due = currentTick + next.period;
                else waiting.remove(next);
                if (next.async) {
                    start(next);
                    continue;
                }
            }
            try {
                next.body.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** Lets ticks pass one at a time, running what falls due at each. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            synchronized (this) {
                currentTick++;
            }
            drain();
        }
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
