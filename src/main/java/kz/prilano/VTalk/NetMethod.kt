package kz.prilano.VTalk

/**
 * Lists two network methods as enum constants: get and post.
 */
enum class NetMethod {
    get,
    post
}
