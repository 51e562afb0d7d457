/*
 * Callback for one job of collectUntilFalse. Each result is a pair whose second value is always
 * appended, while its Boolean first value decides whether the next job runs. The collected list is
 * reported when a job returns false or the last job finishes; an error is reported at once and
 * stops the run.
 */
package task.scheduler;

import app.callback2.Callback;
import util.Pair;

class ConditionalStep implements Callback {
    final ConditionalCollector collector;
    final Integer index;

    ConditionalStep(ConditionalCollector collector, Integer index) {
        this.collector = collector;
        this.index = index;
    }

    @Override
    public void onSuccess(Object value) {
        onPairResult((Pair) value);
    }

    public void onPairResult(Pair value) {
        boolean runNext = (Boolean) value.getFirst();
        Object nextValue = value.getSecond();
        collector.results.add(nextValue);
        int next = index + 1;
        if (runNext && next != collector.total) {
            AsyncTasks.ValueConsumer runNextFunc = (AsyncTasks.ValueConsumer) collector.steps[0];
            runNextFunc.accept(next);
        } else {
            collector.callback.onSuccess(collector.results);
        }
    }

    @Override
    public void onError(Throwable t) {
        collector.callback.onError(t);
    }
}
