package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which is not served: it takes the calls the game
 * makes and plays nothing.
 */
public class Sound {
	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}

	public void release() {
	}
}
