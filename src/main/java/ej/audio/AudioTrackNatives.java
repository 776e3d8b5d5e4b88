package ej.audio;

import com.is2t.hil.HIL;

import ej.audio.decoders.Mp3AudioDecoder;
import ej.audio.decoders.OggVorbisAudioDecoder;
import ej.audio.decoders.PcmAudioDecoder;
import ej.audio.util.Pipe;
import ej.sni.NativeIOException;
import ej.sni.NativeResource;
import ej.sni.SNI;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Natives linked to the audio classes.
 */
public class AudioTrackNatives {

	private static final int PIPE_SIZE = 1024;
	private static final int MAX_FRAME_SIZE = 4;

	private static class AudioTrack {
		private final int resourceId;
		private final int bufferSize;
		private final SourceDataLine line;
		private final Pipe pipe;
		private volatile float volume = 1f;
		private Thread writerThread;

		private AudioTrack(int resourceId, int bufferSize, SourceDataLine line, Pipe pipe) {
			this.resourceId = resourceId;
			this.bufferSize = bufferSize;
			this.line = line;
			this.pipe = pipe;
		}
	}

	private static final Map<Integer, AudioTrack> TRACKS = new HashMap<>();
	private static int nextTrackHandle;

	private AudioTrackNatives() {
	}

	/**
	 * Opens a track. <br>
	 * Should be call when Audio Track is created. <br>
	 * The entries must be refreshed between the content and the memory to be sent
	 * to the virtual device.
	 *
	 * @param encoding
	 *                         array containing the string of the encoding.
	 * @param formatParameters
	 *                         array containing the parameters format.
	 * @param bufferSize
	 *                         the buffer size, in bytes
	 * @return a handle used to represent the audio track
	 * @throws NativeIOException
	 *                           in case a track is already open, the number of
	 *                           parameters does not match the encoding, the
	 *                           encoding or the buffer size is not supported, no
	 *                           audio output device is available or the audio
	 *                           heap is full
	 */
	public static int open(byte[] encoding, int[] formatParameters, int bufferSize) throws NativeIOException {
		// Refresh encoding and formatParameters
		HIL.getInstance().refreshContent(encoding);
		HIL.getInstance().refreshContent(formatParameters);

		// Check if exist another open track
		if (!TRACKS.isEmpty()) {
			throw new NativeIOException(-1, "A track is already open");
		}

		// Create pipe
		Pipe pipe = new Pipe(PIPE_SIZE);

		// Create decoder
		String encodingString = SNI.toJavaString(encoding);
		final AudioDecoder decoder = createDecoder(pipe.asInputStream(), encodingString, formatParameters);

		// Detect invalid
		if ((bufferSize % MAX_FRAME_SIZE) != 0) {
			throw new NativeIOException(-4, "Buffer size not supported (not a multiple of 4)");
		}

		// Allocate line
		final SourceDataLine line;
		try {
			line = AudioLines.getSourceLine();
		} catch (IOException e) {
			throw new NativeIOException(-1, "Invalid audio output device " + e.getMessage());
		}
		// close hands the same bufferSize back through AudioHeap.onFree.
		if (!AudioHeap.checkAllocate(bufferSize)) {
			throw new NativeIOException(-3, "Not enough memory in audio heap");
		}

		// Register native resource and create handle
		final int trackHandle = nextTrackHandle++;
		// Releasing this resource runs the same teardown as an explicit close.
		final NativeResource resource = HIL.getInstance().registerNativeResource(new Closeable() {

			@Override
			public void close() throws IOException {
				AudioTrackNatives.close(trackHandle);
			}
		});

		final AudioTrack audioTrack = new AudioTrack(resource.getResourceId(), bufferSize, line, pipe);

		// Must be registered before the writer thread starts and before the handle is returned,
		// since every other entry point looks the track up by handle.
		TRACKS.put(trackHandle, audioTrack);

		// Start write task
		Thread writerThread = new Thread("AudioTrackWriter") {

			@Override
			public void run() {
				runWriteTask(decoder, audioTrack);
			}
		};
		audioTrack.writerThread = writerThread;
		writerThread.start();

		return trackHandle;

	}

