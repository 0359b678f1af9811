package kz.prilano.VTalk.base;

/**
 * Интерфейс для передачи задач на выполнение в главный поток
 */
public interface MainThread {
  void post(Runnable runnable);
}
