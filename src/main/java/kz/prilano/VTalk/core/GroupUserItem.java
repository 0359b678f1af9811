/*
 * Fixed record of one group member: the user string plus admin and broadcast flags, all set at
 * construction with no setters.
 */
package kz.prilano.VTalk.core;

public class GroupUserItem {

    private String user;
    private boolean isAdmin;
    private boolean isBroadcast;

    public GroupUserItem(String user, boolean isAdmin, boolean isBroadcast){
        this.user = user;
        this.isAdmin = isAdmin;
        this.isBroadcast = isBroadcast;
    }

    public String getUser(){
        return user;
    }

    public boolean isAdmin(){
        return isAdmin;
    }

    public boolean isBroadcast(){
        return isBroadcast;
    }
}
