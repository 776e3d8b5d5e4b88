package ej.audio;

/**
 * The audio heap, where the buffers of the audio tracks are allocated. Its size is the application option
 * <code>audio.heap.size</code>.
 */
public class AudioHeap {

	/**
	 * Read once, when the class loads. Without the option the heap holds 65536 bytes.
	 */
	private static final int SIZE = Integer.getInteger("audio.heap.size", 65536).intValue();

	private static int usedSize;

	private AudioHeap() {
	}

	/**
	 * Allocates a block in the heap if it fits.
	 *
	 * @param size
	 *             the size of the block, in bytes
	 * @return true if the block is allocated, false if the heap has not enough free memory
	 */
	public static synchronized boolean checkAllocate(int size) {
		// A refused block leaves usedSize unchanged.
		if (usedSize + size > SIZE) {
			return false;
		}
		usedSize += size;
		return true;
	}

	/**
	 * Frees a block of the heap.
	 *
	 * @param size
	 *             the size of the block, in bytes
	 */
	public static synchronized void onFree(int size) {
		// Pass the size that was allocated, or usedSize drifts.
		usedSize -= size;
	}
}
