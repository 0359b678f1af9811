/*
 * Lists the regular files in the directory passed as the "path" extra, loaded on a background task
 * and shown either as a details list (mode 1) or a gallery grid (mode 2). The items list is shared
 * with FileExplorerAdapter, so filling it and notifying the adapter is how loaded data reaches the
 * screen. The mode comes from CurrentState on a fresh start or from RotateData after a
 * configuration change, and menu toggles switch it while keeping the first visible row. A
 * contextual action mode works on the items whose selected flag is set, deleting their files or
 * queuing them as chat items through ActionSendRepo.
 */
package kz.prilano.VTalk.activity.file_explorer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomView.AutofitRecyclerView;
import kz.prilano.VTalk.core.DefaultActionMode;
import kz.prilano.VTalk.core.FileExplorerItem;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.utils.Utils;

public class FileExplorerActivity extends AppCompatActivity implements Constants {
    private CurrentState currentState;

    private String path;
    private AutofitRecyclerView recyclerView;

    ContactManager contactManager;
    ActionSendRepo actionSendRepo;
    /**
     * Shared by reference with the adapter created in onCreate; this activity replaces its
     * contents in onPostExecute, which runs on the main thread.
     */
    ArrayList<FileExplorerItem> items = new ArrayList<>();
    FileExplorerAdapter adapter;
    /**
     * Current display mode, 1 for the details list and 2 for the gallery grid;
     * onOptionsItemSelected reads it to decide which way to switch.
     */
    private int fileExplorerMode;

    // state kept across configuration changes
    private RotateData rotateData;

    /**
     * Carries the display mode and the first visible row position from
     * onRetainCustomNonConfigurationInstance to the next instance, which reads it through
     * getLastCustomNonConfigurationInstance.
     */
    class RotateData {
        int fileExplorerMode;
        int listPos;
    }

    /**
     * The caller must supply the directory path; without the extra, onCreate finishes the screen
     * at once.
     */
    public static void launchActivity(Context context, String path) {
        Intent intent = new Intent(context, FileExplorerActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentState = CurrentState.Companion.getInstance(this);
        actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);

        Utils.setAppTheme(this, currentState.getTheme());
        setContentView(R.layout.file_explorer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contactManager = currentState.getContactManager();
        currentState = CurrentState.Companion.getInstance(this);

        // When the path is missing the screen closes and nothing else is set up, so adapter and
        // recyclerView stay null.
        path = getIntent().getStringExtra("path");
        if(path == null)
            finish();
        else {
            // loadPath runs before adapter and recyclerView are assigned. Its onPostExecute, which
            // uses them, runs on the main thread only after onCreate returns, so both are set by
            // then.
            loadPath();
            recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerForImages);
            adapter = new FileExplorerAdapter(items, 1);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setColumnWidth((int) getResources().getDimension(R.dimen.album_width));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.received_files));

