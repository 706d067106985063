/*
 * Stand-in for the Nokia UI API's Sound, which MicroEmulator does not have. The client uses it
 * only on a phone without MMAPI; MicroEmulator has MMAPI's Player, so this plain stand-in plays
 * nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
