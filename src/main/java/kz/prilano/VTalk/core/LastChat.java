/*
 * Holds a long date and a message text in package-private fields, with no getters.
 */
package kz.prilano.VTalk.core;

public class LastChat {
    long date;
    String message;
    public LastChat(long date, String message){
        this.date = date;
        this.message = message;
    }
}
