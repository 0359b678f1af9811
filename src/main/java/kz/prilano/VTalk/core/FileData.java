/*
 * Serializable attachment description with a file name, from, type, size and aspectR, all set once
 * by the constructor and read through getters.
 */
package kz.prilano.VTalk.core;

import java.io.Serializable;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.utils.Utils;

public class FileData implements Serializable, Constants {
    private String fileName;
    private String from;
    private int type;
    private long size;
    private String aspectR;

    public FileData(String fileName, String from, int type, long size, String aspectR) {
        this.fileName = fileName;
        this.from = from;
        this.type = type;
        this.size = size;
        this.aspectR = aspectR;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The raw value is stored, and each call returns it passed through Utils.attachDomain, so the
     * field and the getter's result can differ.
     */
    public String getFrom() {
        return Utils.attachDomain(from);
    }

    public int getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public String getAspectR() {
        return aspectR;
    }
}
