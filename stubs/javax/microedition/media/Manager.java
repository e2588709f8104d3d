/*
 * Stand-in for MicroEmulator 2.0.4's Manager, ahead of it on the classpath: capture://audio gives
 * the stand-in microphone, which MicroEmulator lacks; streams go to MicroEmulator's own players.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Only createPlayer is here; JSR-135's Manager also offers playTone and getSupportedContentTypes.
 */
public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://audio".equals(locator)) {
            return new Microphone(System.getProperty("microphone"));
        }
        throw new MediaException("No player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            throw new MediaException("No player for " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
