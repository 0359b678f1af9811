/*
 * Binds a file row in the details layout with the name, the size in megabytes, a date string from
 * the item and an icon chosen from the MIME type. The shared binding and tap handling come from
 * FileBaseHolder, and FilePicDetailsHolder runs this bind and then loads the picture over the
 * icon.
 */
package kz.prilano.VTalk.activity.file_explorer.view_holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.FileExplorerItem;

public class FileBaseDetailsHolder extends FileBaseHolder {

    private TextView fileName;
    private TextView fileSize;
    private TextView fileDate;
    protected ImageView imageView;

    public FileBaseDetailsHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        fileName = (TextView) itemView.findViewById(R.id.fileName);
        fileSize = (TextView) itemView.findViewById(R.id.fileSize);
        fileDate = (TextView) itemView.findViewById(R.id.fileDate);
    }

    @Override
    public void bind(FileExplorerItem item) {
        super.bind(item);
        file = item.getFile();
        fileName.setText(file.getName());
        // Bytes are divided by 1024 twice, so 1572864 bytes gives 1.5, printed as 1.50 with the
        // default locale's decimal separator.
        double fileSizeDbl = ((double)file.length()/1024/1024);
        fileSize.setText(String.format("%.2f", fileSizeDbl) + "МБ");
        fileDate.setText(item.getDate());
        // "audio/mpeg" gets the audio icon and "application/vnd.android.package-archive" the apk
        // icon; any other type, or a null MIME, gets the document icon.
        if (item.getMime() != null) {
            if (item.getMime().contains("audio"))
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.audio));
            else if (item.getMime().contains("vnd.android.package-archive"))
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.apk));
            else
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.document));
        }
        else
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.document));
    }
}
