package kz.prilano.VTalk

/**
 * Lists three database load directions as enum constants: start, next, prev.
 */
enum class DBLoadDirection {
    start,
    next,
    prev
}
