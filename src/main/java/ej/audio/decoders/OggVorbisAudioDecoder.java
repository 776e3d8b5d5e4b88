/*
 * Decodes an Ogg Vorbis stream into 16-bit signed little-endian PCM byte arrays with JOgg and
 * JOrbis. The constructor readies the sync buffer; getOutputFormat must run first, parsing the
 * three Vorbis header packets and starting synthesis. Each getNextFrame call then runs decodeData,
 * which takes at most one page from the sync state, decodes its packets, and feeds one more chunk
 * of input into the sync buffer. All steps share the page, packet and decoder state held in the
 * fields.
 */
package ej.audio.decoders;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import ej.audio.AudioDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

@SuppressWarnings("nls")
public class OggVorbisAudioDecoder implements AudioDecoder {

	/**
	 * Bytes requested from the input per read and reserved in the sync buffer before each read.
	 */
	private static final int BUFFER_SIZE = 2048;

	private final InputStream inputStream;

	private final StreamState joggStreamState;
	private final SyncState joggSyncState;
	private final Page joggPage;
	private final Packet joggPacket;

	private final Block jorbisBlock;
	private final Comment jorbisComment;
	private final DspState jorbisDspState;
	private final Info jorbisInfo;

	public OggVorbisAudioDecoder(InputStream inputStream) {
		this.inputStream = inputStream;

		this.joggSyncState = new SyncState();
		this.joggStreamState = new StreamState();
		this.joggPage = new Page();
		this.joggPacket = new Packet();

		this.jorbisDspState = new DspState();
		this.jorbisBlock = new Block(this.jorbisDspState);
		this.jorbisComment = new Comment();
		this.jorbisInfo = new Info();

		this.joggSyncState.init();
		// Reserves room so the first header read can write at index 0.
		this.joggSyncState.buffer(BUFFER_SIZE);
	}

	@Override
	public AudioFormat getOutputFormat() {
		try {
			decodeHeader();
		} catch (IOException e) {
			return null;
		}
		this.jorbisDspState.synthesis_init(this.jorbisInfo);
		this.jorbisBlock.init(this.jorbisDspState);

		return new AudioFormat(this.jorbisInfo.rate, 16, this.jorbisInfo.channels, true, false);
	}

	@Override
	public byte[] getNextFrame() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		final int totalSize;
		try {
			totalSize = decodeData(outputStream);
		} catch (IOException e) {
			return null;
		}

		// Bytes decoded from a final page are still returned; null only when the end is reached
		// with nothing decoded.
		if (totalSize == -1 && outputStream.size() == 0) {
			return null;
		}

