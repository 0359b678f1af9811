/*
 * Event object carrying a success flag plus an optional user and task number.
 */
package kz.prilano.VTalk.core.Events

class GroupEvent(val succ: Boolean, val user: String? = null, val task: Int? = null)
