/*
 * Stand-in for JSR-135's Manager. MicroEmulator's own Manager serves only MIDP's audio subset and
 * returns null for a locator; this one, found first on the class path, opens "capture://" locators
 * on the camera stand-in (CapturePlayer) and hands streams on to MicroEmulator's MIDI and sampled
 * audio players.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator == null || !locator.startsWith("capture://"))
            throw new MediaException("Unsupported locator: " + locator);
        return new CapturePlayer();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        Player player;
        if ("audio/midi".equals(type))
        {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        }
        else if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type))
        {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        }
        else
            throw new MediaException("Unsupported content type: " + type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
