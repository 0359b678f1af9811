/*
 * Shows a horizontal strip of the device's recent images and videos in the chat input panel, and
 * sends a tapped one as a chat message. onCreateView builds the RecyclerView and adapter and wires
 * the full-gallery button to the host activity. It then calls refresh, which reads MediaStore rows
 * on a background thread and appends each to the adapter on the main thread. A tap builds a
 * ChatItem from the item's file path and hands it to the inherited send. The adapter field is
 * shared by the view setup and the loader, so refresh must run after the adapter exists.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.gallery_view.GalleryItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;
import kz.prilano.VTalk.utils.Utils;

public class PictureFragment extends InputBaseFragment implements Constants {

    private PictureAdapter adapter;
    /**
     * Set only when the host activity implements AttachCallback; otherwise it stays null.
     */
    private AttachCallback attachCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof AttachCallback)
            attachCallback = (AttachCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture, null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        adapter = new PictureAdapter(new DefaultAdapterClickListener<GalleryItem>() {
            @Override
            public void onClick(GalleryItem item) {
                int type;
                File file = new File(item.getPath());
                // The MIME type is guessed from the file; when it is null or lacks "video", as
                // with "image/jpeg", the item is sent as type 3.
                String mimeType = FileUtils.getMimeType(file);
                // 5 sends the file as a video message, 3 as an image message
                if (mimeType != null && mimeType.contains("video"))
                    type = 5;
                else
                    type = 3;

                PictureFragment.this.send(new ChatItem(item.getPath(), type));
            }
        }, getActivity());

        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.sendAnalytics("InputFragment", "Чат", "Открыть полную галерею", "FullGallery");
                // Opens the full gallery through the host activity, which depends on
                // attachCallback having been set in onAttach.
                attachCallback.attachGallery();
            }
        });

        // Starts loading right away; by now the adapter already exists for onProgressUpdate to
        // fill.
        refresh();

        return view;
    }

    private void refresh() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            protected Object doInBackground(Object[] params) {
                Uri uri;
                String selection = null;
                String[] projection;
                GalleryItem galleryItem;
                String dataPath;
                int idPath;

                // Before Honeycomb only the Images table is queried, with no filter. Later
                // versions query the Files table, which needs the selection to keep only images
                // and videos that have a file path.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media._ID};
                } else {
                    selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            + ") AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                    uri = MediaStore.Files.getContentUri("external");

                    projection = new String[]{
                            MediaStore.Files.FileColumns.DATA,
                            MediaStore.Files.FileColumns._ID};
                }

                try {
                    // Sorting by _ID descending puts the newest-inserted rows first; the cursor is
                    // managed, so the activity owns its lifecycle.
                    Cursor cursor = getActivity()
                            .managedQuery(uri, projection,
                                    selection,
                                    null,
                                    MediaStore.Files.FileColumns._ID + " desc");


                    if (cursor != null && cursor.getCount() > 0) {
                        // The activity may close its managed cursor while this loop runs off the
                        // main thread, so isClosed is checked on each pass.
                        while (!cursor.isClosed() && cursor.moveToNext()) {
                            // Column 0 is the data path and column 1 the id, matching the
                            // projection order in both branches.
                            dataPath = cursor.getString(0);
                            idPath = cursor.getInt(1);

                            galleryItem = new GalleryItem(dataPath, idPath);

                            // Each row is added and triggers one notifyDataSetChanged on the main
                            // thread, so the strip fills in as it loads.
                            publishProgress(galleryItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // Runs on the main thread, once per published row.
                if (adapter != null) {
                    adapter.getItems().add((GalleryItem) values[0]);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        asyncTask.execute();
    }


}
