package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API: runs tasks on later ticks. Ticks are counted, not timed: the
 * server runs the due tasks, tick by tick, until none is left.
 */
public class BukkitScheduler {
    private record Task(long tick, long order, Runnable runnable) {}

    private final PriorityQueue<Task> tasks =
            new PriorityQueue<>(Comparator.comparingLong(Task::tick).thenComparingLong(Task::order));
    private long currentTick;
    private long order;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1L);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1L, delay), order++, task));
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public void runPendingTasks() {
        while (!tasks.isEmpty()) {
            Task task = tasks.poll();
            currentTick = task.tick();
            task.runnable().run();
        }
    }
}
