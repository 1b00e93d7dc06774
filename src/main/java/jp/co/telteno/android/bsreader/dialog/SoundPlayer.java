/*
 * Plays a sound held in memory and drives vibration for the book view. play checks the bytes to
 * choose a file name and type, writes them to a private app file, prepares a MediaPlayer from that
 * file and sets the repeat count. start then begins playback, and the completion listener replays
 * from the beginning until the count runs out; a count of 255 repeats until stopped. loadSettings
 * fills the static volume, vibration and backlight settings, shared by all instances, from the
 * default preferences. start and vibrate do nothing while the host view is suspending.
 */
package jp.co.telteno.android.bsreader.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;

import jp.co.telteno.android.bsreader.preference.PreferencesInitializer;
import jp.co.telteno.android.bsreader.view.BookView;

public class SoundPlayer
{
    private static int volumeLevel;       // index into volumeTable
    private static boolean vibrationDisabled;
    private static boolean backlightDisabled;

    private Activity activity = null;
    private BookView host = null;

    /**
     * Volume percent for each level. Level 0 is mute and skips setVolume.
     */
    private static final int[] volumeTable = {0, 20, 50, 100};
    private MediaPlayer mediaPlayer = null;

    /**
     * loopCount is the number of plays left, and mediaType is the kind chosen by play. Only types
     * 1, 3 and 4 use the MediaPlayer.
     */
    private int loopCount, mediaType;
    /**
     * Cleared by start. The completion listener replays only while this is false.
     */
    private boolean stopped = true;

    private Vibrator vibrator = null;

    public SoundPlayer(BookView view)
    {
        host = view;
        activity = (Activity)host.getContext();
    }

