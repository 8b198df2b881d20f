/*
 * Shared single-thread pool that runs submitted tasks one at a time, in order.
 */
package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PacketExecutor {
    
    public static ExecutorService executor = Executors.newFixedThreadPool(1);    
    
}
