/**
 * Static initializer lists MPEG, MIDI and WAV audio MIME types.
 */
public final class SupportedFormats {
    static {
        String[] formats = {"audio/mpeg", "audio/midi", "audio/x-wav"};
    }
}
