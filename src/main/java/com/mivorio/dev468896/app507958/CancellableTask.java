package com.mivorio.dev468896.app507958;

/** A running piece of work (a cache file load or save) that another thread can ask to stop. */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
