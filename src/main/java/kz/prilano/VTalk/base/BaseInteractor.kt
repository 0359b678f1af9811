/*
 * Base for background use cases: execute records the callback and params, marks the interactor
 * running and hands itself to the thread executor, where the subclass's run does the work.
 */
package kz.prilano.VTalk.base

abstract class BaseInteractor<Callback : Any, Params : Any>(protected val mThreadExecutor: Executor,
                                                            protected val mMainThread: MainThread) : Interactor<Callback, Params> {

    /**
     * Set only by execute; reading either before the first execute throws, since both are
     * lateinit.
     */
    lateinit protected var callback: Callback
    lateinit protected var params: Params
    var mIsCanceled: Boolean = false
    var isRunning: Boolean = false
        private set

    private val TAG = javaClass.simpleName

    fun cancel() {
        this.mIsCanceled = true
        this.isRunning = false
    }

    fun onFinished() {
        this.isRunning = false
        this.mIsCanceled = false
    }

    override fun execute(callback: Callback, params: Params) {
        this.isRunning = true
        this.callback = callback
        this.params = params
        this.mThreadExecutor.execute(this)
    }

    abstract fun run()
}
