/*
 * isEmpty is true for no arguments or for any empty argument; attachDomain appends a fixed chat
 * domain, and detachDomain drops everything from the first @.
 */
package kz.prilano.call.utils

fun isEmpty(vararg strings: String): Boolean {

    if (strings.isEmpty()) {
        return true
    }

    for (s in strings) {
        if (s.isEmpty()) {
            return true
        }
    }
    return false
}

fun String.attachDomain(): String {
    return "$this@chat.example"
}

fun String.detachDomain(): String {
    return if (contains("@")) substringBefore("@") else this
}
