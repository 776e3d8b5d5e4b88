package ej.audio;

import java.io.IOException;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Gives the audio lines of the PC.
 */
public class AudioLines {

	private AudioLines() {
	}

	/**
	 * Gets the default output line, not opened yet.
	 *
	 * @return the output line
	 * @throws IOException
	 *                     if no output line is available
	 */
	public static SourceDataLine getSourceLine() throws IOException {
		try {
			return (SourceDataLine) AudioSystem.getLine(new Line.Info(SourceDataLine.class));
		} catch (LineUnavailableException | IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
