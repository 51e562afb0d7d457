package task.scheduler;

import app.callback2.Callback;

import java.util.List;

// runs the jobs in order while each one returns true as the first value of its result
class ConditionalCollector implements AsyncTasks.ValueConsumer<Integer> {
    /**
     * Shared state of one collectUntilFalse run. steps[0] holds this collector so each
     * ConditionalStep can start the next job.
     */
    final List jobs;
    final List results;
    final int total;
    final Callback callback;
    final Object[] steps;

    ConditionalCollector(List jobs, List results, int total, Callback callback, Object[] steps) {
        this.jobs = jobs;
        this.results = results;
        this.total = total;
        this.callback = callback;
        this.steps = steps;
    }

    @Override
    public void accept(Integer index) {
        // index must be below total; ConditionalStep checks this before calling.
        AsyncTasks.AsyncJob job = (AsyncTasks.AsyncJob) jobs.get(index);
        job.execute(new ConditionalStep(this, index));
    }
}
