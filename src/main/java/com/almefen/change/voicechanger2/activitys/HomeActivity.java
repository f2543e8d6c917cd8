/*
 * Drives the main voice-changer screen, which records a voice clip or takes a chosen sound file
 * and then plays or saves it through a list of effects. Recording follows a three-step cycle
 * (idle, recording, paused) kept in recordState, with chronometers showing elapsed time; the save
 * button then ends the take and makes the recorded file the current source in selectedFilePath.
 * Effect rows call onPlayBtnClicked and onSaveBtnClicked, which drive the native voiceEngine and
 * share playState, playingIndex and the progressUpdater runnable with the playback checker and
 * SaveTask. The drawer, menu and info dialog only launch share, rating, feedback and web intents,
 * and onCreate also sets a daily wake-up alarm.
 */
package com.almefen.change.voicechanger2.activitys;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torridex.voicechanger.JNIInterface;
import com.torridex.voicechanger.LoadingDialog;
import com.torridex.voicechanger.PlaybackChecker;
import com.torridex.voicechanger.SaveTask;
import com.torridex.voicechanger.recording.AudioRecorder;
import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.adapters.EffectAdapter;
import com.almefen.change.voicechanger2.ads.AdManager;
import com.almefen.change.voicechanger2.ads.MyBaseMainActivity;
import com.almefen.change.voicechanger2.ads.ResultListener;
import com.almefen.change.voicechanger2.moduls.AlarmReceiver;
import com.almefen.change.voicechanger2.moduls.VoiceChangeListener;
import com.almefen.change.voicechanger2.recordsound.RecordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.fmod.FMOD;

/**
 * Implements both the drawer item listener and the click listener, so the file, record and save
 * buttons and the drawer items all send their events back into this activity.
 */