    /**
     * Each completion uses up one play from the count. With repeat 3 the sound plays three times:
     * the count goes 2, then 1, then 0, which stops. Between plays the listener rewinds, pauses 20
     * ms and calls start() again, which also reapplies the volume.
     */
    private void attachCompletionListener()
    {
        mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (loopCount != 255) {
                            loopCount--; // 無限リピート時、カウンタ定義外で動作させない.
                        }
                        try {
                            if (loopCount > 0 && ! stopped) {
                                mediaPlayer.seekTo(0);
                                Thread.sleep(20);
                                start();
                            } else {
                                stopPlayback();
                            }
                        } catch (InterruptedException e) {
                            stopPlayback();
                        }
                    }
                }
        );
    }

    /**
     * Zeroes the count. stopped ends true only when a player exists for type 1, 3 or 4. That
     * player is stopped if playing and then reset, so it needs a new data source before it can
     * play again.
     */
    private void stopPlayback()
    {
        loopCount = 0;
        stopped = false;

        switch (mediaType)
        {
            case 1:
            case 3:
            case 4:
                if (mediaPlayer != null)
                {
                    try
                    {
                        stopped = true;

                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                break;
        }
    }

    /**
     * Reads the stored sound value, defaulting to the third entry of the reversed value list, and
     * turns it into a level by its position in that list. Vibration and backlight default to
     * enabled.
     */
    public static void loadSettings(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] values = PreferencesInitializer.getReversedSoundValues(context.getResources());
        volumeLevel = PreferencesInitializer.indexOfValue(
                prefs.getString("sound_setting", values[2]), values);
        vibrationDisabled = !prefs.getBoolean("vibration_setting", true);
        backlightDisabled = !prefs.getBoolean("backlight_setting", true);
    }

    public int getLoopCount() { return loopCount; }
    public boolean isBacklightEnabled() { return !backlightDisabled; }
    public boolean isStopped() { return stopped; }
    public boolean isIdle() { return stopped; }
    public boolean isSoundEnabled() { return volumeLevel != 0; }
    public boolean isVibrationEnabled() { return !vibrationDisabled; }

    /**
     * Level 2 gives 50 percent, set as 0.5 on both channels. Level 0 returns before touching the
     * player.
     */
    public void applyVolume()
    {
        float percent = volumeTable[volumeLevel];
        if (percent == 0)
        {
            return;
        }

        switch (mediaType)
        {
            case 1:
            case 3:
            case 4:
                if (mediaPlayer != null)
                {
                    percent /= 100.0f;
                    try
                    {
                        mediaPlayer.setVolume(percent, percent);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                break;
        }
    }

    /**
     * Returns true once the player is prepared and the count set; it does not start playback. The
     * mp4 flag skips the byte checks. Otherwise the first int and the int at offset 8 pick a .wav
     * name, another first int picks a .mid name, and one value is refused. Anything else is tried
     * as type 3 under a plain name.
     */
    public boolean play(byte[] data, int repeat, boolean mp4)
    {
        String fn;

        // Stops the previous sound first, so even a refused call ends it.
        reset();

        if (repeat == 0 || data == null)
        {
            return false;
        }

        mediaType = 0;

        if (mp4)
        {
            mediaType = 1;
            fn = "audio.mp4";
        }
        else
        {
            if (data.length < 4)
            {
                return false;
            }

            int stamp = ByteReader.readIntLE(data, 0);

            if (stamp == 0x46464952 && ByteReader.readIntLE(data, 8) == 0x45564157)
            {
                mediaType = 1;
                fn = "audio.wav";
            }
            else
            {
                if (stamp == 0x6468544D)
                {
                    mediaType = 3;
                    fn = "audio.mid";
                }
                else if (stamp == 0x444D4D4D)
                {
                    return false;
                }
                else
                {
                    mediaType = 3;
                    fn = "audio";
                }
            }
        }

        switch (mediaType)
        {
            case 1:
            case 3:
            case 4:
                String pkgName = activity.getPackageName();
                // 再生したいメディアファイルを一旦ローカルに書き出す
                OutputStream os = null;
                try
                {
                    // Each call overwrites the file of the same name. MediaPlayer reads it through
                    // a file descriptor, and the stream is closed after prepare.
                    os = activity.openFileOutput(fn, Context.MODE_PRIVATE); //deviceにAudioファイル保存

                    os.write(data, 0, data.length);
                    os.close();
                    os = null;

                    // 既に再生中であれば再生停止
                    if (mediaPlayer == null)
                    {
                        mediaPlayer = new MediaPlayer();
                    }
                    else
                    {
                        // A reused player is stopped and reset before a new data source is set.
                        stopPlayback();
                    }

                    FileInputStream fis = null;
                    try
                    {
                        String dataDir = activity.getFilesDir() + "/";
                        fis = new FileInputStream(new File(dataDir + fn));

                        // 再生準備
                        FileDescriptor fd = fis.getFD();
                        mediaPlayer.setDataSource(fd);
                        mediaPlayer.prepare();

                        attachCompletionListener();

                        loopCount = repeat;

                        return true;
                    }
                    catch (Exception e)
                    {
                        // Any failure while preparing stops the player, and the method then
                        // returns false.
                        stopPlayback();
                    }
                    finally
                    {
                        try
                        {
                            if (fis != null)
                            {
                                fis.close();
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                    stopPlayback();
                }
                finally
                {
                    try
                    {
                        if (os != null)
                        {
                            os.close();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                break;
        }

        return false;
    }

    /**
     * The volume is applied before each start, including replays from the completion listener.
     */
    public void start()
    {
        if (host.isSuspending())
        {
            return;
        }

        switch (mediaType)
        {
            case 1:
            case 3:
            case 4:
                if (mediaPlayer != null)
                {
                    applyVolume();
                    stopped = false;

                    try
                    {
                        mediaPlayer.start();
                    }
                    catch (Exception ignored)
                    {
                        stopPlayback();
                    }
                }
                break;
        }
    }

    /**
     * The vibrator is kept so cancelVibration can stop it. cancelVibration does nothing before the
     * first vibrate.
     */
    public void vibrate(int mSec)
    {
        if (host.isSuspending())
        {
            return;
        }
        this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        this.vibrator.vibrate(mSec);
    }

    /**
     * While playing, a successful stop and reset breaks out early and leaves loopCount unchanged.
     * Otherwise stopPlayback zeroes the count. Other media types are left alone.
     */
    public void reset()
    {
        switch (mediaType)
        {
            case 1:
            case 3:
            case 4:
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    stopped = true;

                    try
                    {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        break;
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                stopPlayback();
                break;
        }
    }

    public void cancelVibration()
    {
        if (vibrator!=null) {
            vibrator.cancel();
        }
    }
} // class SoundPlayer
