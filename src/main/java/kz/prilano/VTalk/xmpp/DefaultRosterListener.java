package kz.prilano.VTalk.xmpp;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;

/**
 * Roster listener with empty bodies, so a subclass overrides only the events it needs.
 */
public abstract class DefaultRosterListener implements RosterListener {

    @Override
    public void entriesAdded(Collection<String> addresses) {
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
    }

    @Override
    public void presenceChanged(Presence presence) {
    }
}
