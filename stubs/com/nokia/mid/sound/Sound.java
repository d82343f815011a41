/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. It
 * keeps the tune it is given and whether it plays, but makes no sound: the phone's speaker is a
 * device.
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
        this.playing = false;
    }

    public void play(int loop)
    {
        // Ignores loop; never stops by itself.
        this.playing = true;
    }

    public void stop()
    {
        this.playing = false;
    }
}
