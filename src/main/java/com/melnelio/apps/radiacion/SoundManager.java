package com.melnelio.apps.radiacion;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one sound at a time: play() loops the last loaded sound until stop() or unloadAll().
 * Contador calls it from its background thread, so every member is synchronized.
 */
public class SoundManager implements SoundPool.OnLoadCompleteListener {
	private final Context contexto;
	/**
	 * At most one stream plays at once. Package-private so tests can read its Robolectric shadow.
	 */
	final SoundPool sonidos = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	private final List<Integer> cargados = new ArrayList<Integer>();
	private int ultimo = 0;
	private int reproduccion = 0;
	private boolean sonando = false;

	public SoundManager(Context contexto)
	{
		this.contexto = contexto;
		sonidos.setOnLoadCompleteListener(this);
	}

	public synchronized void load(int recurso, int prioridad)
	{
		// Only the most recent load is what play() and onLoadComplete use; earlier ids stay only
		// for unloadAll.
		ultimo = sonidos.load(contexto, recurso, prioridad);
		cargados.add(ultimo);
	}

	public synchronized void play()
	{
		sonando = true;
		// SoundPool answers 0 while the sound is still loading: then onLoadComplete starts it.
		reproduccion = sonidos.play(ultimo, 1, 1, 1, -1, 1);
	}

	public synchronized void onLoadComplete(SoundPool pool, int sonido, int estado)
	{
		// Status 0 is success. A load that ends before play(), fails, or isn't the latest starts
		// nothing.
		if (sonando && reproduccion == 0 && sonido == ultimo && estado == 0)
		{
			reproduccion = pool.play(sonido, 1, 1, 1, -1, 1);
		}
	}

	public synchronized boolean isPlaying()
	{
		return sonando;
	}

	public synchronized void stop()
	{
		if (reproduccion != 0)
		{
			sonidos.stop(reproduccion);
			reproduccion = 0;
		}
		// Cleared even with no stream, so a load that finishes later does not start a sound.
		sonando = false;
	}

	public synchronized void unloadAll()
	{
		// Stops first, so no stream is left looping a sound that is about to be unloaded.
		stop();
		for (int sonido : cargados)
		{
			sonidos.unload(sonido);
		}
		cargados.clear();
	}
}
