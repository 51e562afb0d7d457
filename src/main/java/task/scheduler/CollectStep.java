/*
 * Callback for one task of a sequential collection. A success appends the value and either reports
 * the whole list after the last index, or starts index+1 through the collector held in step[0]. An
 * error goes to the final callback and ends the run.
 */
package task.scheduler;

import app.callback2.Callback;

class CollectStep implements Callback {
    final SequentialCollector collector;
    final Integer index;

    CollectStep(SequentialCollector collector, Integer index) {
        this.collector = collector;
        this.index = index;
    }

    @Override
    public void onSuccess(Object value) {
        collector.results.add(value);
        int next = index + 1;
        if (next == collector.totalTasks) {
            collector.callback.onSuccess(collector.results);
        } else {
            AsyncTasks.ValueConsumer runNext = (AsyncTasks.ValueConsumer) collector.step[0];
            runNext.accept(next);
        }
    }

    @Override
    public void onError(Throwable t) {
        collector.callback.onError(t);
    }
}
