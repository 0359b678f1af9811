package kz.prilano.call.base

/**
 * Базовый интерфейс для всех презентеров
 */
interface BasePresenter {

    /**
     * Позволяет презентеру привязываться к View,
     * а View - к своему презентеру.
     */
    fun setView(view: BaseView)

    /**
     * Если презентер подписался на EventBus
     * требуется отписываться от него в методе destroy.
     */
    fun destroy()

}