		return outputStream.toByteArray();
	}

	private void decodeHeader() throws IOException {
		boolean done = false;
		// Counts header packets from 1; Vorbis needs identification, comment and setup headers
		// before audio.
		int readPackets = 1;
		int index = 0;

		while (!done) {
			final int bytes = this.inputStream.read(this.joggSyncState.data, index, BUFFER_SIZE);

			if (bytes < 0) {
				throw new IOException("Input stream EOF");
			}
			this.joggSyncState.wrote(bytes);

			switch (this.joggSyncState.pageout(this.joggPage)) {
			case -1: // Error
				// A sync error before the third header is fatal; once two headers are read it is
				// skipped.
				if (readPackets < 3) {
					throw new IOException("Hole in vorbis data");
				}
				break;
			case 0: // Need more data
				break;
			case 1: // data
				// The first page sets the stream serial number and clears the info and comment
				// state.
				if (readPackets == 1) {
					this.joggStreamState.init(this.joggPage.serialno());
					this.joggStreamState.reset();
					this.jorbisInfo.init();
					this.jorbisComment.init();
				}

				// Read page
				if (this.joggStreamState.pagein(this.joggPage) == -1) {
					throw new IOException("Failed reading page");
				}

				// Read packet
				if (this.joggStreamState.packetout(this.joggPacket) == -1) {
					throw new IOException("Hole in vorbis data");
				}

				if (this.jorbisInfo.synthesis_headerin(this.jorbisComment, this.joggPacket) < 0) {
					// Error case; not a vorbis header
					throw new IOException("Data read is not vorbis data");
				}

				// After the third header the loop ends without counting further.
				if (readPackets == 3) {
					done = true;
					break;
				}
				readPackets++;

				break;
			default:
				break;
			}
			index = this.joggSyncState.buffer(BUFFER_SIZE);
			// A zero-byte read before all headers arrive fails instead of looping forever.
			if (bytes == 0 && !done) {
				throw new IOException("Buffer under-run");
			}
		}
	}

	private int decodeData(OutputStream outputStream) throws IOException {
		int totalSize = 0;

		switch (this.joggSyncState.pageout(this.joggPage)) {
		// On a sync error nothing is decoded, but more input is still read below.
		case -1: // Error data
			break;
		// No complete page yet, though packets already queued in the stream state can still be
		// decoded.
		case 0: // Need more data
			totalSize = decodePackets(outputStream);
			break;
		case 1: // Packet
			if (this.joggStreamState.pagein(this.joggPage) == -1) {
				throw new IOException("Failed reading page");
			}
			// A page with granule position zero is reported as the end without decoding it.
			if (this.joggPage.granulepos() == 0) {
				return -1;
			}

			totalSize = decodePackets(outputStream);
			// On the last page its packets are decoded first, so getNextFrame can still return
			// them.
			if (this.joggPage.eos() != 0) {
				return -1;
			}
			break;
		default:
			break;
		}

		int index = this.joggSyncState.buffer(BUFFER_SIZE);
		if (index == -1) {
			return -1;
		}
		int bytes = this.inputStream.read(this.joggSyncState.data, index, BUFFER_SIZE);
		if (bytes < 0) {
			return -1;
		}
		this.joggSyncState.wrote(bytes);

		// A zero-byte read is treated as the end of the stream.
		if (bytes == 0) {
			return -1;
		}

		// Return the number of bytes decoded
		return totalSize;
	}

	private int decodePackets(OutputStream outputStream) throws IOException {
		int totalSize = 0;
		// Drains every packet queued; both a gap (-1) and no data (0) stop the loop.
		out: for (;;) {
			int result = this.joggStreamState.packetout(this.joggPacket);
			switch (result) {
			case -1: // missing
			case 0: // not enough data
				break out;
			case 1: // packet is read
				totalSize += decodePacket(outputStream);
				break;
			default:
				break;
			}

		}
		return totalSize;
	}

	private int decodePacket(OutputStream outputStream) throws IOException {

		// write pcm data
		if (this.jorbisBlock.synthesis(this.joggPacket) == 0) {
			this.jorbisDspState.synthesis_blockin(this.jorbisBlock);
		}

		// *pcm is an array of floating point raw PCM data
		// *[channel][sample] ordered
		float[][][] pcmInfo = new float[1][][];
		// Start index of the samples of each channel
		int[] audioIndex = new int[this.jorbisInfo.channels];

		int result;
		int offset = 0;
		// Returns how many samples per channel are ready, filling pcmInfo[0] with per-channel
		// arrays and audioIndex with each channel's start.
		while ((result = this.jorbisDspState.synthesis_pcmout(pcmInfo, audioIndex)) > 0) {
			float[][] pcm = pcmInfo[0];
			// For example 100 samples on 2 channels give 400 bytes.
			int size = result * this.jorbisInfo.channels * 2;
			byte[] buffer = new byte[size];
			int index = 0;

			for (int i = 0; i < result; i++) {
				for (int j = 0; j < this.jorbisInfo.channels; j++) {
					// Scales a float near [-1, 1] to 16 bits; 1.2 gives 39320, clamped to 32767.
					int value = (int) (pcm[j][audioIndex[j] + i] * Short.MAX_VALUE);
					// Ensure value does not exceed short limitations
					value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));

					buffer[index++] = (byte) (value);
					buffer[index++] = (byte) (value >> 8);
				}
			}

			outputStream.write(buffer);
			outputStream.flush();

			offset += size;

			// tell libvorbis how many samples we actually consumed
			this.jorbisDspState.synthesis_read(result);
		}

		return offset;
	}

}
