// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's
// speaker is a device, so this plays nothing: it only keeps the playing state.
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;

    public Sound(byte[] data, int format) {
    }

    public void play(int loops) {
        // Stays playing until stop(), unlike Nokia's Sound, which stops when the tune ends.
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
