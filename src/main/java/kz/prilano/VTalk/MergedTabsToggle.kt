package kz.prilano.VTalk

/**
 * Lists three toggle values as enum constants: unset, off, on.
 */
enum class MergedTabsToggle {
    unset,
    off,
    on
}
