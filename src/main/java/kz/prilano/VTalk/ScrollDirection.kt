package kz.prilano.VTalk

/**
 * Lists two scroll directions as enum constants: top and bottom.
 */
enum class ScrollDirection {
    top,
    bottom
}
