// Stand-in for the Bukkit API: runs plug-in tasks on the server thread, timed in ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, ScheduledFuture<?>> tasks = new HashMap<Integer, ScheduledFuture<?>>();
    private int lastId;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        int id = ++lastId;
        // A period of 0 throws IllegalArgumentException in this stub, while Bukkit runs the task
        // every tick. An Error thrown by the task ends its repeats here, while Bukkit logs any
        // Throwable and keeps going.
        tasks.put(id, executor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getName()
                        + " generated an exception", e);
            }
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS));
        return id;
    }

    /** Runs work on the server thread, between the tasks, and waits until it is done. */
    public void runOnServerThread(Runnable work) {
        try {
            executor.submit(work).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void cancelTask(int id) {
        ScheduledFuture<?> task = tasks.remove(id);
        if (task != null) {
            task.cancel(false);
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
