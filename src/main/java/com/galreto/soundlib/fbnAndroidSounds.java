package com.galreto.soundlib;

import android.content.Context;
import android.util.Log;

import com.galreto.engine.FbnHelper;

/**
 * Класс управляющий звуками
 */
public class fbnAndroidSounds {
	/**
	 * Must be set before fbnAudioInit, because the manager is built with it.
	 */
	private static Context context;
	
	public static void SetContext(Context contextvalue)
	{
		context = contextvalue;
	}
	
	private static fbnAndroidSounds Instanse=new fbnAndroidSounds();
	FbnAudioManager fam;
	
	/**
	 * These listeners ignore every event. They are handed to the manager at init so callbacks are
	 * never null.
	 */
	private OnStartedPlayback startedPlayback = new OnStartedPlayback() {		
		@Override
		public void onStarted(int chanel, int duration, int type, long id) {
		}
	};

	private OnStopedPlayback stopedPlayback = new OnStopedPlayback() {		
		@Override
		public void onStoped(int chanel, int type, long id) {
		}
	};	

	public fbnAndroidSounds(){}

	/**
	 * Инициализация аудио менеджера
	 * @param obbversion - версия obb файла в виде строки
	 * @param showLog - показывать ли лог в логкате
	 * @param maxShortSize - максимальный размер файла для проигрывания soundpool
	 * @return 0
	 */
	public static int fbnAudioInit(String obbversion, boolean showLog, int maxShortSize){
		Log.d("androidsoundlib", "fbnAudioInit");
		
		// Only the first successful init builds the manager; later calls ignore their arguments.
		if (Instanse.fam==null){
			int zipversion = 0;
			
			try
			{
				// A non-numeric version throws NumberFormatException, which is caught. The manager
				// stays null and init can be retried.
				zipversion = Integer.parseInt(obbversion);
				Instanse.fam=new FbnAudioManager(context, zipversion, showLog, maxShortSize);
				
				Instanse.fam.AudioSetOnStartedPlayback(Instanse.startedPlayback);
				Instanse.fam.AudioSetOnStopedPlayback(Instanse.stopedPlayback);
			}
			catch (RuntimeException e)
			{
				//Do nothing
			}
		}
		return 0;
	}
	/**
	 * Воспроизвести указанный файл
	 * @param name - Имя файла
	 * @param isLoop - зацикелнить воспроизведение или нет
	 * @param type - тип плейера который должен использоваться 0-авто,1-soundPool,2-mediaPlayer
	 * @param typeSource - тип источника файла
	 * @return результат воспроизведения или 0 в случае неудачи
	 */
	public static int fbnAudioPlay(String name, boolean isLoop, int type, int typeSource){		
		if (Instanse.fam!=null) 
			try{
				// A null name throws inside the try, so the call returns 0.
				name = fbnAudioCorrectFileName(name);						
				return Instanse.fam.AudioPlay(name, isLoop, type, typeSource);
			}catch (Exception ex){
			}
		return 0;
	}
	/**
	 * Возобновить воспроизведение
	 */
	public static int fbnAudioResume(){
		if (Instanse.fam!=null)
			try{
				Instanse.fam.AudioResume();				
			}catch (Exception ex){
			}
		return 0;
	}	
	/**
	 * Поставить воспроизведение на паузу
	 */
	public static int fbnAudioPause(){
		if (Instanse.fam!=null)
			try{
				Instanse.fam.AudioPause();
			}catch (Exception ex){
			}
		return 0;
	}	
	/**
	 * Остановить воспроизведение
	 */
	public static int fbnAudioStop(){
		if (Instanse.fam!=null)
			try{
				Instanse.fam.AudioStop();
			}catch (Exception ex){
			}
		return 0;
	}	
	/**
	 * Проверяет можно ли воспроизвести файл
	 * @param name - Имя файла
	 * @param typeSource - тип источника файла
	 * @return true - если можно, false - нельзя воспроизвести
	 */
	public static boolean fbnAudioCheckDecoder(String name, int typeSource){
		if (name == null)
		{
			Log.e("androidsoundlib", "fbnAudioCheckDecoder. File name is null.");
			return false;
		}
		
		boolean chek=false;
		name = fbnAudioCorrectFileName(name);		
		Log.d("androidsoundlib", "fbnAudioCheckDecoder. file = "+name);
		
		if (Instanse.fam!=null) 
			chek=Instanse.fam.AudioChek(context, name, typeSource);		
		return chek;
	}
	/**
	 * Задать параметр
	 * @param par - номер параметра
	 * @param value - значение параметра
	 * @return 0
	 */
	public static int fbnAudioSetInt(int par, int value){
		if (Instanse.fam!=null)
			try{
				Instanse.fam.AudioSetInt(par,value);				
			}catch (Exception ex){
			}
		return 0;
	}
	/**
	 * Получить параметр
	 * @param par - номер параметра
	 * @return параметр или -1 - в случае неудачи
	 */
	public static int fbnAudioGetInt(int par){
		// Returns -1 both before init and on any exception.
		int ret=-1;
		if (Instanse.fam!=null)
			try{
				ret=Instanse.fam.AudioGetInt(par);				
			}catch (Exception ex){
				ret=-1;
			}
		return ret;
	}
	
	/**
	 * Reduces a full path, a scheme-prefixed name or an obb path to a name relative to the
	 * archive. Other names are returned unchanged.
	 */
	private static String fbnAudioCorrectFileName(String name)
	{
		String result = name;
		/*
		 * Первым делам убираем часть для полного пути
		 */
		if(result.startsWith(FbnHelper.getResourcesLocationDir()))
		{
			result = result.substring(FbnHelper.getResourcesLocationDir().length());
			
			/*
			 * Убираем часть отвечающую за папку assets
			 */
			if(result.startsWith("/assets/"))
				result = result.substring(8);
			return result;
		}
		
		// В имени файла может находиться часть вида некотоное имя://filename,
		// в этом случае убираем все что идет до двоеточия и двух слешей
		int slashDelimiterPosition = result.indexOf(':');
		if(slashDelimiterPosition > 0)
		{
			result = result.substring(slashDelimiterPosition + 3);
			return result;
		}
		
		// Если ничего из вышеперечисленного не обноружил, то убираем путь до obb файла
		int breakpos = result.lastIndexOf(".obb");
		// The +5 skips ".obb" and the separator after it. For "main.obb/sfx/a.ogg", breakpos is 4
		// and the result is "sfx/a.ogg".
		if(breakpos > 0) result = result.substring(breakpos + 5);
		
		return result;
	}
}
