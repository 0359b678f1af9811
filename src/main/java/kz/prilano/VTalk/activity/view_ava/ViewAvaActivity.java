/*
 * Shows one user's avatar full screen. The user id comes from the "user" extra, and the screen
 * closes if it is missing. The contact manager's bitmap is shown straight away. Unless the "local"
 * extra is true, XMPPService is asked, with task code 37, to fetch the image, and a progress bar
 * is shown. The result comes back as an AvatarLoadEvent on EventBus, which this activity listens
 * to only between onResume and onPause. For local users the picture is instead taken from the
 * phone book by user name.
 */
package kz.prilano.VTalk.activity.view_ava;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.greenrobot.event.EventBus;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.Events.AvatarLoadEvent;
import kz.prilano.VTalk.core.PhoneBook;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.service.XMPPService;

public class ViewAvaActivity extends BaseActivity implements Constants{
    public final String TAG = ViewAvaActivity.class.getSimpleName();

    private String user;
    private boolean isLocal;
    private ImageView imageView;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        user = getIntent().getStringExtra("user");
        // finish() does not end onCreate, so the else branch keeps the rest of setup from running
        // on a null user.
        if (user == null){
            finish();
        }else{

            isLocal = getIntent().getBooleanExtra("local", false);
            imageView = (ImageView) findViewById(R.id.imageView);

            if (isLocal){
            }

            // An immediate placeholder, so the screen is not blank while a fresh copy loads.
            imageView.setImageBitmap(ContactManagerKt.getContactManager(this).getUserBitmap(user));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Hidden by default; only loadAvatar makes it visible.
            findViewById(com.google.android.gms.R.id.progressBar).setVisibility(View.GONE);

            if (!isLocal)
                loadAvatar();
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap b = PhoneBook.getPhoneBookUserNameBitmap(ViewAvaActivity.this, currentState.getContactManager().getUserName(user));
                        imageView.setImageBitmap(b);
                    }
                });
            }
        }
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name. A null path
     * leaves the current bitmap in place but still hides the progress bar. Both Glide caches are
     * skipped, so a new image written to the same path is read fresh.
     */
    public void onEventMainThread(AvatarLoadEvent event){
        if (event.path != null){
            Glide.with(this).load(event.path).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
        }
        findViewById(com.google.android.gms.R.id.progressBar).setVisibility(View.GONE);
    }

    private void loadAvatar(){
        Intent intent = new Intent(this, XMPPService.class);
        intent.putExtra("task", 37);
        intent.putExtra("user", user);
        startService(intent);
        findViewById(com.google.android.gms.R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean b = true;
        switch (item.getItemId()){
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause as a pair, so the activity is never
        // registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
