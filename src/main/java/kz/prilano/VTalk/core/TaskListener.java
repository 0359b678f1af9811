/*
 * Single callback invoked when a task has completed.
 */
package kz.prilano.VTalk.core;

public interface TaskListener {
    void onTaskComplete();
}
