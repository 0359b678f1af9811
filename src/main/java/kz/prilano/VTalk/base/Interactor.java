/*
 * Generic contract: execute receives a callback and parameters of caller-chosen types.
 */
package kz.prilano.VTalk.base;

public interface Interactor<Callback, Params> {
  void execute(Callback callback, Params params);
}
