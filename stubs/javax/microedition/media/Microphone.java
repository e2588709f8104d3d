/*
 * Stand-in microphone for capture://audio, which MicroEmulator 2.0.4 lacks. It hears the WAV file
 * named by the system property "microphone"; without one it cannot be opened, as on a phone
 * without a microphone. commit() writes, as a WAV in the file's format, as much of the file as the
 * time since startRecord() holds.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class Microphone implements Player, RecordControl {
    private final File source;
    private int state = UNREALIZED;
    private OutputStream recordStream;
    private long recordStart;

    Microphone(String fileName) throws MediaException {
        if (fileName == null || !new File(fileName).isFile()) {
            throw new MediaException("No microphone: " + fileName);
        }
        source = new File(fileName);
    }

    public void realize() throws MediaException {
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        state = STARTED;
    }

    public void stop() throws MediaException {
        state = PREFETCHED;
    }

    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    /**
     * The time asked for is ignored and 0 returned, where a JSR-135 player seeks and returns the
     * time it reached.
     */
    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are ignored, so none hears events such as STARTED or END_OF_MEDIA that JSR-135
     * players deliver.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control getControl(String type) {
        return type.endsWith("RecordControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        recordStart = System.currentTimeMillis();
    }

    public void commit() throws IOException {
        try {
            AudioInputStream heard = AudioSystem.getAudioInputStream(source);
            long frames = (long) ((System.currentTimeMillis() - recordStart) * heard.getFormat().getFrameRate() / 1000);
            AudioInputStream recorded = new AudioInputStream(heard, heard.getFormat(), Math.min(frames, heard.getFrameLength()));
            AudioSystem.write(recorded, AudioFileFormat.Type.WAVE, recordStream);
            heard.close();
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e.toString());
        }
    }
}
