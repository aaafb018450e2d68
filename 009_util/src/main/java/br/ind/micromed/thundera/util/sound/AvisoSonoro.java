/*
 * Plays a bundled MP3 alert from memory on a single background thread. The clip is read once at
 * construction, and each play call rewinds that buffer, so every sound starts from the beginning.
 */
package br.ind.micromed.thundera.util.sound;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javazoom.jl.player.Player;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class AvisoSonoro {
	
	/**
	 * Stays null when the resource cannot be loaded; the error is only logged.
	 */
	private ByteArrayInputStream audio;
	/**
	 * A single worker runs one playback at a time, so overlapping calls queue up instead of
	 * mixing.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor(); 
	
	public AvisoSonoro () {
		try {
			byte[] buffer = IOUtils.toByteArray( this.getClass().getResourceAsStream("/br/ind/micromed/thundera/util/sound/sound.mp3") );
			this.audio = new ByteArrayInputStream(buffer);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}
	
	public void play () {
		
		Future<?> future = null;
		
		try {
			future = executor.submit(new Runnable() {
				
				@Override
				public void run() {

					try {
						// Rewinds to the start, since the previous playback consumed the stream.
						audio.reset();
						Player player = new Player(audio);
						player.play();
						player.close();
					} catch (Exception ex) {
					}

				}
			});
			// Blocks the caller for at most 750 ms; on timeout or failure the task is cancelled
			// with interruption.
			future.get(750, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			future.cancel(true);
		}
	}
}
