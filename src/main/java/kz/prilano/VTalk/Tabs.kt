package kz.prilano.VTalk

/**
 * Lists five tab kinds as enum constants, from conversation to news.
 */
enum class Tabs {
    conversation,
    group,
    broadcast,
    contact,
    news
}
