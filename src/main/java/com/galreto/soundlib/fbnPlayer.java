/*
 * Wraps one Android MediaPlayer that plays a single sound asset, driven by a small state machine
 * held in _state. Init takes a descriptor from AssetsManager and prepares the player
 * synchronously, moving EMPTY to INIT. Play, Pause and Stop then move between INIT, PLAY, PAUSE
 * and STOP, and a call made from the wrong state is ignored. A MediaPlayer exception sets ERROR
 * instead of propagating. The owner must call Update repeatedly: it releases the player on ERROR,
 * or once a stop has waited long enough. Release returns everything to EMPTY so the same object
 * can take a new file.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class fbnPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////////////////////////

    private final String LOG_TAG            = "fbnPlayer";
    /**
     * Number of Update calls a stopped player waits before Update releases it.
     */
    private final int    MAX_WAIT           = 60;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////////////////////////////////////////

    private StoreType _storeType;
    private SoundType _soundType;
    private int       _obbVersion;
    private String    _fileName;
    private float     _volume;
    private Context   _context;
    private boolean   _log;
    private boolean   _isLoop;
    /**
     * Counts Update calls spent in STOP; Stop and Release reset it to 0.
     */
    private int       stopCounter;
    /**
     * Optional; when null, completion only releases the player.
     */
    private fbnPlayerCallbacks _callbacks;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Members interfaces
    //////////////////////////////////////////////////////////////////////////////////////////////

    private float            _duration;
    private FbnPlayerState   _state;
    /**
     * Created lazily by GetInstance and set back to null by Release, so a later Init builds a
     * fresh player.
     */
    private MediaPlayer      mediaPlayer;
    /**
     * Kept open from Init until Release closes it, because the player reads the asset through this
     * descriptor's file descriptor, start offset and length.
     */
    private AssetFileDescriptor _afd;

    // CONSTRUCTOR: --------------------------------------------------------------------------------
    // IN:          Context
    // ---------------------------------------------------------------------------------------------

    public fbnPlayer(StoreType storeType, int obbVersion, Context context, boolean bLog)
    {
        _context = context;
        _storeType = storeType;
        _obbVersion = obbVersion;

        _volume = 1.0f;
        _log = bLog;

        _afd = null;

        // A new player starts EMPTY, the only state from which Init accepts a file.
        _state = FbnPlayerState.EMPTY;
        _duration = 0;
        stopCounter = 0;
    }

    // GetInstance: --------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public MediaPlayer GetInstance()
    {
        // Release nulls the field, so the first GetInstance call after a release yields a new
        // MediaPlayer rather than the released one.
        if(mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
        }

        return mediaPlayer;
    }

    // Init: ---------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void Init(String file, SoundType soundType)
    {
        // Init only runs from EMPTY, so a player already holding a file must be released before it
        // can load another; repeated calls are ignored.
        if(_state != FbnPlayerState.EMPTY) return;

        if(_log) Log.i(LOG_TAG, "Init file=" + file);

        // The state becomes INIT before loading, so a failure below leaves either ERROR or, when
        // no asset is found, EMPTY again.
        _state = FbnPlayerState.INIT;
        _soundType = soundType;
        _fileName = file;

        // load media
        _afd = AssetsManager.getAsfdByName(file);

        if(_afd != null)
        {
            try
            {
                // The offset and length let the player read one asset stored inside a larger file.
                GetInstance().setDataSource(_afd.getFileDescriptor(), _afd.getStartOffset(), _afd.getLength());
                GetInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Both listeners are registered before prepare, so onPrepared can log and
                // onCompletion can later release the player and signal the callbacks.
                GetInstance().setOnPreparedListener(this);
                GetInstance().setOnCompletionListener(this);
                // prepare blocks until the player is ready, which is why getDuration can be read
                // right after it; the value is in milliseconds.
                GetInstance().prepare();

                _duration = GetInstance().getDuration();
            }
            catch(Exception e)
            {
                // ERROR is not cleaned up here; the next Update call releases the player.
                _state = FbnPlayerState.ERROR;
                e.printStackTrace();
            }
        }
        else
        {
            // No descriptor was found, so the player returns to EMPTY and a later Init may try
            // again.
            _state = FbnPlayerState.EMPTY;
        }
    }

    // Play: ---------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void Play()
    {
        // Play resumes from PAUSE as well as starting from INIT; from STOP it does nothing, and a
        // stopped sound is instead released by Update.
        if(_state != FbnPlayerState.INIT && _state != FbnPlayerState.PAUSE) return;

        if(_log) Log.i(LOG_TAG, "Play file=" + _fileName);

        // The state is set before start, so an exception from start replaces it with ERROR.
        _state = FbnPlayerState.PLAY;

        try
        {
            GetInstance().start();
        }
        catch(Exception e)
        {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }

    }

    // SetCallbacks: -------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void SetCallbacks(fbnPlayerCallbacks callback)
    {
        _callbacks = callback;
    }

    // Pause: --------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void Pause()
    {
        // Only a playing sound can be paused; in any other state the call is ignored.
        if(_state != FbnPlayerState.PLAY) return;

        if(_log) Log.i(LOG_TAG, "Pause file=" + _fileName);

        _state = FbnPlayerState.PAUSE;

        try
        {
            GetInstance().pause();
        }
        catch(Exception e)
        {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }

    }

    // Stop: ---------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void Stop()
    {
        // From STOP this returns early, which makes the Stop call inside Release have no effect
        // after onCompletion has already set STOP.
        if(_state != FbnPlayerState.PLAY && _state != FbnPlayerState.PAUSE) return;

        if(_log) Log.i(LOG_TAG, "Stop file=" + _fileName);

        _state = FbnPlayerState.STOP;
        // Restarts the wait that Update counts before releasing this stopped player.
        stopCounter = 0;

        try
        {
            GetInstance().stop();
        }
        catch(Exception e)
        {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    // isDone: -------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public boolean isDone()
    {
        // EMPTY means no file is loaded, either before the first Init or after Release, so the
        // object can take a new Init.
        return _state == FbnPlayerState.EMPTY;
    }

    // GetState: -----------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public FbnPlayerState GetState()
    {
        return _state;
    }

    // SetLoop: ------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void SetLoop(boolean bLoop)
    {
        // Looping can only be changed while playing; a call in INIT or PAUSE is dropped, and
        // repeating the current value does nothing.
        if(_state != FbnPlayerState.PLAY) return;
        if(_isLoop == bLoop) return;

        if(_log) Log.i(LOG_TAG, "Set loop=" + bLoop + ", file=" + _fileName);

        _isLoop = bLoop;

        GetInstance().setLooping(_isLoop);
    }

    // SetVolume: ----------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void SetVolume(float fVolume)
    {
        // Volume changes are only accepted in PLAY; in any other state _volume keeps its old
        // value.
        if(_state != FbnPlayerState.PLAY) return;

        try
        {
            _volume = fVolume;

            // The value is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0, and the same
            // value goes to both channels.
            if(_volume > 1) _volume = 1;
            if(_volume < 0) _volume = 0;

            if(_log) Log.i(LOG_TAG, "Change volume=" + _volume + " file=" + _fileName);

            GetInstance().setVolume(_volume, _volume);
        }
        catch(Exception e)
        {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    // GetVolume: ----------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public float GetVolume()
    {
        // Returns the last clamped value, which Release resets to 1.
        return _volume;
    }

    // GetDuration: --------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public float GetDuration()
    {
        return _duration;
    }

    // GetPosition: --------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public float GetPosition()
    {
        // Outside PLAY and PAUSE the position is 0; otherwise it is the player's current position
        // in milliseconds, or 0 if the player throws.
        if(_state != FbnPlayerState.PLAY && _state != FbnPlayerState.PAUSE) return 0;

        try
        {
            return GetInstance().getCurrentPosition();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    // Update: -------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void Update()
    {
        // An ERROR from any earlier call becomes a full Release here, which leaves the state EMPTY
        // so the STOP check below does not also fire.
        if(_state == FbnPlayerState.ERROR)
        {
            if(_log) Log.i(LOG_TAG, "Error and release file=" + _fileName);

            Release();
        }

        if(_state == FbnPlayerState.STOP)
        {
            // With stopCounter at 0 after Stop, Update calls 1 to 60 raise it to 60 and call 61
            // releases.
            if(stopCounter < MAX_WAIT)
            {
                stopCounter++;
            }
            else
            {
                if(_log) Log.i(LOG_TAG, "Stop and release file=" + _fileName);

                Release();
            }
        }
    }

    // Release: ------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------

    public void Release()
    {
        if(_log) Log.i(LOG_TAG, "Release file=" + _fileName);

        // Stop runs first so a playing or paused sound is halted before release; in any other
        // state it returns without effect.
        Stop();

        // Playback fields return to their constructor values so a later Init starts from a clean
        // EMPTY player.
        _state = FbnPlayerState.EMPTY;
        _volume = 1.0f;
        _isLoop = false;
        _duration = 0;
        stopCounter = 0;

        if(mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The field is nulled even if release throws, so GetInstance never hands back a
                // released player.
                mediaPlayer = null;
            }
        }

        if(_afd != null)
        {
            try
            {
                _afd.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Nulled in finally so a second Release does not close the descriptor again.
                _afd = null;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPrepared(MediaPlayer player)
    {
        if(_log) Log.i(LOG_TAG, "onPrepared file=" + _fileName);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(_log) Log.i(LOG_TAG, "OnCompletion file=" + _fileName);

        // Setting STOP first makes the Stop call inside Release return early, since playback has
        // already ended.
        _state = FbnPlayerState.STOP;

        Release();

        // The callback fires after Release, so the player is already EMPTY and OnComplete may call
        // Init again.
        if(_callbacks != null) _callbacks.OnComplete();
    }
}
