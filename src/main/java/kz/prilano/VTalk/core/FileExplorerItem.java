/*
 * Wraps a file for a picker list and records two values at construction: its last-modified time as
 * text formatted by Utils.dateFormat, and its MIME type from FileUtils. The selected flag holds
 * the user's choice, and getMessageType maps the MIME type to a message kind.
 */
package kz.prilano.VTalk.core;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Date;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.utils.Utils;

public class FileExplorerItem implements Comparable, Constants {
    File file;
    String date;
    boolean selected;
    String mime;

    public FileExplorerItem(File file) {
        this.file = file;
        // lastModified is read only once, so later changes to the file do not show up. For a file
        // that does not exist it is 0, the epoch.
        Date lastModDate = new Date(file.lastModified());
        this.date = Utils.dateFormat.format(lastModDate);
        this.mime = FileUtils.getMimeType(file);
    }

    public File getFile() {
        return file;
    }

    public String getDate() {
        return date;
    }

    public int compareTo(Object compareChat) {
        FileExplorerItem compareCount = (FileExplorerItem) compareChat;
        // The operands are swapped, so sorting puts the greater date string first. The order
        // follows string comparison of the formatted text, not the timestamps.
        return compareCount.date.compareTo(this.date);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getMime() {
        return mime;
    }

    // 2 = file message, 3 = image message
    public int getMessageType() {
        // A MIME type such as "image/png" gives 3; null or "application/pdf" gives 2.
        int ret = 2;
        if(mime != null && mime.contains("image"))
            ret = 3;
        return ret;
    }
}
