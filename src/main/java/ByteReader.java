/**
 * Reads integers in sequence from a byte array, moving one shared position forward. Multi-byte
 * reads put the first byte in the most significant place when big-endian, which is the default
 * from the one-argument constructor, and in the least significant place otherwise.
 */
public class ByteReader {
	byte[] data;

	int position;

	boolean bigEndian;

	public ByteReader() {
	}

	public ByteReader(byte[] data) {
		this(data, true);
	}

	public ByteReader(byte[] data, boolean useBigEndian) {
		this.data = data;
		this.position = 0;
		bigEndian = useBigEndian;
	}

	public int readUnsignedByte() {
		return (0xFF & this.data[(this.position++)]);
	}

	public int readInt() {
		return readBytesAsInt(4);
	}

	public short readShort() {
		return (short) readBytesAsInt(2);
	}

	public int readBytesAsInt(int count) {
		int i = count;
		int result = 0;
		while (i > 0) {
			i--;
			result |= (readUnsignedByte() << (((this.bigEndian) ? i : count
					- 1 - i) << 3));
		}
		return result;
	}

	public void release() {
		this.data = null;
	}
}
