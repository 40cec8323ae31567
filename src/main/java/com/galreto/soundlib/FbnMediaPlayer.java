package com.galreto.soundlib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays one sound at a time for one channel, either through the SoundPool shared by every instance
 * or through this instance's own MediaPlayer. The callbacks and the pool are static, so they must
 * be assigned before any instance plays.
 */
public class FbnMediaPlayer {
	private static final String LOG_TAG = "androidsoundlib";
	public static OnStartedPlayback startedPlayback; //Событие старта проигрывания
	public static OnStopedPlayback stopedPlayback;  //Событие окончания проигрывания
	/**
	 * Stop and the MediaPlayer completion handler lock on this, so releasing the player and
	 * resetting the state and counters never interleave.
	 */
	Object mark = new Object(); //Для синхронизации при завершении проигрывания

	/**
	 * Shared by all channels and dereferenced without a null check when loading, so it must be set
	 * before a SoundPool playback.
	 */
	public static SoundPool sp;
	/**
	 * Static, so every constructor call overwrites the size limit used by all existing instances.
	 */
	private static int MAX_SHORT_SIZE;
	private boolean showLog; //Показывать ли лог в логкате
	private MediaPlayer mediaPlayer;
	private int Channel;
	private int sampleID;
	/**
	 * The stream that SoundPool.play returned for sampleID.
	 */
	private int streamID;
	private int volume;//Уровень громкости 0-100
	private int position;
	private int duration;
	private int timecicle;
	private long initTimer;
	private long pauseTimer;
	private long offSet;
	private boolean isLoop;
	private int mediaPlayerPausePosition;
	private Handler handler;
	/**
	 * Тип плеера
	 * */
	private TypePlayer playerType; 
	/**
	 * Состояние плеера
	 * */
	private StatePlayer playerState=StatePlayer.STOP; 
	
	public FbnMediaPlayer(boolean bShowLog, int shortsize, int channel){
		Channel=channel;
		showLog=bShowLog;
		position=0;
		offSet=0;
		mediaPlayer=null;
		volume=100;
		MAX_SHORT_SIZE=shortsize;
		spLoadListener = new LoadCompleteListener();
		handler=new Handler();
		if (showLog) Log.i( FbnMediaPlayer.LOG_TAG, "Create FbnMediaPlayer for channel: "+Channel);
	}
	/**
	 * Смещение текущего файла, используется как его идентификатор
	 * @return offsetHash
	 */
	public long GetFileHash()
	{
		return offSet;
	}
	/**
	 * Воспроизвести указанный файл
	 * @param fd - файл
	 * @param isloop - зацикелнить воспроизведение или нет
	 * @param typePlayer
	 *            - тип плейера который должен использоваться 0-авто,1-soundPool,2-mediaPlayer
	 */
	public void Play(AssetFileDescriptor fd, boolean isloop, int typePlayer) {
		isLoop = isloop;
		// Runs before playerType is reassigned, so it stops whichever engine the previous sound
		// used.
		Stop();

		// An unknown type keeps the previous playerType. On a first call it stays null, and null
		// takes the SoundPool branch below.
		switch (typePlayer) {
		case 0: {
			// Определяем по максимальному размеру указанному в настройках, какой плеер использовать
			if (fd.getLength() > MAX_SHORT_SIZE) {
				playerType = TypePlayer.MEDIAPLAYER;
			} else {
				playerType = TypePlayer.SOUNDPOOL;
			}
		}
			break;
		case 1: {
			playerType = TypePlayer.SOUNDPOOL;
		}
			break;
		case 2: {
			playerType = TypePlayer.MEDIAPLAYER;
		}
			break;
		default:
			break;
		}

		if (playerType != TypePlayer.MEDIAPLAYER) {
			// Перезагружаем sound pool, если offset нового и старого
			// файлов различны
			if (fd.getStartOffset() != offSet) {
				offSet = fd.getStartOffset();
				// A failed probe gives -1. timecicle then becomes -1, and the timer stops the
				// sound on its first tick.
				duration = SoundPoolGetDuration(fd);
				LoadToSoundPool(fd);
			} else {
				// Stop has already unloaded and zeroed sampleID if the sound was playing or
				// paused. This reuse path is only reached when the previous play never got that
				// far.
				if (sampleID > 0) {
					// Stop reset timecicle to 0, so this sets the end mark to one duration. For
					// example, 1200 ms makes the timer stop the sound at position 1200.
					timecicle += duration;
					if (isLoop) {
						// A loop count of -1 repeats forever; 0 plays once.
						streamID = sp.play(sampleID, volume / 100f, volume / 100f, 0, -1, 1f);
					} else {
						streamID = sp.play(sampleID, volume / 100f, volume / 100f, 0, 0, 1f);
					}
					initTimer = System.currentTimeMillis();
					handler.post(spTimer);
					playerState = StatePlayer.PLAYBACK;

					if (showLog)
						Log.i(FbnMediaPlayer.LOG_TAG, "SP play Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
				} else {
					duration = SoundPoolGetDuration(fd);
					LoadToSoundPool(fd);
				}
			}

		} else {
			if (fd == null)
				Log.i(FbnMediaPlayer.LOG_TAG, "Fd is Null!");
			offSet = fd.getStartOffset();
			// Each MediaPlayer playback gets a fresh player, so a stale looping flag or listener
			// never carries over.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(new PreparedListener()); // Возникает при готовности к воспроизведению
			mediaPlayer.setOnCompletionListener(new CompletionListener());
			mediaPlayer.setOnErrorListener(new ErrorListener()); // Возникает
																	// при ошибке
																	// во время
																	// проигрывания
			try {
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// Returns at once; playback starts in PreparedListener.onPrepared.
				mediaPlayer.prepareAsync();

				playerState = StatePlayer.PREPARE;
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "MP load Id: " + offSet + ", Channel: " + Channel);
			} catch (Exception e) {
				playerState = StatePlayer.FAILED;
			}
		}
	}

