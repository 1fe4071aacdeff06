package com.mivorio.dev468896.app507958;

/** A CancellableTask that is just a flag, set on the main thread and read by the worker. */
public class CacheCancelFlag implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
