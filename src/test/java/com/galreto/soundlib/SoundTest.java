/*
 * Robolectric tests for the sound library. fbnAndroidSounds plays named sounds through a SoundPool
 * or a MediaPlayer, finding them in the APK assets or in the OBB zip. ChannelsJNI runs per-channel
 * players through numbered states. ShadowMediaPlayer's media info provider plays the decoder:
 * every source lasts DURATION ms unless undecodable is set, in which case no info is given.
 * SoundPool load completion is delivered by hand through the listener the pool holds. Settings and
 * readings go through fbnAudioSetInt and fbnAudioGetInt with numeric selectors. Selector 4 picks
 * the channel that later calls act on.
 */
package com.galreto.soundlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.galreto.TestApp;
import com.galreto.engine.FbnHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Length in ms reported for every decodable file; selector 8 and getDuration both give it
     * back.
     */
    private static final int DURATION = 1200;
    private static final int SOUNDPOOL = 1;
    private static final int MEDIAPLAYER = 2;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 0;

    /**
     * Read by the media info provider each time a source is looked up; setting it makes the next
     * source unreadable.
     */
    private static boolean undecodable;

    /** What a phone's decoder would learn from the files: each lasts 1.2 s and prepares at once. */
    @Before
    public void decoder() {
        undecodable = false;
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> undecodable ? null : new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** main.10010.<package>.obb, its entries stored uncompressed as the expansion files are. */
    private static void obbFile(String... entries) throws Exception {
        TestApp.device();
        File obb = new File(TestApp.app().getObbDir(), "main.10010.com.galreto.trickydoors.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Arguments come in pairs: the entry name inside the OBB, then the asset whose bytes
            // it holds.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data;
                try (InputStream asset = TestApp.app().getAssets().open(entries[i + 1])) {
                    data = asset.readAllBytes();
                }
                ZipEntry entry = new ZipEntry(entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream refuses it.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
    }

    /** SoundPool tells the players that a sample has loaded. */
    private static void soundPoolLoaded(int sampleId) {
        // The listener is taken from the shadow's field, because SoundPool offers no getter for
        // it.
        SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadowOf(FbnMediaPlayer.sp), "listener");
        listener.onLoadComplete(FbnMediaPlayer.sp, sampleId, 0);
        TestApp.idle();
    }

    @Test
    public void soundsPlayFromApkAssets() throws Exception {
        TestApp.start();

        // Play returns 0 once the sound is found; its state is read only after the load has
        // completed.
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("click.wav", false, 0, 0));
        soundPoolLoaded(1);
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
        assertEquals(SOUNDPOOL, fbnAndroidSounds.fbnAudioGetInt(10));
        assertEquals(DURATION, fbnAndroidSounds.fbnAudioGetInt(8));
        fbnAndroidSounds.fbnAudioPause();
        assertEquals(PAUSED, fbnAndroidSounds.fbnAudioGetInt(1));
        fbnAndroidSounds.fbnAudioResume();
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
        fbnAndroidSounds.fbnAudioStop();
        assertEquals(STOPPED, fbnAndroidSounds.fbnAudioGetInt(1));

        fbnAndroidSounds.fbnAudioSetInt(4, 3);
        // Music on channel 3 plays through a MediaPlayer once the looper runs its prepare.
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("music.wav", true, 0, 2));
        TestApp.idle();
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
        assertEquals(MEDIAPLAYER, fbnAndroidSounds.fbnAudioGetInt(10));
        fbnAndroidSounds.fbnAudioSetInt(0, 40);
        assertEquals(40, fbnAndroidSounds.fbnAudioGetInt(0));
        fbnAndroidSounds.fbnAudioSetInt(2, 300);
        // The position is the time played on the wall clock.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertTrue(fbnAndroidSounds.fbnAudioGetInt(2) >= 30);
        assertEquals(20, fbnAndroidSounds.fbnAudioGetInt(5));
        assertTrue(fbnAndroidSounds.fbnAudioCheckDecoder("fbndata/music.wav", 2));

        // Stopped while loading or preparing, a sound does not start.
        fbnAndroidSounds.fbnAudioPlay("music.wav", false, 2, 2);
        fbnAndroidSounds.fbnAudioStop();
        TestApp.idle();
        assertEquals(STOPPED, fbnAndroidSounds.fbnAudioGetInt(1));
        // The same holds for SoundPool: the load completes after the stop, and the sample is not
        // played.
        fbnAndroidSounds.fbnAudioPlay("click.wav", false, 1, 2);
        fbnAndroidSounds.fbnAudioStop();
        soundPoolLoaded(1);
        assertEquals(STOPPED, fbnAndroidSounds.fbnAudioGetInt(1));
    }

    @Test
    @Config(shadows = ShadowPhoneSoundPool.class)
    public void eachChannelStartsAndStopsItsOwnSoundPoolSound() {
        TestApp.start();
        // The two channels queue the same click, and the pool numbers their samples 1 and 2 in
        // that order.
        fbnAndroidSounds.fbnAudioSetInt(4, 1);
        fbnAndroidSounds.fbnAudioPlay("click.wav", false, 1, 2);
        fbnAndroidSounds.fbnAudioSetInt(4, 2);
        fbnAndroidSounds.fbnAudioPlay("click.wav", false, 1, 2);

        // Channel 2's sample (2) loads first and plays as stream 1; channel 1's (1) plays as stream 2.
        soundPoolLoaded(2);
        soundPoolLoaded(1);
        ShadowPhoneSoundPool pool = Shadow.extract(FbnMediaPlayer.sp);
        fbnAndroidSounds.fbnAudioSetInt(4, 1);
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
        fbnAndroidSounds.fbnAudioStop();
        // Stopping channel 1 stops only its own stream, number 2.
        assertEquals(Arrays.asList(2), pool.stopped);
        fbnAndroidSounds.fbnAudioSetInt(4, 2);
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
    }

    @Test
    public void soundsPlayFromTheObbZip() throws Exception {
        // The OBB holds the click under sfx/ and the music under music/.
        obbFile("sfx/click.wav", "fbndata/click.wav", "music/theme.wav", "fbndata/music.wav");
        TestApp.start();

        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("sfx/click.wav", false, 0, 1));
        soundPoolLoaded(1);
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
        assertEquals(SOUNDPOOL, fbnAndroidSounds.fbnAudioGetInt(10));

        fbnAndroidSounds.fbnAudioSetInt(4, 1);
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("music/theme.wav", false, 0, 0));
        TestApp.idle();
        assertEquals(MEDIAPLAYER, fbnAndroidSounds.fbnAudioGetInt(10));
        assertEquals(PLAYING, fbnAndroidSounds.fbnAudioGetInt(1));
        assertTrue(fbnAndroidSounds.fbnAudioCheckDecoder("music/theme.wav", 1));
        // A name found in neither place gives -1.
        assertEquals(-1, fbnAndroidSounds.fbnAudioPlay("sfx/missing.wav", false, 0, 1));
        // Checks leave no file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            fbnAndroidSounds.fbnAudioCheckDecoder("music/theme.wav", 1);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void fileNamesAreReducedFromResourcePathSchemeAndObbPath() throws Exception {
        obbFile("sfx/click.wav", "fbndata/click.wav");
        TestApp.start();

        assertTrue(fbnAndroidSounds.fbnAudioCheckDecoder(FbnHelper.getResourcesLocationDir() + "/assets/fbndata/click.wav", 2));
        assertTrue(fbnAndroidSounds.fbnAudioCheckDecoder("apk://fbndata/click.wav", 2));
        assertTrue(fbnAndroidSounds.fbnAudioCheckDecoder(FbnHelper.getObbLocationPath()
                + "/main.10010.com.galreto.trickydoors.obb/sfx/click.wav", 1));
        assertFalse(fbnAndroidSounds.fbnAudioCheckDecoder("sounds/fbndata/click.wav", 2));
    }

    @Test
    public void playerTypeFollowsSizeUnlessGivenAndChannelsStayInRange() {
        TestApp.start();

        fbnAndroidSounds.fbnAudioSetInt(4, 2);
        // The third argument forces the player: 2 gives a MediaPlayer even for the short click,
        // and 1 a SoundPool even for the music. Where it is 0, the choice is left to the file.
        fbnAndroidSounds.fbnAudioPlay("click.wav", false, 2, 2);
        assertEquals(MEDIAPLAYER, fbnAndroidSounds.fbnAudioGetInt(10));
        fbnAndroidSounds.fbnAudioPlay("music.wav", false, 1, 2);
        assertEquals(SOUNDPOOL, fbnAndroidSounds.fbnAudioGetInt(10));

        // Channels 20 and -1 are refused, so channel 2 stays selected and still reads SoundPool.
        // Channel 19 is accepted but has played nothing, so it reads -1.
        fbnAndroidSounds.fbnAudioSetInt(4, 20);
        fbnAndroidSounds.fbnAudioSetInt(4, -1);
        assertEquals(SOUNDPOOL, fbnAndroidSounds.fbnAudioGetInt(10));
        fbnAndroidSounds.fbnAudioSetInt(4, 19);
        assertEquals(-1, fbnAndroidSounds.fbnAudioGetInt(10));
    }

    @Test
    public void audioInitWithNonNumericVersionLeavesItUnset() {
        TestApp.newProcess();
        // With a first argument that is not a number, selector 5 reads -1, and sounds still play.
        fbnAndroidSounds.fbnAudioInit("main", true, 15000);

        assertEquals(-1, fbnAndroidSounds.fbnAudioGetInt(5));
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("click.wav", false, 0, 2));
    }

    @Test
    public void channelsPlayFromAssetsAndTheObbZip() throws Exception {
        obbFile("music/theme.wav", "fbndata/music.wav");
        TestApp.start();

        ChannelsJNI.Init(1, 0, true);
        ChannelsJNI.createChannel(1);
        ChannelsJNI.InitChannel(1, "fbndata/music.wav", 0);
        // States seen in these tests: 1 after InitChannel, 4 while playing, 3 when paused, 5 when
        // stopped.
        assertEquals(1, ChannelsJNI.getState(1));
        assertEquals(DURATION, ChannelsJNI.getDuration(1), 0);
        ChannelsJNI.Play(1);
        assertEquals(4, ChannelsJNI.getState(1));
        ChannelsJNI.setVolume(1, 0.5f);
        assertEquals(0.5f, ChannelsJNI.getVolume(1), 0);
        ChannelsJNI.setLoop(1, true);
        // With looping on, playback runs past two durations and is still playing, with a position
        // past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION * 2 + 300));
        assertEquals(4, ChannelsJNI.getState(1));
        assertTrue(ChannelsJNI.getPosition(1) > 0);
        ChannelsJNI.Pause(1);
        assertEquals(3, ChannelsJNI.getState(1));
        ChannelsJNI.Stop(1);
        assertEquals(5, ChannelsJNI.getState(1));
        ChannelsJNI.Release(1);
        assertTrue(ChannelsJNI.isDone(1));
        // Loaded again, the channel loops again.
        ChannelsJNI.InitChannel(1, "fbndata/music.wav", 0);
        ChannelsJNI.Play(1);
        ChannelsJNI.setLoop(1, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 300));
        assertEquals(4, ChannelsJNI.getState(1));
        // A channel that was never created reads state 0.
        assertEquals(0, ChannelsJNI.getState(99));

        // Init with the version in the OBB file name lets a channel load music/theme.wav from the
        // zip.
        ChannelsJNI.Init(2, 10010, true);
        ChannelsJNI.createChannel(2);
        ChannelsJNI.InitChannel(2, "music/theme.wav", 1);
        ChannelsJNI.Play(2);
        assertEquals(4, ChannelsJNI.getState(2));

        ChannelsJNI.Init(3, 10010, false);
        ChannelsJNI.createChannel(3);
        ChannelsJNI.InitChannel(3, "fbndata/click.wav", 1);
        assertEquals(1, ChannelsJNI.getState(3));
    }

    @Test
    public void channelStepsAndReleases() {
        TestApp.start();
        ChannelsJNI.Init(1, 0, false);
        ChannelsJNI.createChannel(7);

        ChannelsJNI.InitChannel(7, "fbndata/click.wav", 1);
        // Pausing before Play leaves the channel at state 1.
        ChannelsJNI.Pause(7);
        assertEquals(1, ChannelsJNI.getState(7));
        ChannelsJNI.Play(7);
        ChannelsJNI.Pause(7);
        ChannelsJNI.Play(7);
        ChannelsJNI.Stop(7);
        assertEquals(5, ChannelsJNI.getState(7));
        // A stopped channel stays stopped through 60 updates and is released on the 61st.
        for (int i = 0; i < 60; i++) {
            ChannelsJNI.Update(7);
        }
        assertEquals(5, ChannelsJNI.getState(7));
        ChannelsJNI.Update(7);
        assertTrue(ChannelsJNI.isDone(7));

        // Played to the end, the channel releases itself.
        ChannelsJNI.InitChannel(7, "fbndata/click.wav", 1);
        ChannelsJNI.Play(7);
        // One duration plus 10 ms takes the unlooped channel past its end, to state 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        assertEquals(2, ChannelsJNI.getState(7));

        // A file the decoder cannot read errs, and the next update releases it.
        undecodable = true;
        ChannelsJNI.InitChannel(7, "fbndata/click.wav", 1);
        assertEquals(0, ChannelsJNI.getState(7));
        ChannelsJNI.Update(7);
        assertEquals(2, ChannelsJNI.getState(7));

        // A missing file leaves the channel done at once, without an Update.
        ChannelsJNI.InitChannel(7, "fbndata/missing.wav", 1);
        assertTrue(ChannelsJNI.isDone(7));
    }
}
