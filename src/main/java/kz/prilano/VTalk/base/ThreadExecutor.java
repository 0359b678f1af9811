package kz.prilano.VTalk.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each Interactor on a worker pool and marks it finished afterwards
 */
public class ThreadExecutor implements Executor {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @Override
    public void execute(final BaseInteractor interactor) {
        pool.execute(() -> {
            interactor.run();
            interactor.onFinished();
        });
    }
}