	private void LoadToSoundPool(AssetFileDescriptor fd) {
		// This replaces the pool's single listener, so the instance that loaded last receives load
		// events for every channel and hands each one on to the instance that loaded the sample.
		sp.setOnLoadCompleteListener(spLoadListener);
		if (sampleID > 0) {
			sp.unload(sampleID);
			sampleID = 0;
		}
		try {
			sampleID = sp.load(fd, 1);
			loading.put(sampleID, this);
			playerState = StatePlayer.PREPARE;
			if (showLog)
				Log.i(FbnMediaPlayer.LOG_TAG, "SP load sound Id: " + offSet + ", Channel: " + Channel);
		} catch (Exception e1) {
			sampleID = 0;
			playerState = StatePlayer.FAILED;
			if (showLog)
				Log.i(FbnMediaPlayer.LOG_TAG, "SP is failed Id: " + offSet + ", Channel: " + Channel);
		}
	}

	/**
	 * Узнаем длительность проигрываемого файла средствами mediaplayer
	 * 
	 * @param fd
	 *            - файл для определения длительности его проигрывания
	 * @return - время проигрывания или -1 в случае ошибки
	 */
	private int SoundPoolGetDuration(AssetFileDescriptor fd) {
		int duration;
		// Prepared synchronously on the calling thread just to read the length. Any exception
		// yields -1.
		MediaPlayer tmpPlayer = new MediaPlayer();
		try {
			tmpPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			tmpPlayer.prepare();
			duration = tmpPlayer.getDuration();
			tmpPlayer.release();
		} catch (Exception ex) {
			tmpPlayer.release();
			duration = -1;
		}
		return duration;
	}

	/**
	 * Остановить проигрывание
	 */
	public void Stop() {
		synchronized (mark) {
			timecicle = 0;
			position = 0;
			// A sound still loading or preparing is marked stopped, so it does not start when ready.
			if (playerState == StatePlayer.PREPARE)
				playerState = StatePlayer.STOP;
			if (playerType == TypePlayer.MEDIAPLAYER) {
				// Only a playing or paused sound fires onStoped. Stopping in any other state just
				// clears the counters. The static stopedPlayback must be non-null.
				if (mediaPlayer != null && (playerState == StatePlayer.PLAYBACK || playerState == StatePlayer.PAUSE)) {
					try {
						mediaPlayer.stop();
					} catch (Exception ex) {
					}
					stopedPlayback.onStoped(Channel,GetTypePlayer(),offSet);
					playerState = StatePlayer.STOP;
					if (showLog)
						Log.i(FbnMediaPlayer.LOG_TAG, "MP stopped Id: " + offSet + " Channel: " + Channel);
				}
			} else {
				if (sp != null && (playerState == StatePlayer.PLAYBACK || playerState == StatePlayer.PAUSE)) {
					sp.stop(streamID);
					sp.unload(sampleID);
					sampleID = 0;
					stopedPlayback.onStoped(Channel,GetTypePlayer(),offSet);
					playerState = StatePlayer.STOP;
					if (showLog) {
						Log.i(FbnMediaPlayer.LOG_TAG, "SP stopped Id: " + offSet + " Channel: " + Channel);
					}
				}
			}
		}
	}

