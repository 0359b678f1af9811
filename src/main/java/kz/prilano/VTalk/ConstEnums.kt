package kz.prilano.VTalk

/**
 * Holds two top-level string constants, NONAME and UNKNOWN_NUMBER, in Russian.
 */
val NONAME = "Без имени"

val UNKNOWN_NUMBER = "Неизвестный номер"
