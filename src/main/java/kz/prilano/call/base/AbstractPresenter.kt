package kz.prilano.call.base

/**
 * Базовый класс для всех презентеров контрола
 */
abstract class AbstractPresenter
