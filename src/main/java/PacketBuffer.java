/**
 * Appends bytes at writePos, growing the array as needed, and reads them back from readPos; the
 * two positions move independently. writeCompact stores a flagged head byte and optionally a
 * big-endian 16-bit short, and readCompact places the head's 7 bits above that short.
 */
public final class PacketBuffer {
    public int writePos = 0;
    private byte[] data;
    public int readPos = 0;

    public PacketBuffer() {
        this.data = new byte[8640];
    }

    // Writes the low 7 bits of value; a non-zero lowBits is appended as a short and flagged by the top bit.
    public final void writeCompact(long value, int lowBits) {
        byte head = (byte) value;
        if (lowBits != 0) {
            this.writeByte((byte) (head | -128));
            this.writeShort(lowBits);
        } else {
            this.writeByte((byte) (head & 127));
        }

    }

    /**
     * Value 5 with lowBits 0x1234 is written as 0x85 0x12 0x34 and read back as (5 << 16) |
     * 0x1234.
     */
    public final int readCompact() {
        int head = this.readByte() & 255;
        int low = 0;
        if ((head & ~127) != 0) {
            low = this.readShort() & '\uffff';
        }

        return (head & 127) << 16 | low;
    }

    private void writeByte(byte value) {
        if (this.writePos >= this.data.length - 1) {
            byte[] grown = new byte[this.data.length + 4320];
            System.arraycopy(this.data, 0, grown, 0, this.data.length);
            this.data = grown;
        }

        this.data[this.writePos++] = value;
    }

    private void writeShort(int value) {
        this.writeByte((byte) (value >> 8 & 255));
        this.writeByte((byte) (value & 255));
    }

    private byte readByte() {
        return this.data[this.readPos++];
    }

    private int readShort() {
        // Java evaluates left to right, so the first byte read is the high one; it is
        // sign-extended, which is why readCompact masks the result.
        return this.data[this.readPos++] << 8 | this.data[this.readPos++] & 255;
    }
}
