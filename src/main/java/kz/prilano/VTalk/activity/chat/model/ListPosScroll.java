/*
 * Serializable list position plus offset; the one-argument constructor sets the offset to 0.
 */
package kz.prilano.VTalk.activity.chat.model;

import java.io.Serializable;

public class ListPosScroll implements Serializable {
    public final int pos;
    public final int offset;

    public ListPosScroll(int pos, int offset) {
        this.pos = pos;
        this.offset = offset;
    }

    public ListPosScroll(int pos) {
        this.pos = pos;
        this.offset = 0;
    }
}
