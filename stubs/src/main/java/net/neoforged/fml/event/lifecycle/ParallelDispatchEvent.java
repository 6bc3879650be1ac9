// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent, written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A setup event whose enqueueWork jobs run one at a time, in order, after every listener saw the event. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable job) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        work.add(() -> {
            try { job.run(); f.complete(null); } catch (RuntimeException | Error t) { f.completeExceptionally(t); throw t; }
        });
        return f;
    }

    /** Called by the loader after posting: runs the queued work on the calling (main) thread. */
    public void runEnqueuedWork() {
        List<Runnable> jobs = new ArrayList<>(work);
        work.clear();
        for (Runnable r : jobs) r.run();
    }
}
