/*
 * Records microphone audio into an in-memory byte buffer and plays it back as WAV. startRecording
 * opens a capture player and points its RecordControl at a new buffer; stopRecording commits and
 * closes that player; play builds a fresh player from the buffered bytes. Calls must follow that
 * order, since only startRecording creates the buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder {
    private ByteArrayOutputStream buffer = null;
    Player player = null;
    private RecordControl recordControl = null;

    public final void play() {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(buffer.toByteArray()), "audio/x-wav");
            // Playback events go to the canvas listener.
            player.addPlayerListener(CatCanvas.instance);
            player.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void stopRecording() {
        if (recordControl != null) {
            try {
                recordControl.commit();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Runs even when commit fails, so the capture player is still released.
                player.close();
            }
        }
    }
    public final void startRecording() {
        try {
            player = Manager.createPlayer("capture://audio");
            // Realizing first lets getControl find the RecordControl.
            player.realize();
            player.setLoopCount(1);
            recordControl = (RecordControl) player.getControl("RecordControl");
            buffer = new ByteArrayOutputStream();
            recordControl.setRecordStream(buffer);
            recordControl.startRecord();
            player.start();
            // Resets the canvas frame counter as recording begins.
            CatCanvas.frameCount = 0;
        }
        catch (Exception e) {
            // recording is unavailable: release the microphone and reset the canvas state
            if (player != null) player.close();
            CatCanvas.recordState = -1;
            CatCanvas.recordMode = 0;
            CatCanvas.instance.changeAction(0);
        }
    }
}
