/*
 * Stand-in for JSR-135's RecordControl, which MicroEmulator 2.0.4 lacks: only the members that
 * AudioRecorder calls. The stand-in microphone (javax.microedition.media.Microphone) implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * No stopRecord, reset or setRecordLocation here, unlike JSR-135.
 */
public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
