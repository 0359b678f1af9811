/*
 * Plain holder of a ban flag and two strings, with no behaviour.
 */
package kz.prilano.VTalk.core.Ban;

public class BanUserEvent {

    public boolean isBan;
    public String responseBody;
    public String userXmpp;

}
