// Stand-in for Google Play services tasks (com.google.android.gms.tasks), written from its callers in this tree.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        final Task<TResult> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    /** Blocks until the task completes; throws TimeoutException after the timeout, ExecutionException on failure. */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        // No main-thread check here, unlike Play services, where await on the main thread throws
        // IllegalStateException.
        final CountDownLatch done = new CountDownLatch(1);
        task.addOnCompleteListener(t -> done.countDown());
        if (!done.await(timeout, unit)) throw new TimeoutException("Timed out waiting for Task");
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }

    /** Completes, always successfully, once every given task has completed, successful or not. */
    public static Task<List<Task<?>>> whenAllComplete(Collection<? extends Task<?>> tasks) {
        final List<Task<?>> all = new ArrayList<>(tasks);
        final Task<List<Task<?>>> whenAll = new Task<>();
        if (all.isEmpty()) {
            whenAll.complete(all, null);
            return whenAll;
        }
        final AtomicInteger pending = new AtomicInteger(all.size());
        for (Task<?> task : all) {
            task.addOnCompleteListener(t -> {
                if (pending.decrementAndGet() == 0) whenAll.complete(all, null);
            });
        }
        return whenAll;
    }
}
