package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which is not served: it keeps the sound data and
 * whether it is playing, and makes no noise.
 */
public class Sound {
	private byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void release() {
		stop();
		data = null;
	}
}
