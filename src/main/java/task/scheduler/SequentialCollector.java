/*
 * Starts the task at the given index with a fresh CollectStep, which calls back into this object
 * through step[0] for index+1. Each task starts only after the previous one succeeded, so the
 * shared results list keeps task order.
 */
package task.scheduler;

import app.callback2.Callback;

import java.util.List;

// sequentially collect the callback values in order
class SequentialCollector implements AsyncTasks.ValueConsumer<Integer> {
    final List tasks;
    final List results;
    final int totalTasks;
    final Callback callback;
    final Object[] step;

    SequentialCollector(List tasks, List results, int totalTasks, Callback callback, Object[] step) {
        this.tasks = tasks;
        this.results = results;
        this.totalTasks = totalTasks;
        this.callback = callback;
        this.step = step;
    }

    @Override
    public void accept(Integer index) {
        AsyncTasks.AsyncJob task = (AsyncTasks.AsyncJob) tasks.get(index);
        task.execute(new CollectStep(this, index));
    }
}
