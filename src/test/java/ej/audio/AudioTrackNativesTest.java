/*
 * Drives AudioTrackNatives as an application would. Each test opens a track with a NUL-terminated
 * encoding, sets the volume, writes all the data and closes the track, then reads back what was
 * played from target/audio-out.raw. It checks PCM passthrough, MP3 and Ogg Vorbis decoding, volume
 * scaling, flush waiting, and the error codes that open returns. PCM tones are generated in code;
 * compressed inputs come from test resources.
 */
package ej.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * Calls the natives as the simulator does, on the sound card stand-in, and reads what was played from
 * target/audio-out.raw.
 */
public class AudioTrackNativesTest {

	/**
	 * Format parameters for the 16-bit stereo 44100 Hz PCM that tone() makes; openRefuses shows
	 * that dropping the fifth value is refused with -2.
	 */
	private static final int[] PCM_44100_STEREO = { 44100, 2, 16, 0, 1 };
	private static final int BUFFER_SIZE = 16384;

	@Test
	public void playsPcmUnchanged() throws IOException {
		byte[] data = tone(0.25f);
		byte[] played = play("PCM", PCM_44100_STEREO, data, 1f);
		// Output begins with 4 zero bytes, one 16-bit stereo frame, before the data itself.
		assertArrayEquals(new byte[4], Arrays.copyOf(played, 4));
		assertArrayEquals(data, Arrays.copyOfRange(played, 4, played.length));
	}

	@Test
	public void playsMp3() throws IOException {
		short[] samples = samples(play("MP3", new int[0], resource("tone.mp3"), 1f));
		// The tone is on the left channel only
		assertEquals(1f, samples.length / 2 / 44100f, 0.1f);
		// Even indices are the left channel and odd indices the right.
		assertTrue(rms(samples, 0, 2) > 5000);
		assertTrue(rms(samples, 1, 2) < 100);
	}

	@Test
	public void playsOggVorbis() throws IOException {
		// Mono at 22050 Hz: its audio fits in one Ogg page
		short[] samples = samples(play("Ogg Vorbis", new int[0], resource("tone.ogg"), 1f));
		// Mono, so seconds are samples / 22050.
		assertEquals(1f, samples.length / 22050f, 0.1f);
		assertTrue(rms(samples, 0, 1) > 5000);
	}

	@Test
	public void setVolumeScalesSamples() throws IOException {
		byte[] data = tone(0.25f);
		short[] tone = samples(data);
		short[] half = samples(play("PCM", PCM_44100_STEREO, data, 0.5f));
		// The two extra samples are the 4 leading zero bytes.
		assertEquals(tone.length + 2, half.length);
		for (int i = 0; i < tone.length; i++) {
			// Volume 0.5 is expected to be -15 dB, a factor of about 0.178, so a sample of 10000
			// should play as about 1778, within ±2.
			assertEquals(tone[i] * Math.pow(10, -15 / 20.0), half[i + 2], 2);
		}
		short[] silent = samples(play("PCM", PCM_44100_STEREO, data, 0f));
		for (short sample : silent) {
			assertEquals(0, sample, 2);
		}
	}

	@Test
	public void waitForBufferFlushedWaitsForTheAudio() throws IOException {
		int track = open("PCM", PCM_44100_STEREO, BUFFER_SIZE);
		try {
			// Half a second of audio is queued, so a 1 ms wait returns false and a 2000 ms wait
			// returns true.
			write(track, tone(0.5f));
			assertFalse(AudioTrackNatives.waitForBufferFlushed(track, 1));
			assertTrue(AudioTrackNatives.waitForBufferFlushed(track, 2000));
		} finally {
			AudioTrackNatives.close(track);
		}
	}

	@Test
	public void closeGivesBackTrackAndHeap() throws IOException {
		// Each 65536-byte buffer fills the default audio heap, so the second open succeeds only if
		// close gave back both the track and the heap.
		AudioTrackNatives.close(open("PCM", PCM_44100_STEREO, 65536));
		AudioTrackNatives.close(open("PCM", PCM_44100_STEREO, 65536));
	}

	@Test
	public void openRefuses() throws IOException {
		int track = open("PCM", PCM_44100_STEREO, BUFFER_SIZE);
		try {
			// A second open while a track is open is refused with -1.
			assertOpenRefused(-1, "MP3", new int[0], BUFFER_SIZE);
		} finally {
			AudioTrackNatives.close(track);
		}
		assertOpenRefused(-2, "PCM", new int[] { 44100, 2, 16, 0 }, BUFFER_SIZE);
		assertOpenRefused(-2, "WAV", new int[0], BUFFER_SIZE);
		// 16386 is refused with -4, while 65540, above the default 65536-byte heap, gets -3.
		assertOpenRefused(-4, "MP3", new int[0], BUFFER_SIZE + 2);
		assertOpenRefused(-3, "MP3", new int[0], 65536 + 4);
	}

	private static void assertOpenRefused(int errorCode, String encoding, int[] formatParameters, int bufferSize) {
		try {
			// If open wrongly succeeds, the track is closed before failing so later tests can
			// still open one.
			AudioTrackNatives.close(open(encoding, formatParameters, bufferSize));
			fail("open accepted " + encoding);
		} catch (NativeIOException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	private static int open(String encoding, int[] formatParameters, int bufferSize) throws NativeIOException {
		return AudioTrackNatives.open((encoding + '\0').getBytes(StandardCharsets.UTF_8), formatParameters,
				bufferSize);
	}

	/**
	 * Repeats until all bytes are accepted, waiting up to 100 ms per call.
	 */
	private static void write(int track, byte[] data) {
		int written = 0;
		while (written < data.length) {
			written += AudioTrackNatives.writeBuffer(track, data, written, data.length - written, 100);
		}
	}

	/**
	 * Plays data as an application does, and returns what was played.
	 */
	private static byte[] play(String encoding, int[] formatParameters, byte[] data, float volume)
			throws IOException {
		int track = open(encoding, formatParameters, BUFFER_SIZE);
		try {
			AudioTrackNatives.setVolume(track, volume);
			write(track, data);
		} finally {
			AudioTrackNatives.close(track);
		}
		// The file is read only after close, so these tests rely on close having written all the
		// output.
		return Files.readAllBytes(Paths.get("target/audio-out.raw"));
	}

	/**
	 * Makes a 440 Hz tone, 16-bit little-endian stereo PCM at 44100 Hz.
	 */
	private static byte[] tone(float seconds) {
		// 0.25 s gives 11025 frames × 4 bytes = 44100 bytes.
		int frames = (int) (seconds * 44100);
		ByteBuffer buffer = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			// Amplitude 10000, with the same sample on both channels.
			short sample = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			buffer.putShort(sample).putShort(sample);
		}
		return buffer.array();
	}

	private static short[] samples(byte[] data) {
		// Reads little-endian 16-bit samples; an odd trailing byte is ignored.
		ShortBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] samples = new short[buffer.remaining()];
		buffer.get(samples);
		return samples;
	}

	private static double rms(short[] samples, int first, int step) {
		double sum = 0;
		for (int i = first; i < samples.length; i += step) {
			sum += samples[i] * samples[i];
		}
		// The divisor uses integer division: 10 samples with step 2 average over 5.
		return Math.sqrt(sum / (samples.length / step));
	}

	private static byte[] resource(String name) throws IOException {
		return Files.readAllBytes(Paths.get("src/test/resources/ej/audio", name));
	}
}
