// Stand-in for Paper's BukkitScheduler: tasks at ticks on the primary thread, and one worker thread.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private record Task(long tick, long order, Runnable runnable) {
    }

    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            Comparator.comparingLong(Task::tick).thenComparingLong(Task::order));
    private final Queue<Future<?>> running = new ArrayDeque<>();
    /**
     * One thread runs async tasks in submission order; Paper uses a pool, so its tasks may
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private long currentTick;
    private long scheduled;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        requireEnabled(plugin);
        tasks.add(new Task(currentTick + Math.max(1, delay), scheduled++, task));
    }

    public synchronized void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        requireEnabled(plugin);
        running.add(worker.submit(task));
    }

    private static void requireEnabled(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    /** The next worker task that has been started, or null when none is left. */
    public synchronized Future<?> pollAsync() {
        return running.poll();
    }

    /** Removes the next task, moving the clock to its tick; null when none is queued. */
    public synchronized Runnable pollTask() {
        Task task = tasks.poll();
        if (task == null) return null;
        currentTick = Math.max(currentTick, task.tick());
        return task.runnable();
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    public void shutdown() {
        worker.shutdown();
    }
}
