/*
 * Serializable snapshot of the string fields of a push Bundle, read once at construction.
 */
package kz.prilano.VTalk.gcm

import android.os.Bundle

import java.io.Serializable

class GcmMessage(data: Bundle) : Serializable {
    /**
     * The property names differ from the keys, so from reads "user" and userName reads "username";
     * any missing key leaves its property null.
     */
    val from = data.getString("user")
    val userName = data.getString("username")
    val complete = data.getString("complete")
    val id = data.getString("id")
    val time = data.getString("time")
    val text = data.getString("text")
    val groupUser = data.getString("groupuser")
    val groupUserName = data.getString("groupusername")
    val ctrlState = data.getString("ctrlstate")
    val ctrlId = data.getString("ctrlid")

    /**
     * Prints each value under its Bundle key name, one per line, ending with an empty line.
     */
    override fun toString(): String {
        return "user: $from" + "\n" +
                "username: $userName" + "\n" +
                "complete: $complete" + "\n" +
                "id: $id" + "\n" +
                "time: $time" + "\n" +
                "text: $text" + "\n" +
                "groupuser: $groupUser" + "\n" +
                "groupusername: $groupUserName" + "\n" +
                "ctrlstate: $ctrlState" + "\n" +
                "ctrlid: $ctrlId" + "\n"+"\n"
    }
}
