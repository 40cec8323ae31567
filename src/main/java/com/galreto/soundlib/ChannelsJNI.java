package com.galreto.soundlib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChannelsJNI {

	private static final String LOG_TAG = "five-bn:fbnsound";

	private static Context _ctx = null;

	private static StoreType _storeType;

	private static int _obbVersion;

	private static boolean _log = false;

	private static Map<Integer, fbnPlayer> _channelsMap = null;

	public static void setContext(Context ctx) {

		_ctx = ctx;
	}

	/**
	 * Call setContext first, because this passes the context to AssetsManager and later to every
	 * player. Codes are 1 ASSETS, 2 OBB_ZIP and 3 OBB_NATIVE. Any other code keeps the previous
	 * store type, which is null on the first call. Calling again releases the players and replaces
	 * the map, so earlier ids are forgotten.
	 */
	public static void Init(int storeType, int obbVersion, boolean log) {

		if (storeType == 1)
			_storeType = StoreType.ASSETS;
		else if (storeType == 2)
			_storeType = StoreType.OBB_ZIP;
		else if (storeType == 3)
			_storeType = StoreType.OBB_NATIVE;

		_obbVersion = obbVersion;
		_log = log;
		AssetsManager.Init(_ctx, _storeType, obbVersion);
		if (_channelsMap != null)
			for (fbnPlayer p : _channelsMap.values())
				p.Release();
		_channelsMap = new HashMap<Integer, fbnPlayer>();

	}

	/**
	 * Needs Init first, because the map is null until then. Reusing an id releases and replaces
	 * the stored player.
	 */
	public static void createChannel(int id) {

		fbnPlayer p = new fbnPlayer(_storeType, _obbVersion, _ctx, _log);

		fbnPlayer old = _channelsMap.put(id, p);
		if (old != null)
			old.Release();
	}

	/**
	 * playerType 1 selects EFFECT and any other value selects BACKGROUND. Ids never created are
	 * ignored, as in all per-id calls below.
	 */
	public static void InitChannel(int id, String fileName, int playerType) {

		SoundType type = SoundType.BACKGROUND;
		if (playerType == 1)
			type = SoundType.EFFECT;

		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.Init(fileName, type);
		}
	}

	public static void Play(int id) {
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.Play();
		}
	}

	public static void Pause(int id) {
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.Pause();
		}
	}

	public static void Stop(int id) {
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.Stop();
		}
	}

	public static void setVolume(int id, float volume) {
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.SetVolume(volume);
		}
	}

	public static void setLoop(int id, boolean isLoop) {
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.SetLoop(isLoop);
		}
	}

	/**
	 * An unknown id yields 0 here and in the other getters.
	 */
	public static float getVolume(int id) {

		float res = 0;
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			res = p.GetVolume();
		}

		return res;
	}

	public static float getPosition(int id) {

		float res = 0;
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			res = p.GetPosition();
		}

		return res;
	}

	public static float getDuration(int id) {

		float res = 0;
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			res = p.GetDuration();
		}

		return res;
	}

	/**
	 * The entry stays in the map after release.
	 */
	public static void Release(int id) {

		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.Release();
		}
	}

	public static boolean isDone(int id) {

		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			return p.isDone();
		}
		return false;
	}

	/**
	 * Codes are INIT 1, EMPTY 2, PAUSE 3, PLAY 4 and STOP 5. An unknown id or any other state
	 * gives 0.
	 */
	public static int getState(int id) {

		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			FbnPlayerState ps = p.GetState();
			if (ps == FbnPlayerState.INIT)
				return 1;

			if (ps == FbnPlayerState.EMPTY)
				return 2;

			if (ps == FbnPlayerState.PAUSE)
				return 3;

			if (ps == FbnPlayerState.PLAY)
				return 4;

			if (ps == FbnPlayerState.STOP)
				return 5;
		}
		return 0;
	}

	public static void Update(int id) {
		fbnPlayer p = _channelsMap.get(id);
		if (p != null) {

			p.Update();
		}
	}
}
