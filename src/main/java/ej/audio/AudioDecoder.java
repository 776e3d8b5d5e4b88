package ej.audio;

import javax.sound.sampled.AudioFormat;

/**
 * Decodes an audio stream to PCM data.
 */
public interface AudioDecoder {

	/**
	 * Gets the format of the decoded data.
	 *
	 * @return the PCM format of the decoded data, or null if the stream can not be decoded
	 */
	AudioFormat getOutputFormat();

	/**
	 * Gets the next decoded data.
	 *
	 * @return the next decoded PCM bytes, or null at the end of the stream
	 */
	byte[] getNextFrame();
}