	private static void runWriteTask(AudioDecoder decoder, AudioTrack audioTrack) {
		int bufferSize = audioTrack.bufferSize;
		SourceDataLine line = audioTrack.line;
		// Get format
		AudioFormat format = decoder.getOutputFormat();

		// check of format
		if (format == null) {
			// The decoder pulls its header from the pipe fed by writeBuffer. If no format is
			// found, the line is never opened.
			return;
		}

		// Check buffer size
		int minBufferSize = (((int) format.getSampleRate() / 1000) * format.getFrameSize() * 25);
		if (bufferSize < minBufferSize) {
			System.out.println("WARNING: Audio track buffer size may be too low for continuous playback."
					+ " Recommended minimum size: " + minBufferSize + ".");
		}

		// Open line
		try {
			line.open(format, bufferSize);
		} catch (LineUnavailableException | IllegalArgumentException | IllegalStateException e) {
			return;
		}
		applyVolume(audioTrack);
		line.start();
		// Writes MAX_FRAME_SIZE bytes of silence before the first decoded frame. Any count written
		// to the line must be a whole number of frames of the opened format.
		line.write(new byte[MAX_FRAME_SIZE], 0, MAX_FRAME_SIZE);

		// Write data
		while (true) {
			byte[] frame = decoder.getNextFrame();
			if (frame == null) {
				break;
			}
			line.write(frame, 0, frame.length);
		}
		line.drain();
	}

	/**
	 * Closes a track. <br>
	 * Should be call when Audio Track is closed.
	 *
	 * @param trackHandle
	 *                    the Audio Track handle to close
	 */
	public static void close(final int trackHandle) {

		AudioTrack audioTrack = getAudioTrack(trackHandle);
		// Unregister resource
		HIL.getInstance().unregisterNativeResource(audioTrack.resourceId);

		// Close all and remove it from TRACKS
		audioTrack.pipe.close();
		try {
			audioTrack.writerThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; teardown continues even if the writer thread has not
			// finished.
			Thread.currentThread().interrupt();
		}
		audioTrack.line.close();
		TRACKS.remove(trackHandle);
		AudioHeap.onFree(audioTrack.bufferSize);
	}

