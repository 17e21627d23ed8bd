/*
 * Lists audio files of one kind chosen by the Type intent extra (all music on the device,
 * recordings in a Voice folder, or text-to-speech output), plays them in a bottom sheet, and lets
 * the user select, search, share, rename and delete them. loadFiles fills two parallel lists,
 * files (the one handed to the adapter) and filesCopy (the unfiltered source that search reads),
 * and loadAd then puts null ad slots at the same indexes in both, so one index names the same
 * entry in each. selectedCount and the per-entry selected flags decide whether a tap plays or
 * toggles an entry and which menu items show, and changes to them rebuild the options menu through
 * invalidateOptionsMenu. Playback uses one MediaPlayer, with currentPosition indexing files, and a
 * Handler loop copies the player's position into both seek bars. Deleting and renaming go through
 * dialogs shown here, and the work itself is done in onSubmitClicked and onNameEntered.
 */
package com.valvoria.audiovideocreater.view.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valvoria.audiovideocreater.AVCDialogFragment;
import com.valvoria.audiovideocreater.Audio;
import com.valvoria.audiovideocreater.FileSelectedListener;
import com.valvoria.audiovideocreater.Files;
import com.valvoria.audiovideocreater.R;
import com.valvoria.audiovideocreater.RenameDialogFragment;
import com.valvoria.audiovideocreater.Type;
import com.valvoria.audiovideocreater.Util;
import com.valvoria.audiovideocreater.Vidio;
import com.valvoria.audiovideocreater.audio.recorder.activities.RecordActivity;
import com.valvoria.audiovideocreater.view.adapter.AdsAdapter;
import com.valvoria.audiovideocreater.view.adapter.FilesAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioActivity extends AppCompatActivity implements FileSelectedListener, SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Request codes for permission requests. onRequestPermissionsResult has a case for 1, 4, 6 and
     * 7, and this class itself asks with 4 (requestPermission) and 7 (the delete menu item).
     */
    public final int REQUEST_PERMISSION_READ_EXTERNAL = 1;
    public final int REQUEST_PERMISSION_RECORD_AUDIO = 2;
    public final int REQUEST_PERMISSION_WRITE_EXTERNAL = 3;
    public final int REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS = 4;
    private static final int REQUEST_RECORD_AUDIO = 4;
    private static final int REQUEST_PLAY_AUDIO = 5;
    public final int REQUEST_PERMISSION_PLAY_AUDIO = 6;
    public final int REQUEST_PERMISSION_DELETE_EXTERNAL =7;
    private static final String TAG = AudioActivity.class.getSimpleName();
    /**
     * Number of entries now marked selected. Zero means the screen is not in selection mode, so a
     * tap plays an entry instead of toggling it. The count also picks the menu items that show and
     * the toolbar subtitle.
     */
    protected int selectedCount;
    private TextView subText;
    private RecyclerView rvFiles,rvAds;
    private FilesAdapter adapter;
    /**
     * files is the list given to the adapter, so it is only changed in place (cleared, added to,
     * removed from) and never replaced. filesCopy holds every loaded entry with the same ad slots
     * at the same indexes, and a search rebuilds files from it. loadFiles puts separate but equal
     * Files objects into the two lists.
     */
    protected ArrayList<Files> files,filesCopy;
    private int pos;
    /**
     * True while the search text is not empty. While it is set, selection changes skip
     * invalidateOptionsMenu, because onCreateOptionsMenu inflates the menu again along with a new
     * SearchView.
     */
    private boolean isFilterApplied;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar,seekBar1;
    private ProgressBar progressBar;
    private ImageButton imgPlay,imgPrevious,imgNext,imgPlay1,imgPrevious1,imgNext1;
    private long startDuration,endDuration;
    private ArrayList<File> statusFiles;
    private int currentPosition;
    // The file play() last played, which a search's list change follows (see onQueryTextChange).
    private File playingFile;
    private File directory;
    private int count;
    private File output;
    private long duration;
    private ConstraintLayout audioSheet;
    protected Type type;
    private TextView tvAudioName, tvAudioDuration;
    private long splitDuration = 30000;
    /**
     * Set by the previous and next buttons just before they call play(), which reads them to
     * decide which way to step off an ad slot and then clears both.
     */
    private boolean isPreviousClicked,isNextClicked;
    private View viewSpace;
    private InterstitialAd mInterstitialAd;
    /**
     * new Handler() binds to the looper of the thread that builds the activity, so the runnable
     * below runs on that same thread and can touch the views.
     */
    private Handler mSeekBarUpdateHandler = new Handler();
    /**
     * Copies the player's position in milliseconds into both seek bars, then posts itself again
     * every 50 ms until removeCallbacks stops it. play() starts it only after the player exists,
     * so mediaPlayer is not null here.
     */
    private Runnable mUpdateSeekBar = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            seekBar1.setProgress(mediaPlayer.getCurrentPosition());
            mSeekBarUpdateHandler.postDelayed(this, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progress_bar);
        audioSheet = findViewById(R.id.audioSheet);
        seekBar = findViewById(R.id.seekBar);
        imgPlay = findViewById(R.id.btn_play);
        imgNext = findViewById(R.id.btn_next);
        imgPrevious = findViewById(R.id.btn_previous);
        seekBar1 = findViewById(R.id.seekBar1);
        imgPlay1 = findViewById(R.id.btn_play1);
        imgNext1 = findViewById(R.id.btn_next1);
        imgPrevious1 = findViewById(R.id.btn_previous1);
        viewSpace = findViewById(R.id.viewSpace);
        tvAudioName = findViewById(R.id.audio_name);
        tvAudioDuration = findViewById(R.id.audio_duration);
        type = (Type) getIntent().getSerializableExtra("Type");

        files = new ArrayList<>();
        filesCopy = new ArrayList<>();

        rvFiles = findViewById(R.id.rvMain);
        rvAds = findViewById(R.id.rvAds);
        rvFiles.setHasFixedSize(true);
        rvAds.setHasFixedSize(true);

        // The activity is passed as the adapter's listener, so taps, long taps and media picks
        // come back to onClicked, onLongClicked and the on...Selected methods below.
        adapter = new FilesAdapter(AudioActivity.this, files, AudioActivity.this);

        rvFiles.setLayoutManager(new LinearLayoutManager(this));
        rvAds.setLayoutManager(new LinearLayoutManager(this));
        rvFiles.setAdapter(adapter);
        rvAds.setAdapter(new AdsAdapter());

        // Runs before subText is assigned; loadFiles and loadAd do not touch the subtitle.
        loadFiles();

        subText = toolbar.findViewById(R.id.subTitle);
        subText.setText(type.toString());

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // After each interstitial is closed, a new one is requested, so that one may be ready for
        // the next onResume.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // Expanded shows the track name and duration and hides the compact seekBar and its three
        // buttons. Collapsed does the reverse. Other states, such as dragging or settling, leave
        // the views as they are.
        BottomSheetBehavior.from(audioSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED){
                    tvAudioDuration.setVisibility(View.VISIBLE);
                    tvAudioName.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    imgNext.setVisibility(View.GONE);
                    imgPlay.setVisibility(View.GONE);
                    imgPrevious.setVisibility(View.GONE);
                }
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    tvAudioDuration.setVisibility(View.GONE);
                    tvAudioName.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);
                    imgPlay.setVisibility(View.VISIBLE);
                    imgPrevious.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        imgPlay.setOnClickListener(this);
        imgPrevious.setOnClickListener(this);
        imgNext.setOnClickListener(this);
        imgPlay1.setOnClickListener(this);
        imgPrevious1.setOnClickListener(this);
        imgNext1.setOnClickListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The Audio list is all music in MediaStore and has nothing to create, so the button is
        // hidden. Voice opens the recorder, TTS opens the text-to-speech screen, and any other
        // type does nothing on click.
        if (type==Type.Audio)
            fab.setVisibility(View.GONE);
        fab.setOnClickListener(view -> {
            switch (type){
                case Voice:
                    Intent i = new Intent(this, RecordActivity.class);
                    startActivity(i);
                    break;
                case TTS:
                    Intent j = new Intent(this, TTSActivity.class);
                    startActivity(j);
                    break;
            }
        });

        // Safe to dereference here because setSupportActionBar was called above with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Appends to files and filesCopy without clearing them, and onResume clears both first.
     * Without read permission, each case asks for it with code 4 and loads nothing.
     * onRequestPermissionsResult calls this again once the first permission comes back granted.
     */
    protected void loadFiles(){
        switch (type){
            case Audio:
                if (Util.INSTANCE.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, AudioActivity.this)){
                    // Asks MediaStore for every row marked as music, newest modified first. Column
                    // 0 is the path, 1 the duration and 2 the size, and each row becomes one entry
                    // in both lists.
                    Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE},
                            MediaStore.Audio.Media.IS_MUSIC + " != 0" , null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");

                    if (cursor != null ) {
                        while (cursor.moveToNext()) {
                            files.add(new Files(new File(cursor.getString(0)), cursor.getLong(1), cursor.getLong(2), Files.Type.Audio));
                            filesCopy.add(new Files(new File(cursor.getString(0)), cursor.getLong(1), cursor.getLong(2), Files.Type.Audio));
                        }
                        cursor.close();
                    }
                    // Runs even when there are no rows, so an empty music list still gets the
                    // single ad slot at index 0.
                    loadAd();
                }
                else
                    requestPermission();
                break;

            case Voice:
                if (Util.INSTANCE.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, AudioActivity.this)){
                    // Lists the files in the Voice recordings folder under external storage. A
                    // missing or empty folder leaves both lists empty, with no ad slot.
                    File[] allfiles = new File(Environment.getExternalStorageDirectory()+ "/Music/AVC/Voice").listFiles();
                    if (allfiles!=null && allfiles.length>0) {
                        for (File file : allfiles) {
                            // Looks up the MediaStore row for this exact path to get its duration
                            // and size.
                            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE},
                                    MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, MediaStore.Audio.Media.YEAR);
                            if (cursor != null && cursor.getCount()>0) {
                                while (cursor.moveToNext()) {
                                    files.add(new Files(file, cursor.getLong(0), cursor.getLong(1), Files.Type.Audio));
                                    filesCopy.add(new Files(file, cursor.getLong(0), cursor.getLong(1), Files.Type.Audio));
                                }
                                cursor.close();
                            }
                            else {
                                // A file that MediaStore has not indexed is still listed, with
                                // duration and size 0.
                                files.add(new Files(file, 0, 0, Files.Type.Audio));
                                filesCopy.add(new Files(file, 0, 0, Files.Type.Audio));
                            }
                        }
                        loadAd();
                    }
                }
                else
                    requestPermission();
                break;

            case TTS:
                if (Util.INSTANCE.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, AudioActivity.this)){
                    // Reads the "Text to Audio" folder in the first external media directory, or
                    // the app's files directory when there is none.
                    File[] allfiles = (getExternalMediaDirs().length > 0 ? new File(getExternalMediaDirs()[0], "Text to Audio") : getFilesDir()).listFiles();
                    if (allfiles!=null && allfiles.length>0) {
                        for (File file : allfiles) {
                            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE},
                                    MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, MediaStore.Audio.Media.YEAR);
                            // Unlike the Voice case, a file with no MediaStore row adds no entry
                            // at all, because the loop body never runs.
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    files.add(new Files(file, cursor.getLong(0), cursor.getLong(1), Files.Type.Audio));
                                    filesCopy.add(new Files(file, cursor.getLong(0), cursor.getLong(1), Files.Type.Audio));
                                }
                                cursor.close();
                            }
                        }
                        loadAd();
                    }
                }
                else
                    requestPermission();
                break;
        }
    }

    // Inserts a null placeholder (ad slot) at every 16th position
    protected void loadAd(){
        // The loop bound reads files.size() after each insert, so slots follow the list as it
        // grows. With 20 entries, a slot goes in at 0 (size 21) and at 16 (size 22), leaving 15
        // real entries between them. The do-while still puts a slot at 0 when the list is empty.
        int i=0;
        do {
            if (i%16==0){
                files.add(i,null);
                filesCopy.add(i,null);
            }
            i++;
        } while (i<files.size());
        rvFiles.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        files.clear();
        filesCopy.clear();
        selectedCount=0;
        subText.setText(type.toString());
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        loadFiles();

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d(TAG, "The interstitial wasn't loaded yet.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio, menu);
        if (selectedCount>1)
            menu.findItem(R.id.action_rename).setVisible(false);
        else if (selectedCount==1)
            menu.findItem(R.id.action_rename).setVisible(true);
        else {
            menu.findItem(R.id.action_rename).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }
        SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search)
            return true;
        else if (id == android.R.id.home){
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_delete){
            // Without write permission, the app asks for read and write with code 7.
            // onRequestPermissionsResult opens the confirmation dialog when the answer comes back.
            if (Util.INSTANCE.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,AudioActivity.this))
                promoteDeleteDialog();
            else
                Util.INSTANCE.requestPermission(AudioActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION_DELETE_EXTERNAL);
        }
        else if (id == R.id.action_rename) {
            // Renames the first selected entry in files, skipping ad slots. The menu offers this
            // only when selectedCount is 1.
            for (Files f:files){
                if (f!=null && f.isSelected()) {
                    promoteRenameDialog(f);
                    break;
                }
            }
        }
        else if (id == R.id.action_share)
            shareFiles();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects a content URI for each selected entry in the shown list and clears that entry's
     * flag as it goes. It then ends selection mode and opens a chooser with ACTION_SEND_MULTIPLE.
     * The menu hides share when nothing is selected.
     */
    private void shareFiles() {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, "Audios");
        share_intent.setType(type == Type.Image ? "image/*" : type == Type.Video || type == Type.Record ? "video/*" : "audio/*");
        share_intent.putExtra(Intent.EXTRA_TEXT, "Get AVC from https://app.example/get");
        ArrayList<Uri> listFiles = new ArrayList<>();
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (Files file:files){
            if (file!=null && file.isSelected()) {
                // getUriForFile throws IllegalArgumentException for a file outside the paths
                // configured for this provider authority.
                Uri uri = FileProvider.getUriForFile(AudioActivity.this, "com.valvoria.audiovideocreater.fileprovider", file.getFile());
                listFiles.add(uri);
                file.setSelected(false);
            }
        }
        selectedCount=0;
        subText.setText(type.toString());
        adapter.notifyDataSetChanged();
        if (!isFilterApplied)
            invalidateOptionsMenu();
        share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listFiles);
        startActivity(Intent.createChooser(share_intent, type.toString() + " Share"));
    }

    protected void requestPermission(){
        // Asks for read and write together with code 4. onRequestPermissionsResult then reloads
        // only if grantResults[0], the read permission, was granted.
        ActivityCompat.requestPermissions(
                AudioActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array leaves codes 1 and 4 with nothing done and no message.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_EXTERNAL:
                if (grantResults.length > 0) {
                    boolean READ_EXTERNAL = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (READ_EXTERNAL)
                        loadFiles();
                    else
                        Toast.makeText(AudioActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STATUS:
                if (grantResults.length > 0) {
                    boolean READ_EXTERNAL = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (READ_EXTERNAL)
                        loadFiles();
                    else
                        Toast.makeText(AudioActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_PERMISSION_PLAY_AUDIO:
                play();
                break;

            case REQUEST_PERMISSION_DELETE_EXTERNAL:
                promoteDeleteDialog();
                break;
        }
    }

    @Override
    public void onLongClicked(FilesAdapter.ViewHolder holder) {
        // Long-clicking an entry that is already selected changes nothing.
        if (files.get(holder.getAdapterPosition()).isSelected())
            return;
        // pos keeps the index of the first selected entry only, and becomes -1 once more than one
        // is selected. Rename is offered only when exactly one is selected, and onNameEntered
        // takes pos again from the entry it renames.
        if (selectedCount==0)
            pos = holder.getAdapterPosition();
        else
            pos=-1;
        selectedCount+=1;
        files.get(holder.getAdapterPosition()).setSelected(true);
        rvFiles.getAdapter().notifyDataSetChanged();
        subText.setText(String.format(Locale.getDefault(), "%d", selectedCount));
        if (!isFilterApplied)
            invalidateOptionsMenu();
    }

    @Override
    public void onClicked(FilesAdapter.ViewHolder holder) {
        if (selectedCount>0){
            Files f = files.get(holder.getAdapterPosition());
            selectedCount += f.isSelected() ? -1 : 1;
            f.setSelected(!f.isSelected());
            rvFiles.getAdapter().notifyDataSetChanged();
            if (selectedCount>0)
                subText.setText(String.format(Locale.getDefault(), "%d", selectedCount));
            else
                subText.setText(type.toString());
            if (!isFilterApplied)
                invalidateOptionsMenu();
        }
        else {
            currentPosition = holder.getAdapterPosition();
            play();
        }
    }

    @Override
    public void onAudioSelected(FilesAdapter.ViewHolder holder, Audio audio) {
        play();
    }

    /**
     * Shows the player sheet and plays files[currentPosition]. An already created player is reset
     * to its idle state, because setDataSource is only allowed there. One player serves every
     * track.
     */
    private void play() {
        viewSpace.setVisibility(View.VISIBLE);
        audioSheet.setVisibility(View.VISIBLE);

        if(mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else
            mediaPlayer.reset();

        // The stream type has to be set before prepare() for it to apply.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // Skip over the ad placeholder slots, which a search's list does not hold
            if (files.get(currentPosition) == null) {
                if (isNextClicked){
                    if (currentPosition + 1 < files.size())
                        currentPosition += 1;
                    else
                        currentPosition -= 1;
                }
                else if (isPreviousClicked){
                    // A slot at index 0 is followed by the first real entry, so moving back from
                    // it turns forward instead.
                    if (currentPosition-1 > 1)
                        currentPosition -= 1;
                    else
                        currentPosition += 1;
                }
            }
            // Cleared on every call, so a later tap on an entry does not step the way an earlier
            // button press did.
            isNextClicked=false;
            isPreviousClicked=false;

            Files file = files.get(currentPosition);
            // Kept so that onQueryTextChange can find this track again after a search changes the
            // list.
            playingFile = file.getFile();
            mediaPlayer.setDataSource(file.getFile().getAbsolutePath());

            tvAudioName.setText(file.getFile().getName());
            tvAudioDuration.setText(file.getDurationString());

            // prepare() loads the file synchronously. An IOException from it or from setDataSource
            // lands in the catch below, with the player left unprepared.
            mediaPlayer.prepare();

            // Max and progress are both in milliseconds, the unit of getDuration and
            // getCurrentPosition.
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar1.setMax(mediaPlayer.getDuration());

            imgPlay.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px);
            imgPlay1.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px);

            mediaPlayer.start();
            // One seek bar loop however many tracks are played.
            mSeekBarUpdateHandler.removeCallbacks(mUpdateSeekBar);
            mSeekBarUpdateHandler.postDelayed(mUpdateSeekBar, 0);
            // On completion the player keeps the ended track, so pressing play starts it again.
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                imgPlay.setImageResource(R.drawable.ic_baseline_play_circle_outline_24px);
                imgPlay1.setImageResource(R.drawable.ic_baseline_play_circle_outline_24px);
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only seekBar1 seeks the player. The fromUser flag keeps the runnable's own setProgress
        // calls from seeking in a loop.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b)
                    mediaPlayer.seekTo(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onVideoSelected(FilesAdapter.ViewHolder holder, Vidio video) {
        File file = files.get(holder.getAdapterPosition()).getFile();
        Intent intent = new Intent(AudioActivity.this, VideoActivity.class);
        intent.putExtra("File", file.getAbsolutePath());
        startActivity(intent);
    }

    @Override
    public void onImageSelected(FilesAdapter.ViewHolder holder) {
        int count=0;
        int imgPos=0;
        ArrayList<Files> imageFiles = new ArrayList<>();
        File file = files.get(holder.getAdapterPosition()).getFile();
        for (int i=0;i<files.size();i++){
            Files f = files.get(i);
            if (f==null)
                continue;
            imageFiles.add(f);
            if (f.getFile().getAbsolutePath().equals(file.getAbsolutePath()))
                imgPos = count;
            count++;
        }
        Util.INSTANCE.setFiles(imageFiles);
        Intent intent = new Intent(AudioActivity.this, ImageSliderActivity.class);
        intent.putExtra("Position",imgPos);
        startActivity(intent);
    }

    private void promoteDeleteDialog() {
        // Asks for confirmation. The selected entries are deleted in onSubmitClicked.
        final DialogFragment dialog = AVCDialogFragment.newInstance("Confirmation", "Are you sure to delete this file permanently?", "", "", true);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any dialog still shown under the "dialog" tag is removed in the same transaction, so
        // only one is open at a time. show(ft, tag) commits the transaction.
        final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }

    /**
     * The parameter hides the files field. It is the single entry chosen in onOptionsItemSelected,
     * and the dialog is given that entry.
     */
    private void promoteRenameDialog(final Files files) {
        final DialogFragment dialog = new RenameDialogFragment();
        ((RenameDialogFragment) dialog).setFiles(files);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }

    /**
     * Deletes every selected entry, then leaves selection mode and restores the subtitle.
     */
    public void onSubmitClicked(){
        deleteFile();
        selectedCount=0;
        subText.setText(type.toString());
        if (!isFilterApplied)
            invalidateOptionsMenu();
    }

    /**
     * Renames f's file to name in the same folder, then swaps a new entry with the new path in at
     * f's index in both lists. Selection mode ends first, so it ends even when the rename fails.
     * For example, renaming a.mp3 to b.mp3 does nothing to the files if b.mp3 already exists
     * there.
     */
    public void onNameEntered(String name, Files f) {
        pos = files.indexOf(f);
        File oldFile = f.getFile();
        Files.Type type = f.getType();
        f.setSelected(false);
        subText.setText(this.type.toString());
        selectedCount = 0;
        if (!isFilterApplied)
            invalidateOptionsMenu();
        if (oldFile != null) {
            String parent = oldFile.getParent();
            File newFile = new File(parent + "/" + name);
            // A file of that name already in the folder is kept, not replaced.
            if (!newFile.exists() && oldFile.renameTo(newFile)) {
                // Runs after the rename, so the old path no longer exists. This call removes only
                // the stale MediaStore row and cannot delete the renamed file.
                deleteFile(f);
                // Images are built from the name, and the other types keep the old duration. Size
                // is carried over in both cases.
                f = type == Files.Type.Image ? new Files(newFile, name, f.getSize(), type) : new Files(newFile, f.getDuration(), f.getSize(), type);
                if (addFile(f)) {
                    Log.v(TAG, "File renamed");
                    if (type == Files.Type.Audio) files.remove(pos); // deleteFile(f) already dropped a Video or Image entry
                    files.add(pos, f);
                    filesCopy.remove(pos);
                    filesCopy.add(pos, f);
                    rvFiles.getAdapter().notifyDataSetChanged();
                    Log.v(TAG, "Adapter notified");
                }
            } else
                Log.v(TAG, "Rename failed");
        }
    }

    /**
     * Inserts a MediaStore row for the file, with its path and with the file name as both title
     * and display name. Audio also gets its duration and IS_MUSIC set to 1, so the Audio list
     * query picks it up. Returns true for Audio, Video and Image whatever insert returns, and
     * false for any other type.
     */
    private boolean addFile(Files file){
        File f = file.getFile();
        if (file.getType() == Files.Type.Audio) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, f.getName());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            values.put(MediaStore.Audio.Media.DURATION, file.getDuration());
            values.put(MediaStore.Audio.Media.IS_MUSIC, "1");
            getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            return true;
        }
        else if (file.getType() == Files.Type.Video) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, f.getName());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            return true;
        }
        else if (file.getType() == Files.Type.Image) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, f.getName());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return true;
        }
        return false;
    }

    /**
     * Deletes the file and its MediaStore row for each selected entry, then shows one toast. Files
     * are walked from the end, so removing index i does not shift indexes still to be visited.
     */
    private void deleteFile(){
        int count=0;
        Files.Type type=null;
        for (int i=files.size()-1;i>=0;i--){
            Files f = files.get(i);
            if (f==null || !f.isSelected())
                continue;
            File file = f.getFile();
            if (file == null)
                continue;
            else if (f.getType() == Files.Type.Audio) {
                String[] projection = { MediaStore.Audio.Media._ID };
                String selection = MediaStore.Audio.Media.DATA + " = ?";
                String[] selectionArgs = { file.getAbsolutePath() };
                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                    }
                    cursor.close();
                }
                // A file that is already gone (deleting its row deletes it) is dropped from the
                // lists and counted too. A file whose delete fails stays listed and selected.
                if (file.exists()) {
                    if (file.delete()) {
                        files.remove(i);
                        // Removing the same index from filesCopy works only while both lists line
                        // up entry for entry.
                        filesCopy.remove(i);
                        type = Files.Type.Audio;
                        count++;
                    }
                }
                else {
                    files.remove(i);
                    filesCopy.remove(i);
                    type = Files.Type.Audio;
                    count++;
                }
                rvFiles.getAdapter().notifyDataSetChanged();
            }
            else if (f.getType() == Files.Type.Video) {
                String[] projection = { MediaStore.Video.Media._ID };
                String selection = MediaStore.Video.Media.DATA + " = ?";
                String[] selectionArgs = { file.getAbsolutePath() };
                Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                    }
                    cursor.close();
                }
                if (file.exists()) {
                    if (file.delete()) {
                        files.remove(i);
                        filesCopy.remove(i);
                        type = Files.Type.Video;
                        count++;
                    }
                }
                else {
                    files.remove(i);
                    filesCopy.remove(i);
                    type = Files.Type.Video;
                    count++;
                }
                rvFiles.getAdapter().notifyDataSetChanged();
            }
            else if (f.getType() == Files.Type.Image) {
                String[] projection = { MediaStore.Images.Media._ID };
                String selection = MediaStore.Images.Media.DATA + " = ?";
                String[] selectionArgs = { file.getAbsolutePath() };
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                    }
                    cursor.close();
                }
                if (file.exists()) {
                    if (file.delete()) {
                        files.remove(i);
                        filesCopy.remove(i);
                        type = Files.Type.Image;
                        count++;
                    }
                }
                else {
                    files.remove(i);
                    filesCopy.remove(i);
                    type = Files.Type.Image;
                    count++;
                }
                rvFiles.getAdapter().notifyDataSetChanged();
            }
        }
        // With nothing removed there is no toast. Otherwise the toast uses the type of the last
        // entry removed, which is the lowest index because of the backward walk. Three removed
        // audio files give the plural form.
        if (count==0)
            return;
        Toast.makeText(AudioActivity.this,
                type == Files.Type.Audio ? "Audio" + (count>1?"s":"") + " deleted successfully." :
                        type == Files.Type.Video ? "Video" + (count>1?"s":"") + " deleted successfully." :
                                "Image" + (count>1?"s":"") + " deleted successfully.", Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes one entry's MediaStore row and then its file if the file still exists. For Video and
     * Image it also removes the entry from both lists by List.remove(Object), which takes only the
     * first equal element. An entry whose file is null only refreshes the list.
     */
    private void deleteFile(Files f){
        File file = f.getFile();
        if (file == null) {
            rvFiles.getAdapter().notifyDataSetChanged();
            return;
        }
        else if (f.getType() == Files.Type.Audio) {
            String[] projection = { MediaStore.Audio.Media._ID };
            String selection = MediaStore.Audio.Media.DATA + " = ?";
            String[] selectionArgs = { file.getAbsolutePath() };
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                }
                cursor.close();
            }
            if (file.exists())
                file.delete();
        }
        else if (f.getType() == Files.Type.Video) {
            String[] projection = { MediaStore.Video.Media._ID };
            String selection = MediaStore.Video.Media.DATA + " = ?";
            String[] selectionArgs = { file.getAbsolutePath() };
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                }
                cursor.close();
            }
            if (file.exists()) {
                if (file.delete()) {
                    files.remove(f);
                    filesCopy.remove(f);
                }
            }
            else {
                files.remove(f);
                filesCopy.remove(f);
            }
        }
        else if (f.getType() == Files.Type.Image) {
            String[] projection = { MediaStore.Images.Media._ID };
            String selection = MediaStore.Images.Media.DATA + " = ?";
            String[] selectionArgs = { file.getAbsolutePath() };
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                }
                cursor.close();
            }
            if (file.exists()) {
                if (file.delete()) {
                    files.remove(f);
                    filesCopy.remove(f);
                }
            }
            else {
                files.remove(f);
                filesCopy.remove(f);
            }
        }
        rvFiles.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (selectedCount>0){
            for (Files f:files){
                if (f==null)
                    continue;
                f.setSelected(false);
            }
            for (Files f:filesCopy){
                if (f==null)
                    continue;
                f.setSelected(false);
            }
            selectedCount=0;
            rvFiles.getAdapter().notifyDataSetChanged();
            subText.setText(type.toString());
            invalidateOptionsMenu();
        }
        else
            super.onBackPressed();
    }

    /**
     * Returns the entries of filesCopy whose file name contains the query, ignoring case and
     * skipping ad slots. For example, "rec" matches both record1.mp3 and MyRec.wav. toLowerCase
     * uses the default locale on both sides.
     */
    private List<Files> filter(String query) {
        query = query.toLowerCase();
        isFilterApplied = query.length() > 0;
        if (!isFilterApplied) {
            // An emptied query rebuilds the menu, which the selection changes made during the
            // search had skipped.
            invalidateOptionsMenu();
        }
        final List<Files> files = new ArrayList<>();
        for (Files file : filesCopy) {
            if (file==null)
                continue;
            if (file.getFile().getName().toLowerCase().contains(query))
                files.add(file);
        }
        return files;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        List<Files> filteredfilelist = filter(newText);
        // A cleared search shows filesCopy whole again, ad slots included, so that rename and
        // delete find an entry at the same index in both lists.
        if (isFilterApplied)
            adapter.animateTo(filteredfilelist);
        else {
            files.clear();
            files.addAll(filesCopy);
            adapter.notifyDataSetChanged();
        }
        // The player's place follows the playing file into the list shown, or moves to index 0
        // where that file is not shown (-1 when the list is empty).
        for (currentPosition = files.size() - 1; currentPosition > 0; currentPosition--)
            if (files.get(currentPosition) != null && files.get(currentPosition).getFile().equals(playingFile))
                break;
        // A changed list starts from the top.
        rvFiles.scrollToPosition(0);
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
            case R.id.btn_play1:
                // mediaPlayer is created by the first play(), so these buttons expect a track to
                // have been played first.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    imgPlay.setImageResource(R.drawable.ic_baseline_play_circle_outline_24px);
                    imgPlay1.setImageResource(R.drawable.ic_baseline_play_circle_outline_24px);
                }
                else {
                    mediaPlayer.start();
                    imgPlay.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px);
                    imgPlay1.setImageResource(R.drawable.ic_baseline_pause_circle_outline_24px);
                }

                break;

            case R.id.btn_previous:
            case R.id.btn_previous1:
                if (files.isEmpty())
                    break;
                isPreviousClicked=true;
                // Index 0 is the lowest entry. play() then moves off any ad slot it lands on.
                if (currentPosition > 0)
                    currentPosition -= 1;
                mediaPlayer.reset();
                play();
                break;

            case R.id.btn_next:
            case R.id.btn_next1:
                if (files.isEmpty())
                    break;
                isNextClicked=true;
                // On the last entry, next plays the same entry again from the start.
                if (currentPosition+1 < files.size())
                    currentPosition += 1;
                mediaPlayer.reset();
                play();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSeekBarUpdateHandler.removeCallbacks(mUpdateSeekBar);
        if(mediaPlayer!=null)
            mediaPlayer.release();
    }
}
