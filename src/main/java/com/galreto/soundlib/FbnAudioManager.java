/*
 * Plays sounds on a fixed bank of FbnMediaPlayer channels, where each per-channel call acts on the
 * channel last selected through AudioSetInt with parameter 4. Files come from the main expansion
 * zip opened in the constructor, or from the APK assets. The constructor replaces the SoundPool
 * held statically in FbnMediaPlayer, and the two setters replace its static callbacks, so each of
 * these affects all managers. AudioChek separately tests whether a file can be opened, decoded and
 * started.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class FbnAudioManager {
	
	private static final String LOG_TAG = 		"androidsoundlib";
	
	private Context 						_context;
	
	private FbnMediaPlayer[] 						fbnPlayers;
	
	/**
	 * Read only in the constructor, where it sizes both the SoundPool and the player array. With
	 * 20, the valid channel indices are 0 to 19.
	 */
	static int 									MAX_CHANELS = 20;
	
	
	static final int 							DEFAULT_SOURCE = 0;
	
	static final int 							FROM_OBB = 1;	
	
	static final int 							FROM_APK = 2;	
	
	private boolean showLog;
	
	/**
	 * Index into fbnPlayers used by every per-channel call. It starts at 0, and only case 4 of
	 * AudioSetInt changes it.
	 */
	int currentChannel;

	private ZipResourceFile 					expansionFile;	
	
	public FbnAudioManager(Context ctx, int obbVersion) {
		// Defaults are logging on and 50000 passed to each player as maxShortSize.
		this(ctx,obbVersion, true, 50000);
	}
	
	public FbnAudioManager(Context ctx, int obbVersion, boolean showLogs, int maxShortSize) {
		
		showLog = showLogs;	
		currentChannel = 0;
		expansionFile = null;
		// A failed open is logged and leaves expansionFile null, which makes default-source
		// lookups fall back to the APK assets.
		try {						
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx, obbVersion, 0);			
		} catch (Exception e) {
			Log.i(LOG_TAG, "Mount obb file error!");
			e.printStackTrace();
		}
		
		if (expansionFile == null)
		{
			Log.i(LOG_TAG, "OBB file can't find. expansionFile=null");
		}
		
		Log.i(LOG_TAG, "FbnAudioManger FbnAudioManager("+ctx.getPackageName()+", "+obbVersion+", "+showLogs+")");
		
		_context = ctx;
		
		FbnMediaPlayer.sp = new SoundPool(MAX_CHANELS, AudioManager.STREAM_MUSIC, 0);
		
		fbnPlayers = new FbnMediaPlayer[MAX_CHANELS];
		
		for (int i=0;i<MAX_CHANELS;i++)
			fbnPlayers[i] = new FbnMediaPlayer(showLog,maxShortSize, i);		
	}
		
	public void AudioSetOnStopedPlayback(OnStopedPlayback stopedPlayback)
	{
		// The field is static, so the listener applies to every channel of every manager.
		FbnMediaPlayer.stopedPlayback = stopedPlayback;
	}
	
	public void AudioSetOnStartedPlayback(OnStartedPlayback startedPlayback)
	{
		FbnMediaPlayer.startedPlayback = startedPlayback;
	}	
	
	/**
	 * Parameter ids other than 0, 2 and 4 are ignored. For 4, an out-of-range value such as 20
	 * with MAX_CHANELS at 20 leaves the current channel unchanged.
	 */
	public void AudioSetInt(int paramID, int value) {		
		
		switch(paramID) {
			case 0:						//Установить громкость
				fbnPlayers[currentChannel].SetVolume(value);
				break;
			
			case 2:						//Установить позицию
				fbnPlayers[currentChannel].SetPosition(value);				
				break;		
			
			case 4:			//Установить активный канал
				if (value < MAX_CHANELS && value >= 0) {
					
					currentChannel = value;
				}
				break;
				
				
			
		}		
	}

	public int AudioGetInt(int paramID) {
		// Stays -1 for any parameter id not handled below, for example 3.
		int rez = -1;
		
		switch(paramID) {
			case 0:						//Получить громкость
				rez = fbnPlayers[currentChannel].GetVolume();				
				break;
				
			case 1:			//Получить статус
				rez = fbnPlayers[currentChannel].GetStatus();
				break;
								
			case 2:						//Получить позицию
				rez = fbnPlayers[currentChannel].GetPosition();								
				break;								
				
			case 5:			//Получить количество каналов
				rez = MAX_CHANELS;
				break;				
			
			case  8 :  //получить длительность текущей композиции
				rez = fbnPlayers[currentChannel].GetDuration();								
				break;
				
			case  10 :  //получить фоновый канал или нет
				rez = fbnPlayers[currentChannel].GetTypePlayer();								
				break;	
			
		}
		
		return rez;
	}	
	
	/**
	 * Returns 0 once the player has been handed the descriptor and -1 if any step throws,
	 * including FROM_OBB when no expansion zip was opened. The default source prefers the zip and
	 * looks the name up there without the fbndata/ prefix that the APK branches add.
	 */
	public int AudioPlay(String fileName, boolean loop, int typePlayer, int source) {
		
		try {
			AssetFileDescriptor fd = null;
			if (source == DEFAULT_SOURCE) {
				if (expansionFile != null) {
					fd = expansionFile.getAssetFileDescriptor(fileName);
				}else {
					AssetManager mngr = _context.getAssets();
					fd=mngr.openFd("fbndata/"+fileName);					
				}
			}
			else if (source == FROM_OBB){
				
				fd = expansionFile.getAssetFileDescriptor(fileName);
				
				Log.i(LOG_TAG, "AudioPlay from OBB: "+fileName);
			}
			else if(FROM_APK == source){
				
				Log.i(LOG_TAG, "AudioPlay from APK: "+fileName);
				AssetManager mngr = _context.getAssets();
				fd=mngr.openFd("fbndata/"+fileName);					
			}
			
			fbnPlayers[currentChannel].Play(fd, loop, typePlayer);
			
			return 0;
			
		} catch (Exception e) {
			Log.i(LOG_TAG, "AudioPlay is failed!");
			e.printStackTrace();
		}

		return -1;
	}		
	
	public void AudioResume() {		
		
		fbnPlayers[currentChannel].Resume();
	}	
	
	public void AudioPause() {		
		
		fbnPlayers[currentChannel].Pause();
	}
	
	public void AudioStop() {
		
		fbnPlayers[currentChannel].Stop();
	}	
	
	/**
	 * Returns true only if the file opens, its descriptor is accepted as a data source, and the
	 * player can prepare, start and stop it. Each failure releases the MediaPlayer and returns
	 * false. APK lookups here use the bare name without the fbndata/ prefix, and the FROM_APK
	 * branch uses ctx instead of the stored context.
	 */
	public boolean AudioChek(Context ctx, String fileName, int source){
		
		Log.i(LOG_TAG, "AudioChek start");
		
		AssetFileDescriptor fd = null;
		try {
			
			if(source == DEFAULT_SOURCE){
			
					if (expansionFile!=null) {
						fd = expansionFile.getAssetFileDescriptor(fileName);
					} else {
						AssetManager mngr = _context.getAssets();
						fd=mngr.openFd(fileName);
					}
			} else 
			
			if(source == FROM_OBB ){
				
				fd = expansionFile.getAssetFileDescriptor(fileName);
				
			}else 

		    if(FROM_APK == source){
		    	
		    	AssetManager mngr = ctx.getAssets();
				fd=mngr.openFd(fileName);	       	
		    	
		    }				
			
		} catch (Exception e) {
			Log.i(LOG_TAG, "AudioChek Error open file!");
			e.printStackTrace();
			return false;
		}
		
		// An unknown source value leaves fd null and ends the check here.
		if (fd == null) {

			Log.i("AudioCheck", "Not find  test audio file!");
			return false;
		}
		
		MediaPlayer mp = new MediaPlayer();
		Log.i(LOG_TAG, "AudioChek Create mediaplayer");				
		
        try {
			
			mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			
		} catch (IllegalArgumentException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} catch (IllegalStateException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} catch (IOException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} finally {
			// The player keeps its own copy of the descriptor, so the file is closed here.
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        try {
		
        	// Calling start and then stop at once confirms that playback can begin without letting
        	// it continue.
        	mp.prepare();           	
				
			mp.start();
			
			mp.stop();

		} catch (IllegalStateException e) {
			Log.i(LOG_TAG, "AudioChek Can't play audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		} catch (IOException e) {
			Log.i(LOG_TAG, "AudioChek Can't play audio file!");
			e.printStackTrace();
			mp.release();
			return false;
		}			
        
        mp.release();
        
        return true;
	}
	
}
