/*
 * Lists one media kind as a grid of albums, one album per parent folder. newInstance stores the
 * tab index in the arguments, onCreate reads it, and onCreateView sets up the grid and starts a
 * background MediaStore scan. The scan groups file paths by folder and hands each new album to the
 * UI thread, which appends it to the adapter's list. A tap opens the album's gallery:
 * GalleryActivity when the host is AlbumActivity, otherwise GallerySingleActivity.
 */
package kz.prilano.VTalk.activity.gallery.album_view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.gallery_view.GalleryActivity;
import kz.prilano.VTalk.activity.gallery.gallery_view.GallerySingleActivity;
import kz.prilano.VTalk.core.CustomView.AutofitRecyclerView;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;

public class AlbumFragment extends Fragment implements Constants {

    /**
     * Tab indexes stored as the page argument: image is 0 and video is 1.
     */
    public static final int TAB_IMAGE = 0;
    public static final int TAB_VIDEO = 1;

    private static final String TAG = "AlbumActivity";
    private int page;
    private AutofitRecyclerView recyclerView;
    private AlbumAdapter adapter;

    public static AlbumFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments must be made through newInstance, because without arguments getArguments()
        // returns null here.
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, null);
        recyclerView = (AutofitRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setColumnWidth((int) getResources().getDimension(R.dimen.album_width));
        adapter = new AlbumAdapter(new DefaultAdapterClickListener<AlbumItem>() {
            @Override
            public void onClick(AlbumItem item) {
                if (getActivity() instanceof AlbumActivity) {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtra("path", item.getPath());
                    intent.putExtra("page", ((AlbumActivity) getActivity()).getPage());
                    // Started from the activity rather than the fragment, so
                    // AlbumActivity.onActivityResult receives the result under
                    // RESULT_GALLERY_CUSTOM.
                    getActivity().startActivityForResult(intent, AlbumActivity.RESULT_GALLERY_CUSTOM);
                } else {
                    Intent intent = new Intent(getActivity(), GallerySingleActivity.class);
                    intent.putExtra("path", item.getPath());
                    intent.putExtra("page", TAB_IMAGE);
                    // The selectBackground flag from the host's intent is passed on, as false when
                    // absent.
                    intent.putExtra("selectBackground", getActivity().getIntent().getBooleanExtra("selectBackground", false));
                    getActivity().startActivityForResult(intent, 1304);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        refresh();
        return view;
    }


    private void refresh() {
        AsyncTask asyncTask = new AsyncTask() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            protected Object doInBackground(Object[] objects) {
                Uri contentUri = null;
                String[] projection = null;
                String selection = null;
                try {
                    // Before Honeycomb, the per-type image or video table is queried with no
                    // filter. Later versions query the shared files table, filtered by media type
                    // and a non-null path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        if (page == TAB_IMAGE) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            projection = new String[]{MediaStore.Images.Media.DATA};
                        } else if (page == TAB_VIDEO) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            projection = new String[]{MediaStore.Video.Media.DATA};
                        }
                    } else {
                        contentUri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{MediaStore.Files.FileColumns.DATA};
                        // For a page other than 0 or 1, newer versions leave selection null and
                        // scan every row, while older versions leave contentUri null.
                        if (page == TAB_IMAGE) {
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                                    " AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                        } else if (page == TAB_VIDEO) {
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                                    " AND " + MediaStore.Files.FileColumns.DATA + " NOT NULL";
                        }
                    }

                    @SuppressWarnings("deprecation")
                    Cursor query = getActivity().managedQuery(contentUri, projection, selection, null, "_id desc");
                    if (query != null && query.getCount() > 0) {
                        String location;
                        List<AlbumItem> albums = new ArrayList<AlbumItem>();
                        // group media files into albums by their parent folder
                        while (!query.isClosed() && query.moveToNext()) {
                            location = query.getString(0);
                            File file = new File(location);
                            // The folder is everything before the last separator:
                            // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera" with cover
                            // "a.jpg". A file at the root, such as "/a.jpg", gives an empty folder
                            // and is skipped.
                            String folder = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
                            if (folder.length() > 0) {
                                String cover = file.getName();
                                boolean found = false;
                                // Each album is found by a linear scan of the list, so each row
                                // costs time in proportion to the number of albums seen so far.
                                for (AlbumItem albumItem : albums) {
                                    if (albumItem.getPath().equals(folder)) {
                                        found = true;
                                        albumItem.increaseCount();
                                        break;
                                    }
                                }
                                if (!found) {
                                    AlbumItem album = new AlbumItem(folder, cover);
                                    albums.add(album);
                                    // The UI is refreshed when a new album appears; counts that
                                    // grow afterwards are shown when the scan finishes.
                                    publishProgress(album);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // This runs on the UI thread, so the adapter's list is changed only there; the
                // background loop keeps its own list that holds the same AlbumItem objects.
                adapter.getItems().add((AlbumItem) values[0]);
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Object result) {
                // This also runs after a scan that found nothing or stopped on a caught exception.
                adapter.notifyDataSetChanged();
            }
        };
        asyncTask.execute();

    }
}
