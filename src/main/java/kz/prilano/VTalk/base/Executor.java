package kz.prilano.VTalk.base;

/**
 * Запускает выполнение Interactor
 */
public interface Executor {


    void execute(final BaseInteractor interactor);
}
