/*
 * Decodes an MP3 stream into 16-bit signed little-endian PCM byte arrays using the JLayer decoder.
 * getOutputFormat must run before getNextFrame: it builds the Bitstream over a stream that fills
 * reads fully and reads the first frame header to learn the rate and channel count. Each
 * getNextFrame call then reads, decodes and converts one frame.
 */
package ej.audio.decoders;

import ej.audio.AudioDecoder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3AudioDecoder implements AudioDecoder {

	private final InputStream inputStream;
	private final Decoder decoder;
	private Bitstream bitstream;

	public Mp3AudioDecoder(InputStream inputStream) {
		this.inputStream = inputStream;
		this.decoder = new Decoder();
	}

	@Override
	public AudioFormat getOutputFormat() {
		this.bitstream = new Bitstream(wrapInputStream(this.inputStream));
		final Header header;
		try {
			header = this.bitstream.readFrame();
		} catch (BitstreamException e) {
			return null;
		}
		// No frame in the stream
		if (header == null) {
			return null;
		}

		int sampleRate = header.frequency();
		// Only single-channel mode gives mono; every other mode is reported as two channels.
		int numChannels = (header.mode() == Header.SINGLE_CHANNEL) ? 1 : 2;

		return new AudioFormat(sampleRate, 16, numChannels, true, false);
	}

	@Override
	public byte[] getNextFrame() {
		final Bitstream bitstream = this.bitstream;

		// Read frame header
		final Header header;
		try {
			header = bitstream.readFrame();
		} catch (BitstreamException e) {
			// Null means end of stream or a read or decode failure; the writer loop in
			// AudioTrackNatives stops on null.
			return null;
		}
		// No more frame
		if (header == null) {
			return null;
		}

		// Decode frame
		final SampleBuffer sampleBuffer;
		try {
			sampleBuffer = (SampleBuffer) this.decoder.decodeFrame(header, bitstream);
		} catch (DecoderException e) {
			return null;
		}

		int shortLength = sampleBuffer.getBufferLength();
		short shortBuffer[] = sampleBuffer.getBuffer();
		// Two bytes per 16-bit sample, so 1152 samples become 2304 bytes.
		int byteLength = shortLength * 2;
		byte[] byteBuffer = new byte[byteLength];

		// Convert samples to little-endian bytes
		for (int i = 0; i < shortLength; i++) {
			short sample = shortBuffer[i];
			// Low byte first: sample 0x1234 gives bytes 0x34 then 0x12, matching the little-endian
			// format declared in getOutputFormat.
			byteBuffer[i * 2] = (byte) sample;
			byteBuffer[i * 2 + 1] = (byte) (sample >> 8);
		}

		// Close frame
		bitstream.closeFrame();

		return byteBuffer;
	}

	/**
	 * Wraps the stream so that reads block until the requested length is read or
	 * the end of the stream is reached.
	 */
	private static InputStream wrapInputStream(InputStream inputStream) {
		return new FilterInputStream(inputStream) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int totalBytes = 0;
				// The source may return fewer bytes than asked, so keep reading until len bytes
				// arrive or it ends, returning -1 only if nothing was read.
				while (totalBytes < len) {
					int readBytes = super.read(b, off + totalBytes, len - totalBytes);
					if (readBytes == -1) {
						return (totalBytes == 0) ? -1 : totalBytes;
					}
					totalBytes += readBytes;
				}
				return totalBytes;
			}
		};
	}
}