            rotateData = (RotateData) getLastCustomNonConfigurationInstance();
            if(rotateData != null) {
                // The adapter starts in mode 1, so setMode is needed only when the saved mode
                // differs. For example, a saved 2 installs the grid layout manager, while a saved
                // 1 just records the field.
                if(rotateData.fileExplorerMode != adapter.getFileExplorerMode()) {
                    setMode(rotateData.fileExplorerMode);
                }
                else {
                    this.fileExplorerMode = rotateData.fileExplorerMode;
                }
            }
            else {
                // With no retained state, the mode last persisted in CurrentState is applied the
                // same way.
                int fileExplorerMode = currentState.getFileExplorerMode();
                if(fileExplorerMode != adapter.getFileExplorerMode()) {
                    setMode(fileExplorerMode);
                }
                else { //user come to this view
                    this.fileExplorerMode = fileExplorerMode;
                }
            }
        }
    }

    private void loadPath() {
        AsyncTask asyncTask = new AsyncTask() {
            ArrayList<FileExplorerItem> tmpItems = new ArrayList<>();

            @Override
            protected Object doInBackground(Object[] params) {
                // listFiles returns null when the path is not a readable directory, which leaves
                // the list empty instead of failing. Directories, and files for which
                // Utils.isThumb is true, are skipped.
                File pathFile = new File(path);
                if(pathFile != null && pathFile.listFiles() != null) {
                    for (File file : pathFile.listFiles()) {
                        if (file.isFile() && !Utils.isThumb(file))
                            tmpItems.add(new FileExplorerItem(file));
                    }
                }
                // Sorting uses FileExplorerItem's natural ordering and is done here, off the main
                // thread.
                Collections.sort(tmpItems);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Results are copied into the shared list here on the main thread, so the
                // adapter's data changes only on the thread that draws it.
                items.clear();
                items.addAll(tmpItems);
                adapter.notifyDataSetChanged();
                // The retained scroll position can only be applied once the rows exist. A position
                // of 0 is skipped because the list already starts at the top.
                if(rotateData != null && rotateData.listPos != 0)
                    recyclerView.scrollToPosition(rotateData.listPos);
            }
        };
        asyncTask.execute();
    }

    // 1 - details list, 2 - gallery grid
    private void setMode(int fileExplorerMode) {
        this.fileExplorerMode = fileExplorerMode;
        // Each mode installs its own layout manager and tells the adapter, whose
        // setFileExplorerMode refreshes all rows so their view types are recomputed. Values other
        // than 1 and 2 change only the field.
        if(fileExplorerMode == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter.setFileExplorerMode(1);
        }
        else if (fileExplorerMode == 2) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
            adapter.setFileExplorerMode(2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_explorer_menu, menu);

        // adapter is null when onCreate finished early for a missing path. Hiding the current
        // mode's entry leaves only the option to switch to the other mode, and
        // invalidateOptionsMenu after each switch rebuilds this menu.
        if(adapter != null) {
            if(adapter.getFileExplorerMode() == 1)
                menu.findItem(R.id.viewDetail).setVisible(false);
            else if(adapter.getFileExplorerMode() == 2)
                menu.findItem(R.id.viewGallery).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.viewGallery:
                // Both entries decide from the mode field, so in modes 1 and 2 either entry flips
                // the screen to the other mode.
                if(fileExplorerMode == 1)
                    viewGalleryClick();
                else
                    viewDetailClick();
                break;
            case R.id.viewDetail:
                if(fileExplorerMode == 2)
                    viewDetailClick();
                else
                    viewGalleryClick();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    private void viewGalleryClick() {
        // GridLayoutManager extends LinearLayoutManager, so this cast works in both modes. The
        // first visible position is read before setMode replaces the layout manager and is then
        // scrolled to in the new one. The mode is also saved to CurrentState so later launches
        // open in it.
        int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        setMode(2);
        currentState.setFileExplorerMode(2);
        recyclerView.getLayoutManager().scrollToPosition(pos);
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void viewDetailClick() {
        // Same steps as viewGalleryClick, toward the details list.
        int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        setMode(1);
        currentState.setFileExplorerMode(1);
        recyclerView.getLayoutManager().scrollToPosition(pos);
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Linear scans over the shared list; the selected flag on each FileExplorerItem is the only
     * record of the selection.
     */
    final int getSelectedCount() {
        int count = 0;
        for(FileExplorerItem item : items)
            if(item.isSelected())
                count++;
        return count;
    }
    final ArrayList<FileExplorerItem> getSelectedItems() {
        ArrayList<FileExplorerItem> selected = new ArrayList<>();
        for(FileExplorerItem item : items)
            if(item.isSelected())
                selected.add(item);
        return selected;

    }

    /**
     * Contextual action bar driven by selection. finishActionMode is overridden so a request to
     * end the mode takes effect only once no item remains selected.
     */
    private DefaultActionMode actionMode = new DefaultActionMode(this) {
        @Override
        public void notifyAdapterUpdate(Object object) {
            adapter.itemUpdate((FileExplorerItem) object);
        }

        @Override
        public void finishActionMode() {
            if(getSelectedCount() == 0)
                super.finishActionMode();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.file_explorer_context, menu);
            return super.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            setAllMenuVisible(menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            switch(item.getItemId()) {
                case R.id.del:
                    // Deletion waits for the dialog's confirmation; then each selected file is
                    // deleted and its row removed through the adapter before the action mode ends.
                    Utils.showMessageDialog(getString(R.string.confirm_file_delete), FileExplorerActivity.this,
                            (dialog, which) -> {
                                ArrayList<FileExplorerItem> selected = getSelectedItems();
                                for(FileExplorerItem item1 : selected) {
                                    item1.getFile().delete();
                                    adapter.itemDelete(item1);
                                }
                                mode.finish();
                            });
                    break;
                case R.id.send:
                    ArrayList<FileExplorerItem> selected = getSelectedItems();
                    for(FileExplorerItem item1 : selected) {
                        // Each selected file becomes a ChatItem built from the connection's user
                        // id, the absolute path, the item's message type and the file length. It
                        // is added to ActionSendRepo, and Utils.resend is called once per item;
                        // the action mode stays open afterwards.
                        ChatItem chatItem = new ChatItem(contactManager.getConnectionUserId() ,
                                item1.getFile().getAbsolutePath(), item1.getMessageType(), item1.getFile().length());
                        actionSendRepo.addItem(chatItem);
                        Utils.resend(FileExplorerActivity.this);
                    }
                    break;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);

            // Clears every selected flag and refreshes only the rows that changed, so no highlight
            // survives the end of the mode.
            for (FileExplorerItem item : items) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    adapter.itemUpdate(item);
                }
            }
        }
    };

    public DefaultActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public void onBackPressed() {
        // Back ends an active action mode first and leaves the screen only on the next press.
        if(actionMode.isActionMode())
            actionMode.finishActionModeNow();
        else
            super.onBackPressed();
    }

    /**
     * Only the delete entry is forced visible each time the action mode is prepared.
     */
    final void setAllMenuVisible(Menu menu) {
        menu.findItem(R.id.del).setVisible(true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        RotateData data = new RotateData();
        if(adapter != null)
            data.fileExplorerMode = adapter.getFileExplorerMode();
        // The cast holds in both modes because GridLayoutManager extends LinearLayoutManager. This
        // position is what loadPath scrolls back to in the next instance.
        data.listPos = ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();

        return data;
    }
}
