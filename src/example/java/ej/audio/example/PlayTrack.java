/*
 * Plays an encoded audio file from the command line through the audio track natives, with
 * arguments ENCODING FILE VOLUME and then integer format parameters. It opens a track, sets its
 * volume, writes the whole file in chunks, waits for playback to drain and closes the track. If
 * open fails, it prints the error code and message and stops; otherwise the finally block closes
 * the track even if writing throws.
 */
package ej.audio.example;

import ej.audio.AudioTrackNatives;
import ej.sni.NativeIOException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays a file through the natives, as the simulator does for an application.
 * <p>
 * Usage: <code>PlayTrack ENCODING FILE VOLUME [FORMAT_PARAMETERS...]</code>
 */
public class PlayTrack {

	private static final int BUFFER_SIZE = 16384;

	private PlayTrack() {
	}

	public static void main(String[] args) throws IOException {
		// The encoding goes to the natives as NUL-terminated UTF-8 bytes.
		byte[] encoding = (args[0] + '\0').getBytes(StandardCharsets.UTF_8);
		byte[] data = Files.readAllBytes(Paths.get(args[1]));
		// Only arguments after the third are format parameters; "MP3 tone.mp3 1" gives an empty
		// array.
		int[] formatParameters = new int[args.length - 3];
		for (int i = 0; i < formatParameters.length; i++) {
			formatParameters[i] = Integer.parseInt(args[i + 3]);
		}

		final int track;
		try {
			track = AudioTrackNatives.open(encoding, formatParameters, BUFFER_SIZE);
		} catch (NativeIOException e) {
			System.out.println("Error " + e.getErrorCode() + ": " + e.getMessage());
			return;
		}
		try {
			AudioTrackNatives.setVolume(track, Float.parseFloat(args[2]));
			int written = 0;
			while (written < data.length) {
				// Each call returns how many bytes it accepted within 100 ms, and the next call
				// resumes at that offset.
				written += AudioTrackNatives.writeBuffer(track, data, written, data.length - written, 100);
			}
			boolean flushed = AudioTrackNatives.waitForBufferFlushed(track, 10000);
			System.out.println(written + " bytes written, buffer flushed: " + flushed);
		} finally {
			AudioTrackNatives.close(track);
		}
	}
}