	/**
	 * Поставить на паузу
	 */
	public void Pause() {
		if (playerType == TypePlayer.MEDIAPLAYER) {
			if (mediaPlayer != null && playerState == StatePlayer.PLAYBACK) {
				mediaPlayer.pause();
				// трюки только для медиа плеера
				mediaPlayerPausePosition = mediaPlayer.getCurrentPosition();
				pauseTimer = System.currentTimeMillis();
				playerState = StatePlayer.PAUSE;
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "MP pause Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		} else {
			if (sp != null && playerState == StatePlayer.PLAYBACK) {
				sp.pause(streamID);
				pauseTimer = System.currentTimeMillis();
				playerState = StatePlayer.PAUSE;
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "SP pause Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		}
	}

	/**
	 * Разпаузить плейер
	 */
	public void Resume() {
		if (playerType == TypePlayer.MEDIAPLAYER) {
			if (mediaPlayer != null && playerState == StatePlayer.PAUSE) {
				mediaPlayer.seekTo(mediaPlayerPausePosition);
				mediaPlayer.start();
				// This shifts the start mark by the pause length so the clock-based position skips
				// the pause. For example, start at 10000, pause at 13000 and resume at 15000 give
				// initTimer 12000, so the position at 15000 is 3000.
				initTimer += System.currentTimeMillis() - pauseTimer;
				// The timer stopped rescheduling itself once the state left PLAYBACK, so it has to
				// be posted again.
				handler.post(spTimer);
				playerState = StatePlayer.PLAYBACK;
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "MP resume Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		} else {
			if (sp != null && playerState == StatePlayer.PAUSE) {
				sp.resume(streamID);
				initTimer += System.currentTimeMillis() - pauseTimer;
				handler.post(spTimer);
				playerState = StatePlayer.PLAYBACK;
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "SP resume Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		}
	}

	/**
	 * Установка громкости воспроизведения
	 * 
	 * @param levelVal
	 *            - Уровень от 0-100
	 * 
	 */
	public void SetVolume(int levelVal) {
		// Out-of-range values are ignored silently. An unchanged value skips logging and the
		// engine call.
		if (levelVal > 100 || levelVal < 0)
			return;
		if (volume == levelVal)
			return;
		if (showLog)
			Log.i(FbnMediaPlayer.LOG_TAG, "Change volume for Channel:" + Channel + " from " + volume + " to " + levelVal);
		volume = levelVal;
		if (playerType == TypePlayer.MEDIAPLAYER) {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(volume / 100f, volume / 100f);
			}
		} else {
			if (sp != null) {
				sp.setVolume(streamID, volume / 100f, volume / 100f);
			}
		}

	}
	
	/**
	 * Установка позиции воспроизведения
	 * 
	 * @param position
	 *            - позиция
	 * 
	 */
	public void SetPosition(int position){		
		try {
			if (playerType == TypePlayer.MEDIAPLAYER) {
				if (mediaPlayer != null) {
					// SoundPool sounds cannot seek, so for them this does nothing.
					mediaPlayer.seekTo(position);				
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Получить уровень громкости
	 * 
	 * @return - значение от 0 до 100
	 */
	public int GetVolume() {
		return volume;
	}

	/**
	 * Информация о продолжительности проигрываемой композиции
	 * 
	 * @return - продолжительность композиции, 0 - еще не получено или -1 - не удалось
	 *         определить
	 */
	public int GetDuration() {
		return duration;
	}

	/**
	 * Позиция проигрываемой на данный момент композиции
	 * 
	 * @return - время от начала проигрывания или 0 - еще не получено
	 */
	public int GetPosition() {
		return position;
	}

	/**
	 * Получение типа плеера
	 * 
	 * @return 1-SoundPool,2-MediaPlayer,-1-не задан
	 */
	public int GetTypePlayer() {
		if (playerType == TypePlayer.SOUNDPOOL) {
			return 1;
		} else if (playerType == TypePlayer.MEDIAPLAYER) {
			return 2;
		} else
			return -1;
	}

	/**
	 * Получение состояния проигрователя
	 * 
	 * @return 0-Остановлен или еще не создан, 1-проигрывается, 2-пауза, 3-в случае
	 *         ошибки, 4-подготовка проигрывания
	 */
	public int GetStatus() {
		int state = 0;
		if (playerState == StatePlayer.PLAYBACK) {
			state = 1;
		} else if (playerState == StatePlayer.PAUSE) {
			state = 2;
		} else if (playerState == StatePlayer.STOP) {

		} else if (playerState == StatePlayer.FAILED) {
			state = 3;
		} else if (playerState == StatePlayer.PREPARE) {
			state = 4;
		}
		return state;
	}

	/*************************************************************
	 * Обработчики событий медиа плеера
	 ************************************************************/
	/**
	 * события готовности плеера к проигрыванию
	 */
	private class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer player) {
			// Stop had zeroed timecicle, so after this it equals the track duration. A sound
			// stopped while preparing is not started.
			if (player!=null && playerState == StatePlayer.PREPARE) try {
				playerState = StatePlayer.PLAYBACK;
				duration = player.getDuration();
				timecicle += duration;
				player.seekTo(0);
				// A new player is created for each play, so the flag only needs setting when
				// looping.
				if (isLoop)
					player.setLooping(isLoop);
				player.setVolume(volume / 100f, volume / 100f);
				player.start();
				initTimer = System.currentTimeMillis();
				handler.post(spTimer);

				startedPlayback.onStarted(Channel,duration,GetTypePlayer(),offSet);
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "MP play sound Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e("five-bn soundlib", "IllegalStateException:" + offSet + " Channel: " + Channel + " Loop: " + isLoop);
			}
		}
	}

	/**
	 * события завершения проигрывания
	 */
	private class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer player) {
			// The player is released here, so later Pause and Resume calls see null and do nothing
			// until the next Play.
			synchronized (mark) {
				playerState = StatePlayer.STOP;
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
				timecicle = 0;
				position = 0;
				if (showLog)
					Log.i(FbnMediaPlayer.LOG_TAG, "MP stop Id: " + offSet + " Channel: " + Channel);
			}
		}
	}

	/**
	 * события ошибки проигрывания
	 */
	private class ErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (showLog)
				Log.i(FbnMediaPlayer.LOG_TAG, "MP is failed Id: " + offSet + " Channel: " + Channel);
			playerState = StatePlayer.FAILED;
			// Returning false makes MediaPlayer call the completion listener too, so after an
			// error the player is released and onStoped fires.
			return false;
		}
	}

	/*************************************************************
	 * Обработчики событий SoundPool
	 ************************************************************/

	private LoadCompleteListener spLoadListener;
	/**
	 * The instance that loaded each sample, until its load event arrives.
	 */
	private static final Map<Integer, FbnMediaPlayer> loading = new ConcurrentHashMap<>();

	private class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			FbnMediaPlayer loader = loading.remove(sampleId);
			if (loader != null && loader != FbnMediaPlayer.this) {
				loader.spLoadListener.onLoadComplete(soundPool, sampleId, status);
				return;
			}
			// A sound stopped while loading is not started.
			if (playerState != StatePlayer.PREPARE)
				return;
			// The load status is not checked; sampleID is played for any load event.
			timecicle += duration;
			
			if (isLoop) {
				streamID = sp.play(sampleID, volume / 100f, volume / 100f, 0, -1, 1f);
			} else {
				streamID = sp.play(sampleID, volume / 100f, volume / 100f, 0, 0, 1f);
			}
			initTimer = System.currentTimeMillis();
			handler.post(spTimer);
			startedPlayback.onStarted(Channel,duration,GetTypePlayer(),offSet);
			playerState = StatePlayer.PLAYBACK;
			if (showLog) Log.i(FbnMediaPlayer.LOG_TAG, "SP play sound Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);			
		}
	}

	/**
	 * Поток для определения текущей позиции и отслеживания завершения проигрывания для soundpool,
	 * работает на манер таймера
	 */
	final Runnable spTimer = new Runnable() {
        @Override
        public void run() {
    		position = (int) (System.currentTimeMillis() - initTimer);
    		//Определяем момент окончания, важно только для SoundPool, 
    		//потому что mediaplayer сам завершает проигрывание
    		if (playerType==TypePlayer.SOUNDPOOL && position>=timecicle){        			
    			// A looping sound passes timecicle without stopping and is ended only by an
    			// explicit Stop.
    			if (!isLoop) Stop();
    		}
    		if (playerState==StatePlayer.PLAYBACK){
    			handler.postDelayed(this, 1);
    		}else if (playerState==StatePlayer.STOP){
	    		position=0;
	    		timecicle=0;
    		}
        }
	};

	public enum TypePlayer {
		SOUNDPOOL, MEDIAPLAYER
	}

	public enum StatePlayer {
		PREPARE, PLAYBACK, STOP, PAUSE, FAILED
	}
}