	/**
	 * Should be call when either the Audio Track or the system modifies the volume.
	 * <br>
	 * The range of values is [0, 1].
	 *
	 * @param trackHandle
	 *                          the Audio Track handle.
	 * @param volume
	 *                          the new value for the volume.
	 */
	public static void setVolume(final int trackHandle, float volume) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);
		// The value is always stored. If the line is not open yet, runWriteTask applies it right
		// after opening.
		audioTrack.volume = volume;
		if (audioTrack.line.isOpen()) {
			applyVolume(audioTrack);
		}
	}

	private static void applyVolume(AudioTrack audioTrack) {
		float volume = audioTrack.volume;
		FloatControl volumeCtrl = (FloatControl) audioTrack.line.getControl(FloatControl.Type.MASTER_GAIN);
		float db;

		// Zero mutes at the control's minimum. Otherwise gain is linear in dB from about -30 dB up
		// to 0 dB at volume 1, so 0.5 gives -15 dB.
		if (volume == 0f) {
			db = volumeCtrl.getMinimum();
		} else {
			db = -30f * (1.0f - volume);
		}

		volumeCtrl.setValue(db);
	}

	/**
	 * Writes the given buffer to the audio output.
	 * <p>
	 * The write operation will occur as soon as possible and should never block.
	 * The only cases where the write operation blocks is when the audio output can
	 * not play the buffer yet and its internal buffer is full.
	 * </p>
	 * <p>
	 * The audio output is not necessarily accessible and this method may return
	 * immediately with 0 as a returned value.
	 * </p>
	 * <p>
	 * If the given buffer length is 0, then 0 is returned.
	 * </p>
	 * <p>
	 * The entries must be refreshed between the content and the memory to be sent
	 * to the virtual device.
	 * </p>
	 *
	 * @param trackHandle
	 *                         the Audio Track handle.
	 * @param buffer
	 *                         the buffer.
	 * @param offset
	 *                         the offset in the buffer.
	 * @param length
	 *                         the number of bytes to write in the buffer.
	 * @param timeout
	 *                         the timeout in milliseconds to block until enough
	 *                         data can be written to the buffer.
	 * @return the number of bytes that were written in the buffer.
	 */
	public static int writeBuffer(int trackHandle, byte[] buffer, int offset, int length, int timeout) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);

		// Refresh buffers
		HIL.getInstance().refreshContent(buffer, offset, length);

		// Write buffer
		Pipe pipe = audioTrack.pipe;
		try {
			// Waits up to timeout for at least one free byte. If interrupted, it still returns
			// whatever fits now, possibly 0.
			pipe.waitFreeSpace(1, timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int writeSize = 0;
		int freeSize = pipe.getFreeSize();
		if (freeSize > 0) {
			// Partial writes are expected: at most the free pipe space is taken, so length 1500
			// with 1024 free returns 1024 and the caller must resend the rest.
			writeSize = Math.min(length, freeSize);
			try {
				pipe.write(buffer, offset, writeSize);
			} catch (IOException e) {
				// A failing pipe write reports that nothing was written.
				writeSize = 0;
			}
		}
		return writeSize;

	}

	/**
	 * Wait until audio buffer is flushed. <br>
	 * Should be call when Audio Track is closed.
	 *
	 * @param trackHandle
	 *                    the handle of the Audio Track.
	 * @param timeout
	 *                    the timeout in milliseconds.
	 * @return true if flush is done or the line is not running, else false if time
	 *         out occurred.
	 *
	 */
	public static boolean waitForBufferFlushed(int trackHandle, int timeout) {
		AudioTrack audioTrack = getAudioTrack(trackHandle);
		SourceDataLine sourceDataLine = audioTrack.line;
		int bufferSize = sourceDataLine.getBufferSize();
		boolean success = false;

		// The timeout is converted to a long before scaling, so 3000 ms becomes 3e9 ns without int
		// overflow.
		long endTime = System.nanoTime() + (timeout * 1000000L);
		while (true) {
			// Flushed means the line has stopped, or its whole buffer is free and the pipe holds
			// no undecoded bytes.
			if (!sourceDataLine.isRunning()
					|| (sourceDataLine.available() >= bufferSize && audioTrack.pipe.getUsedSize() == 0)) {
				// Buffer flushed
				success = true;
				break;
			}

			long remainingTime = (endTime - System.nanoTime());
			if (remainingTime <= 0) {
				// Time out !
				break;
			}

			try {
				// Polls at least every 5 ms. The +1 avoids a zero sleep when under 1 ms remains.
				Thread.sleep(Math.min(5, (remainingTime / 1000000) + 1));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return success;
	}

	private static AudioTrack getAudioTrack(int trackHandle) {
		// Yields null for a handle that was never opened or is already closed.
		return TRACKS.get(trackHandle);
	}

	private static AudioDecoder createDecoder(InputStream inputStream, String encoding, int[] formatParameters)
			throws NativeIOException {
		switch (encoding) {
		case "MP3":
			if (formatParameters.length != 0) {
				throw new NativeIOException(-2, "Number of parameters invalid");
			}
			return new Mp3AudioDecoder(inputStream);
		case "Ogg Vorbis":
			if (formatParameters.length != 0) {
				throw new NativeIOException(-2, "Number of parameters invalid");
			}
			return new OggVorbisAudioDecoder(inputStream);
		case "PCM":
			if (formatParameters.length != 5) {
				throw new NativeIOException(-2, "Number of parameters invalid");
			}

			// Get parameters
			AudioFormat format = new AudioFormat(
					/* sampleRate */ formatParameters[0], /* sampleSizeInBits */ formatParameters[2],
					/* channels */ formatParameters[1], /* signed */ formatParameters[4] == 1,
					/* bigEndian */ formatParameters[3] == 1);

			return new PcmAudioDecoder(inputStream, format);
		default:
			throw new NativeIOException(-2, "Encoding not supported");
		}
	}
}