public class HomeActivity
        extends MyBaseMainActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    
    public TextView authorText;
    
    /**
     * Native audio engine taken from JNIInterface.getInstance() in onCreate; it plays and stops
     * effect previews and is released and set to null in onDestroy.
     */
    public JNIInterface voiceEngine = null;
    
    public LoadingDialog progressDialog;
    
    public TextView pausedText;
    public ImageView recordButton;
    
    public TextView soundDurationText;
    
    public ImageView fileButton;
    
    public ImageView saveButton;
    
    public TextView emailText;
    
    public TextView okButton;
    
    /**
     * File the current take is written to; prepareRecordPath sets a new one each time recording
     * starts from idle, and the save button later copies it into selectedFilePath once the file
     * exists.
     */
    public String recordPath = null;
    
    /**
     * Source file for effect playback and saving; an empty or missing path makes hasValidFile
     * false, so both effect buttons only show an error toast.
     */
    public String selectedFilePath = "";
    
    /**
     * Index of the last effect row whose play button was tapped; it starts at 0, so the first tap
     * always goes through the playingIndex >= 0 branch of onPlayBtnClicked.
     */
    public int playingIndex;
    private final static int PERMISSION_REQUEST_CODE = 122;
    private Toolbar toolbar;
    private ListView effectsList;
    private NavigationView navigationView;
    private VoiceChangeListener effectController;
    /**
     * True between stopping a take and confirming it with the save button; while it is true, the
     * file and save buttons act on the recording instead of opening other screens.
     */
    private boolean hasRecording = false;
    /**
     * Set by the first back press and cleared 2000 ms later, so the app exits only when back is
     * pressed twice inside that window.
     */
    private boolean backPressedOnce = false;
    
    private Dialog infoDialog;
    /**
     * Record button cycle: 1 = idle, 2 = recording, 3 = paused after a take. Only the save button
     * returns it to 1.
     */
    private int recordState = 1;
    
    /**
     * Preview player state for the just-recorded take: 1 = not playing, 2 = playing.
     */
    private int playerState = 1;
    private MediaPlayer player;
    private LinearLayout timePlayLayout;
    private Chronometer recordChronometer;
    private Chronometer playChronometer;
    private boolean recordTimerRunning;
    private boolean playTimerRunning;
    /**
     * Recording time in ms saved when the record timer stops, so a resumed take keeps counting
     * from where it paused instead of from zero.
     */
    private long recordElapsed;
    private long playElapsed;
    /**
     * Main-thread handler that schedules progressUpdater during effect playback; onDestroy sets it
     * to null.
     */
    public Handler handler = new Handler();
    /** Runnable to check playback proress. */
    public Runnable progressUpdater = new PlaybackChecker(this);
    
    private AudioRecorder recorder = null;
    private Messenger messenger = null;
    private View recordingPanel;
    public EffectAdapter effectsAdapter;
    private String selectedSound;
    
    
    /**
     * State of player: 0 = stopped, 1 = playing, 2 = saving.
     */
    public int playState;
    
    /**
     * Index of effect to apply on the file which is under save right now.
     */
    public int pendingSaveIndex;
    
    /** Base path of the file being saved. */
    public String savePath;
    
    /** Path for saved file. */
    public String savedFilePath = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    
        // Views must be bound before setSupportActionBar and setupDrawer, since both use the
        // toolbar field that bindViews fills.
        bindViews();
        setSupportActionBar(toolbar);
        setupDrawer();
        // initEffects creates effectController, and loadDuration below reports to it, so the
        // adapter must exist before a passed-in sound is loaded.
        initEffects();
    
        // When another screen opens this one with a chosen sound, the file path arrives as a
        // separate extra and becomes the effect source right away, with its duration sent to the
        // effect list.
        selectedSound = getIntent().getStringExtra("select_sound");
        if (selectedSound != null) {
            selectedFilePath = getIntent().getStringExtra("uri_select_sound");
            loadDuration(selectedFilePath);
        }
    
        // FMOD.init receives the context before the engine's initFmod call; onDestroy undoes both,
        // with FMOD.close and releaseFmod.
        voiceEngine = JNIInterface.getInstance();
        FMOD.init(this);
        voiceEngine.initFmod();
    
        // Called on every onCreate; the alarm reuses one PendingIntent, so later calls reschedule
        // the same alarm instead of adding more.
        scheduleAlarm();
    
        // The recorder is created once here and reused for each take; onDestroy releases it.
        recorder = new AudioRecorder();
        recorder.setMessenger(messenger);
    }
    
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        effectsList = findViewById(R.id.list_effects);
        fileButton = findViewById(R.id.imgFile);
        saveButton = findViewById(R.id.imgSoundRecordSave);
        recordButton = findViewById(R.id.imgRecord);
        recordChronometer = findViewById(R.id.txtTime);
        playChronometer = findViewById(R.id.txtTimePlaySound);
        soundDurationText = findViewById(R.id.txtTimeSound);
        pausedText = findViewById(R.id.txtPaused);
        timePlayLayout = findViewById(R.id.llTimePlay);
        recordingPanel = findViewById(R.id.view);
    }
    
    /**
     * The adapter also serves as the VoiceChangeListener, so the record, duration and engine
     * events sent from this activity reach the effect rows.
     */
    private void initEffects() {
        effectsAdapter = new EffectAdapter(this);
        effectController = effectsAdapter.asEffects();
        effectsList.setAdapter(effectsAdapter);
    }
    
    /**
     * Ties the drawer to the toolbar's menu button; syncState makes the toggle icon match the
     * drawer's current open or closed state.
     */
    private void setupDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the drawer icons in their own colours instead of a single theme
        // tint.
        navigationView.setItemIconTintList(null);
    
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
    
    /**
     * Closes an open drawer first; otherwise the first press shows a toast and the second press
     * within 2000 ms runs the ad manager's exit hook and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
    
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                AdManager.onAppExit();
                finish();
                return;
            }
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.title_toast_back), Toast.LENGTH_SHORT).show();
        
            // Clears the flag after 2000 ms, so a later single press starts the confirmation again
            // instead of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }
    
    /**
     * Only the share item is handled here; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        if (item.getItemId() == R.id.menu_share) {
            shareApp();
            return true;
        }
    
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
    
        // Rate opens this package's store page by building the address from getPackageName(), so
        // it follows the app id without further changes.
        if (id == R.id.nav_rate) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(goToMarket);
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_feedback) {
            sendFeedback();
        } else if (id == R.id.nav_info) {
            showInfoDialog();
        }
    
        // The drawer closes after every item, including ones that match no branch, and the method
        // always reports the event as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    
    /**
     * Builds a new dialog on each call and stores it in infoDialog so the OK button can cancel it;
     * the author, privacy and email texts each open their own intent.
     */
    private void showInfoDialog() {
        infoDialog = new Dialog(HomeActivity.this);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.dialog_info_app);
        authorText = infoDialog.findViewById(R.id.txtAuthor);
        privacyText = infoDialog.findViewById(R.id.txtPrivacy);
        emailText = infoDialog.findViewById(R.id.txtEmail);
        okButton = infoDialog.findViewById(R.id.btnOK);
        // The window width is set after setContentView so the dialog fills the screen width while
        // its height follows the content.
        infoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.cancel();
            }
        });
        authorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("https://developer.example/"));
                startActivity(intent);
            }
        });
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("http://developer.example/privacy_policy/CameraApps/PrivacyPolicyCameraApps.htm"));
                startActivity(intent);
            }
        });
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same email intent as sendFeedback: a chooser for the address in
                // title_link_email, with a subject made from the feedback title and the app name.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.title_link_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_feedback) + " "
                        + getString(R.string.app_name));
                intent.setType("text/html");
                startActivity(Intent.createChooser(intent, getString(R.string.title_choser_email)));
            }
        });
        infoDialog.show();
    }
    
    /**
     * Sends through a chooser, so any app that takes ACTION_SEND with an HTML type can pick up the
     * feedback mail.
     */
    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.title_link_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_feedback) + " "
                + getString(R.string.app_name));
        intent.setType("text/html");
        startActivity(Intent.createChooser(intent, getString(R.string.title_choser_email)));
    }
    
    /**
     * The shared text is the download title followed directly by the store address built from the
     * package name, with no space added between them.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.title_dowload) +
                "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }
    
    /**
     * True only when a path is set and a file exists there; both effect button handlers check it
     * before touching the engine.
     */
    private boolean hasValidFile() {
        return !TextUtils.isEmpty(selectedFilePath) && new File(selectedFilePath).exists();
    }
    
    
    /**
     * Listener of play buttons going in the list.
     *
     * @param button View where click occured.
     */
    public void onPlayBtnClicked(View button) {
        
        // With no usable source, the method returns before reading the tag, so playState and
        // playingIndex stay unchanged.
        if (!hasValidFile()) {
            Toast.makeText(this, R.string.error_no_voice_file, Toast.LENGTH_LONG).show();
            return;
        }
        
        
        // Effect index is stored in the button's tag.
        int effectIndex = (Integer) button.getTag();
        
        // Start / stop playback.
        if (playingIndex >= 0) {
            // Example: effect 2 is playing and effect 5 is tapped: effect 2 is stopped, effect 5
            // starts, and its row is selected.
            if (playingIndex != effectIndex) {
                
                // Another item is playing. Stop it and start new.
                if (playState == 1) {
                    effectsAdapter.setSelected(-1);
                    voiceEngine.stopSound();
                    playState = 0;
                    handler.removeCallbacks(progressUpdater);
                }
                
                System.out.println(voiceEngine.playSound(selectedFilePath, effectIndex));
                effectsAdapter.setSelected(effectIndex);
                playState = 1;
                // The first progress check runs 300 ms after playback starts; each stop path
                // removes this callback so no stale checks remain.
                handler.postDelayed(progressUpdater, 300L);
                
            } else {
                // Check if pressed button corresponds to current state
                if (playState == 1) {
                    // The same: stop.
                    effectsAdapter.setSelected(-1);
                    voiceEngine.stopSound();
                    playState = 0;
                    handler.removeCallbacks(progressUpdater);
                    
                } else if (playState == 0) {
                    // The same, start again.
                    System.out.println(voiceEngine.playSound(selectedFilePath, effectIndex));
                    effectsAdapter.setSelected(effectIndex);
                    playState = 1;
                    handler.postDelayed(progressUpdater, 300L);
                }
            }
        } else {
            // Not playing, start.
            if (playState == 0) {
                System.out.println(voiceEngine.playSound(selectedFilePath, effectIndex));
                effectsAdapter.setSelected(effectIndex);
                playState = 1;
                handler.postDelayed(progressUpdater, 300L);
            }
        }
        // Recorded after every branch, so the next tap compares against the row just tapped even
        // when nothing started.
        playingIndex = effectIndex;
        
        // The effect list gets the engine after every play click that passes the file check.
        effectController.onEngineReady(voiceEngine);
    }
    
    /**
     * Listener of save buttons going in the list.
     *
     * @param button View where click occured.
     */
    public void onSaveBtnClicked(View button) {
        
        // Save needs the same usable source file as playback; otherwise it shows a short error
        // toast and leaves the state unchanged.
        if (!hasValidFile()) {
            Toast.makeText(this, R.string.error_no_voice_file, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Effect index is stored in the button's tag.
        int effectIndex = (Integer) button.getTag();
        
        // A running preview is stopped before saving. Saving (state 2) returns early, so a second
        // save cannot start while one is in progress.
        if (playState == 1) {
            // Stop playback.
            effectsAdapter.setSelected(-1);
            voiceEngine.stopSound();
            playState = 0;
            handler.removeCallbacks(progressUpdater);
        } else if (playState == 2) {
            return;
        }
        
        // Build the output path for the processed file.
        savePath = RecordUtils.createRecordFile(RecordUtils.getRecordDir(HomeActivity.this) + "VoiceChanger/Saved/",
                                                getResources().getString(EffectAdapter.getEffectName(effectIndex)) +
                                                        "_",
                                                ".mp3");
        // The file name starts with the effect's display name plus an underscore, under the
        // VoiceChanger/Saved/ folder of the record directory.
        System.out.println(savePath);
        // The finished file's path is savePath with ".mp3" added at the end.
        savedFilePath = savePath + ".mp3";
        
        // SaveTask takes the effect from pendingSaveIndex, so it is set before the task starts.
        pendingSaveIndex = effectIndex;
        new SaveTask(this).start();
        // Any earlier loading dialog is dismissed first, so only one saving dialog is shown at a
        // time.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new LoadingDialog(this, "", false);
        progressDialog.setMessage(getString(R.string.common_lang_saving));
        progressDialog.show();
        
        
        // Marks a save as running; the play and save handlers check this value while it stays 2.
        playState = 2;
    }
    
    /**
     * Bound in showInfoDialog together with the other dialog fields.
     */
    public TextView privacyText;
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            // With a take pending, this button plays or stops the recording; without one, it opens
            // the file list screen.
            case R.id.imgFile: {
                if (hasRecording) {
                    // Play back the recording that was just made.
                    pausedText.setVisibility(View.GONE);
                    recordChronometer.setVisibility(View.GONE);
                    timePlayLayout.setVisibility(View.VISIBLE);
                    soundDurationText.setVisibility(View.VISIBLE);
                    playChronometer.setVisibility(View.VISIBLE);
                    // The player is created lazily from recordPath and set back to null on stop,
                    // so each new preview builds a fresh MediaPlayer.
                    if (player == null) {
                        player = MediaPlayer.create(getApplicationContext(), Uri.parse(recordPath));
                    }
                    // Duration in ms is read before starting; it fills the "/mm:ss" label and is
                    // the limit used by the tick listener below.
                    final int duration = player.getDuration();
                    soundDurationText.setText("/" + RecordUtils.formatDuration(duration));
                    // Toggle: from 1 it starts playback and the play timer and shows the pause
                    // icon; from 2 it stops, releases and clears the player and shows the play
                    // icon.
                    if (playerState == 1) {
                        playerState = 2;
                        fileButton.setImageResource(R.drawable.ic_pause_a);
                        try {
                            player.start();
                        } catch (Exception e) {
                        
                        }
                        startPlayTimer();
                    } else {
                        player.stop();
                        player.release();
                        fileButton.setImageResource(R.drawable.ic_play1);
                        stopPlayTimer();
                        playerState = 1;
                        player = null;
                    }
                    // The listener is set on every click so it captures the current duration
                    // value.
                    playChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            // Example: with a 3000 ms take, the first tick at or past base + 3000
                            // ms releases the player, resets the chronometer and returns the
                            // button to play.
                            if (SystemClock.elapsedRealtime() - playChronometer.getBase() >= duration) {
                                player.release();
                                player = null;
                                playChronometer.stop();
                                playChronometer.setBase(SystemClock.elapsedRealtime());
                                playTimerRunning = false;
                                playerState = 1;
                                fileButton.setImageResource(R.drawable.ic_play1);
                            }
                        }
                    });
                    break;
                }
                // The file list activity is started from the ad result callback, not directly.
                AdManager.showAd(new ResultListener() {
                    @Override
                    public void onResult(Object o, int resultType) {
                        Intent intent = new Intent(getApplicationContext(), FileSoundActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
        
            case R.id.imgRecord: {
                // Idle to recording: starts a new take with a fresh file path.
                if (recordState == 1) {
                    recordState = 2;
                    startRecording();
                } else if (recordState == 2) {
                    // Recording to paused: the player is cleared so the next preview rebuilds it,
                    // and hasRecording becomes true in stopRecording.
                    recordState = 3;
                    player = null;
                    stopRecording();
                } else if (recordState == 3) {
                    // Paused back to recording: the recorder resumes and any preview player is
                    // stopped and released.
                    recordState = 2;
                    resetRecording();
                
                    // Errors while stopping or releasing are caught and ignored, and the player is
                    // set to null afterwards in every case.
                    try {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                    } catch (Exception e) {
                    
                    }
                    player = null;
                }
                break;
            }
        
            case R.id.imgSoundRecordSave: {
                // Confirms the take: releases the preview player, returns every recording control
                // to idle, unlocks the drawer and makes the recorded file the effect source.
                if (hasRecording) {
                    try {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                    } catch (Exception e) {
                    
                    }
                    player = null;
                    // Setting recordState to 1 here is the only way the record button gets back to
                    // starting a fresh take.
                    recordState = 1;
                    playClickSound();
                    effectController.onRecordingChanged(false);
                    hasRecording = false;
                    fileButton.setImageResource(R.drawable.ic_folder);
                    saveButton.setImageResource(R.drawable.ic_upload_sound);
                    recordChronometer.setVisibility(View.GONE);
                    recordButton.setImageResource(R.drawable.bt_record);
                    recordingPanel.setVisibility(View.GONE);
                    pausedText.setVisibility(View.GONE);
                    timePlayLayout.setVisibility(View.GONE);
                    resetRecordTimer();
                    stopPlayTimer();
                    // The drawer was locked closed in startRecording and is unlocked here once the
                    // take is finished.
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                
                    // The recorder is stopped only when its state is neither 0 nor 1; stopAndWait
                    // is called before the file is scanned and checked.
                    if (recorder.getState() != 1 &&
                            recorder.getState() != 0) {
                        recorder.stopAndWait();
                    
                        try {
                            RecordUtils.scanMediaFile(this, recordPath);
                        
                            try {
                                // selectedFilePath changes only if the recorded file exists on
                                // disk, so effects keep their old source otherwise.
                                if (new File(recordPath).exists()) {
                                    selectedFilePath = recordPath;
                                    Toast.makeText(this, R.string.voice_file_loaded, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reports the take's length to the effect list; this runs even when the
                    // recorder had already stopped.
                    loadDuration(recordPath);
                }
                else {
                    // With no take pending, the save screen is opened from the ad result callback.
                    AdManager.showAd(new ResultListener() {
                        @Override
                        public void onResult(Object o, int resultType) {
                            Intent intent = new Intent(getApplicationContext(), SaveFileSoundActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                // Called after both branches, for a finished take and for the save screen alike.
                showDialog(2);
                break;
            }
        }
    }
    
    /**
     * Tells the effect list that recording is active before anything else, then plays the click
     * sound and switches the UI into recording mode.
     */
    private void startRecording() {
        effectController.onRecordingChanged(true);
        
        playClickSound();
        // The file and save buttons are disabled while recording and are enabled again in
        // stopRecording.
        fileButton.setEnabled(false);
        saveButton.setEnabled(false);
        recordButton.setImageResource(R.drawable.bt_unrecord);
        recordChronometer.setVisibility(View.VISIBLE);
        recordingPanel.setVisibility(View.VISIBLE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is locked closed during recording; only the save button unlocks it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    
        // Creates the take's file and starts the recorder before the on-screen timer starts
        // counting.
        prepareRecordPath();
    
        startRecordTimer();
    }
    
    /**
     * Resumes only from recorder state 3; the UI goes back to recording mode and the timer
     * continues from recordElapsed.
     */
    private void resetRecording() {
        if (recorder.getState() == 3) {
            recorder.resume();
        }
        pausedText.setVisibility(View.GONE);
        recordingPanel.setVisibility(View.VISIBLE);
        recordChronometer.setVisibility(View.VISIBLE);
        timePlayLayout.setVisibility(View.GONE);
        soundDurationText.setVisibility(View.GONE);
        playChronometer.setVisibility(View.GONE);
        fileButton.setImageResource(R.drawable.ic_folder);
        saveButton.setImageResource(R.drawable.ic_upload_sound);
        recordButton.setImageResource(R.drawable.bt_unrecord);
        fileButton.setEnabled(false);
        saveButton.setEnabled(false);
        Toast.makeText(this, getString(R.string.title_new_path), Toast.LENGTH_SHORT).show();
    
        startRecordTimer();
        // The preview timer is stopped and reset, since the take is being extended and the preview
        // no longer applies.
        stopPlayTimer();
    }
    
    private void stopRecording() {
        // Setting this first makes the file and save buttons act on the take as soon as they are
        // enabled below.
        hasRecording = true;
    
        playClickSound();
        // The recorder is paused rather than stopped, so the same file can be extended; the final
        // stop happens in the save handler.
        if (recorder.getState() == 2) {
            recorder.pause();
        }
        stopRecordTimer();
    
        recordingPanel.setVisibility(View.GONE);
        pausedText.setVisibility(View.VISIBLE);
        fileButton.setEnabled(true);
        saveButton.setEnabled(true);
        fileButton.setImageResource(R.drawable.ic_play1);
        saveButton.setImageResource(R.drawable.ic_stop);
        recordButton.setImageResource(R.drawable.bt_record);
        // Asks the media scanner to index the take with no callback.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] {recordPath}, null, null);
    }
    
    /**
     * Each call makes its own short-lived player for the click sound and releases it when playback
     * completes, so clicks can overlap without sharing the preview player field.
     */
    private void playClickSound() {
        MediaPlayer player = MediaPlayer.create(this, R.raw.sound);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
    
    /**
     * Guarded by recordTimerRunning, so repeated calls do not move the base. Example: with
     * recordElapsed 5000 and a clock of 100000, the base is 95000 and the display continues from
     * 0:05.
     */
    private void startRecordTimer() {
        if (!recordTimerRunning) {
            recordChronometer.setBase(SystemClock.elapsedRealtime() - recordElapsed);
            recordChronometer.start();
            recordTimerRunning = true;
        }
    }
    
    private void stopRecordTimer() {
        if (recordTimerRunning) {
            recordChronometer.stop();
            // Saves the ms shown so far; startRecordTimer subtracts it again to resume the count.
            recordElapsed = SystemClock.elapsedRealtime() - recordChronometer.getBase();
            recordTimerRunning = false;
        }
    }
    
    /**
     * Sets elapsed time to zero for the next take; it does not stop the chronometer, which
     * stopRecording has already done.
     */
    private void resetRecordTimer() {
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        recordElapsed = 0;
    }
    
    private void startPlayTimer() {
        if (!playTimerRunning) {
            // Preview time always starts from zero, since stopPlayTimer resets the base and
            // nothing here stores a pause point.
            playChronometer.setBase(SystemClock.elapsedRealtime());
            playChronometer.start();
            playTimerRunning = true;
        }
    }
    
    /**
     * Stops and zeroes the preview timer on every call, even if it was not running.
     */
    private void stopPlayTimer() {
        playChronometer.stop();
        playChronometer.setBase(SystemClock.elapsedRealtime());
        playElapsed = 0;
        playTimerRunning = false;
    }
    
    public void prepareRecordPath() {
        recordPath = RecordUtils.
                createRecordFile(RecordUtils.getRecordDir(HomeActivity.this) + "VoiceChanger/Records/",
                                 getResources().getString(R.string.record_locale) + "_",
                                 ".mp3");
        // The recorder starts only from state 0 or 1; in other states a file path is still made
        // but no recording begins.
        boolean started = false;
        // Start recording.
        if (recorder.getState() == 1 ||
                recorder.getState() == 0) {
        
            // Uses a 44100 Hz sample rate and the value 64 as the third argument; when start
            // returns false, dialog 2 is shown.
            started = recorder.start(recordPath, 44100, 64);
            if (!started) {
                showDialog(2);
            }
        }
    }
    
    /**
     * Reads the length in ms through a temporary MediaPlayer that is released right away, then
     * passes it to the effect list.
     */
    private void loadDuration(String path) {
        MediaPlayer player = MediaPlayer.create(this, Uri.parse(path));
        int duration = player.getDuration();
        player.release();
    
        effectController.onDurationChanged(duration);
    }
    
    private void scheduleAlarm() {
        // Construct an intent that will execute the AlarmReceiver
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 100 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent, updating
        // its extras instead of creating a new one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                this,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    
        // Set the alarm to start at approximately 9:00 a.m.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
    
        Date now = new Date();
        // Example: at 14:30 today's 9:00 has passed, so the first trigger moves to 9:00 tomorrow
        // and then repeats every INTERVAL_DAY.
        if (calendar.getTime().compareTo(now) < 0) {
            calendar.add(Calendar.DATE, 1);
        }
    
        // Repeat once a day.
        alarmMgr.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                alarmIntent
        );
    }
    
    /**
     * Collects only the permissions not yet granted and asks for them in one request under
     * PERMISSION_REQUEST_CODE; when every one is granted, no request is made.
     */
    private void requestPermissions() {
        int write_external_storage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read_external_storage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int record_audio = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int wake_lock = ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK);
        
        List<String> permissionsNeeded = new ArrayList<>();
        if (write_external_storage != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (read_external_storage != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (record_audio != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (wake_lock != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WAKE_LOCK);
        }
        
        String[] permissions = null;
        if (!permissionsNeeded.isEmpty()) {
            permissions = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
        }
        
        if (permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so permissions denied earlier are asked for again each time the
        // screen becomes visible.
        requestPermissions();
    }
    
    @Override
    protected void onDestroy() {
        // Releases native and recorder resources and drops references to views, adapter, handler
        // and engine after the superclass teardown.
        super.onDestroy();
        FMOD.close();
        recordChronometer = null;
        pausedText = null;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        messenger = null;
        
        // Clear adapter.
        if (effectsAdapter != null) {
            effectsAdapter.release();
            effectsAdapter = null;
        }
    
        effectsList = null;
        
        // Any progressUpdater posts made before this point remain queued on the main looper; this
        // only drops the activity's own reference.
        handler = null;
        
        // Close engine.
        if (voiceEngine != null) {
            voiceEngine.releaseFmod();
            voiceEngine = null;
        }
    }
}
