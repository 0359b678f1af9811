/*
 * Call timeouts in milliseconds: 20 seconds to send, 60 to show.
 */
package kz.prilano.VTalk.call

var CALL_SEND_TIMEOUT: Long = 20*1000
    private set

var CALL_SHOW_TIMEOUT: Long = 60*1000
    private set
