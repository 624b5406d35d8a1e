/*
 * Plays short WAV cues from assets/sounds on one shared background thread. play filters by the
 * enabled flag, the volume, a fixed set of cue names and headless mode, and throttles each cue to
 * once per half second. It then queues a task that opens a Clip, sets its gain from volume and
 * starts it. A STOP listener closes each clip and removes it from the shared active set, which
 * stop also empties. eventSound maps game message text to a cue name for play.
 */
package org.melvazo.client;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/// Short sound cues from assets/sounds. Event messages are matched to cue names by their text.
final class ClassicSounds {
	/**
	 * Only these names are ever played. Anything else, including the empty string from eventSound,
	 * is ignored.
	 */
	static final Set<String> NAMES = Set.of("combat", "died", "disconnect", "enemy_out", "equip_item",
		"error", "get_item", "guild", "lab_fail", "lab_success", "level_up", "private_message",
		"rest", "send_message", "trade", "use_potion", "win");
	/**
	 * One daemon worker with room for eight waiting cues. Further cues are dropped without an
	 * error instead of blocking the caller.
	 */
	private static final ThreadPoolExecutor AUDIO = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
		new ArrayBlockingQueue<>(8), runnable -> {
			var thread = new Thread(runnable, "melvazo-sounds");
			thread.setDaemon(true);
			return thread;
		}, new ThreadPoolExecutor.DiscardPolicy());
	private final Path root;
	/**
	 * The worker task adds clips, while stop and the line listeners remove them, so the set must
	 * be concurrent.
	 */
	private final Set<Clip> active = ConcurrentHashMap.newKeySet();
	/**
	 * Holds the time of the last accepted play for each cue, guarded by synchronizing on the map
	 * itself.
	 */
	private final Map<String, Long> last = new HashMap<>();
	volatile boolean enabled = true;
	volatile int volume = 45;

	ClassicSounds(Path project) {
		root = project.resolve("assets/sounds");
	}

	void stop() {
		for (var clip : active) {
			clip.stop();
			clip.close();
		}
		active.clear();
	}

	void play(String name) {
		if (!enabled || volume <= 0 || !NAMES.contains(name) || GraphicsEnvironment.isHeadless())
			return;
		long now = System.nanoTime();
		// The same cue is not repeated within half a second.
		synchronized (last) {
			if (now - last.getOrDefault(name, 0L) < 500_000_000L)
				return;
			last.put(name, now);
		}
		AUDIO.execute(() -> {
			// The settings are checked again because they can change while the task waits in the
			// queue. At most four clips play at once.
			if (!enabled || active.size() >= 4)
				return;
			Clip clip = null;
			try (var source = AudioSystem.getAudioInputStream(root.resolve(name + ".wav").toFile())) {
				clip = AudioSystem.getClip();
				clip.open(source);
				var opened = clip;
				if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
					var gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
					// The volume percentage becomes decibels: 45 gives 20 * log10(0.45), about
					// -6.9 dB, and 100 gives 0 dB. Anything below 1 is treated as 1, which gives
					// -40 dB, and the result is clamped to the control's range.
					float decibels = (float) (20 * Math.log10(Math.max(1, volume) / 100D));
					gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
				}
				clip.addLineListener(event -> {
					if (event.getType() == LineEvent.Type.STOP) {
						active.remove(opened);
						opened.close();
					}
				});
				active.add(clip);
				clip.start();
			} catch (Exception ignored) {
				// A clip that failed after being obtained is closed and removed so it does not
				// count against the limit of four.
				if (clip != null) {
					active.remove(clip);
					clip.close();
				}
			}
		});
	}

	/**
	 * The checks run in order and the first match wins, so a message starting with You use that
	 * also contains leaves maps to use_potion. Unmatched text yields an empty string.
	 */
	static String eventSound(String message) {
		if (message.startsWith("Equipped ") || message.equals("Equipment removed."))
			return "equip_item";
		if (message.startsWith("You died") || message.startsWith("You returned to the star"))
			return "died";
		if (message.startsWith("Victory:"))
			return "win";
		if (message.startsWith("Created "))
			return "lab_success";
		if (message.startsWith("You engage ") || message.endsWith(" attacks you."))
			return "combat";
		if (message.startsWith("You receive ") || message.startsWith("Picked up "))
			return "get_item";
		if (message.startsWith("You use ") || message.startsWith("You restore all "))
			return "use_potion";
		if (message.contains(" leaves "))
			return "enemy_out";
		if (message.contains("lesson completed") || message.contains("Lesson learned"))
			return "guild";
		return "";
	}
}
