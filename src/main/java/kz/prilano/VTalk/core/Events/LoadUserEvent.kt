/*
 * Event object holding the single ContactItem it refers to.
 */
package kz.prilano.VTalk.core.Events

import kz.prilano.VTalk.core.ContactItem

class LoadUserEvent(val contactItem: ContactItem)
