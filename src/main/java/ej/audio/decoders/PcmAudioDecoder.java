/*
 * Passes PCM bytes through unchanged, but only in whole frames of the given format. Reads fill a
 * 1024-byte buffer, and size counts the bytes buffered there. Bytes of an incomplete frame stay at
 * the front of the buffer for the next call. At end of stream or on an IOException it returns
 * null.
 */
package ej.audio.decoders;

import ej.audio.AudioDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Reads PCM data, which needs no decoding, in whole frames.
 */
public class PcmAudioDecoder implements AudioDecoder {

	private static final int BUFFER_SIZE = 1024;

	private final InputStream inputStream;
	private final AudioFormat format;
	private final byte[] buffer;
	private int size;

	public PcmAudioDecoder(InputStream inputStream, AudioFormat format) {
		this.inputStream = inputStream;
		this.format = format;
		this.buffer = new byte[BUFFER_SIZE];
	}

	@Override
	public AudioFormat getOutputFormat() {
		return this.format;
	}

	@Override
	public byte[] getNextFrame() {
		int frameSize = this.format.getFrameSize();

		// Read at least one whole frame
		try {
			// With a frame size of 4 and a read of 10 bytes, this returns 8 bytes and keeps 2.
			while (this.size < frameSize) {
				int readBytes = this.inputStream.read(this.buffer, this.size, BUFFER_SIZE - this.size);
				if (readBytes == -1) {
					// A partial frame left at end of stream is dropped.
					return null;
				}
				this.size += readBytes;
			}
		} catch (IOException e) {
			return null;
		}

		// Keep the partial frame for the next read
		int length = this.size - (this.size % frameSize);
		byte[] frames = Arrays.copyOf(this.buffer, length);
		this.size -= length;
		// Moves the leftover bytes to the front, where the next read appends after them.
		System.arraycopy(this.buffer, length, this.buffer, 0, this.size);
		return frames;
	}
}
