/*
 * Keeps 256 one-bit flags in a 32-byte array, and evaluates or updates them from tables in a byte
 * array that the caller supplies. Flag n lives in byte n/8, bit n%8, and testBit and setBit ignore
 * numbers outside 0–255. Subclasses set baseOffset, blockIndex and tableOffset before calling
 * readRange or readFlags. Those methods read little-endian offsets at those positions and walk the
 * records they point to. getHashHex renders the whole set as a 64-digit hex number, which
 * replaceFlag splices into a string.
 */
package jp.co.telteno.android.bsreader.flag;

import java.math.BigInteger;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;

public abstract class BitHashState implements HeaderTables {
    /**
     * Start of the table that readRange reads; the 4-byte entries after its first byte hold
     * offsets relative to this value.
     */
    protected int baseOffset;
    protected int blockCount;
    /**
     * Chooses which 4-byte entry readRange follows: entry k is read at baseOffset + 1 + 4k.
     */
    protected int blockIndex;
    /**
     * The constructor allocates this as 32 zero bytes; setHash copies into this array instead of
     * replacing it.
     */
    protected byte[] hashBits = null;
    /**
     * Start of the table that readFlags reads, laid out like baseOffset's table: one byte, then
     * 4-byte offsets relative to this value.
     */
    protected int tableOffset;

    public BitHashState() {
        resetHash();
    }

    /**
     * Builds a binary string from byte 31 bit 7 down to byte 0 bit 0, so flag n becomes bit n of
     * the result; with only flags 0 and 8 set, the value is 0x101. Null or empty input gives zero.
     */
    private BigInteger bitsToInt(final byte[] array) {
        int bit = 0;
        if (array == null) {
            return BigInteger.ZERO;
        }
        if (array.length == 0) {
            return BigInteger.ZERO;
        }
        final StringBuilder sb = new StringBuilder(64);
        for (int i = 32; i > 0; --i) {
            for (int j = 8; j > 0; --j) {
                bit = (ByteReader.testBit(array, i - 1, j - 1) ? 1 : 0);
                sb.append(bit);
            }
        }
        return new BigInteger(sb.toString(), 2);
    }

    private void resetHash() {
        this.hashBits = new byte[32];
        ByteReader.fillBytes(this.hashBits, (byte)0, 32);
    }

    /**
     * Left-pads with '0' up to width and returns longer strings unchanged; 255 in radix 16 at
     * width 4 gives "ff", then "00ff".
     */
    private String toPaddedString(final BigInteger value, final int radix, final int width) {
        final String string = value.toString(radix);
        if (width <= string.length()) {
            return string;
        }
        final char[] chars = new char[width];
        for (int i = width; i > 0; --i) {
            chars[i - 1] = '0';
        }
        System.arraycopy(string.toCharArray(), 0, chars, width - string.length(), string.length());
        return new String(chars);
    }

    // Each group lists flag/expected-value pairs; the trailing value pair is applied
    // only when groups exist and none of them matches the current flags.
    public void readRange(final IntHolder first, final IntHolder second, final byte[] array) {
        // The entry at blockIndex holds an offset relative to baseOffset, and the record there
        // begins with its group-count byte.
        final int start = ByteReader.readIntLE(array, this.baseOffset + 1 + (this.blockIndex << 2)) + this.baseOffset;
        int pos = start + 1;
        final int groupCount = ByteReader.readUnsignedByte(array, start);
        boolean matched = true;
        for (int i = 0; i < groupCount; ++i) {
            final int conditionCount = ByteReader.readUnsignedByte(array, pos++);
            // Each group starts as a match and stops being one at its first failing condition, so
            // a group with no conditions matches.
            matched = true;
            for (int j = 0; j < conditionCount; ++j) {
                final int flag = ByteReader.readUnsignedByte(array, pos++);
                final boolean expected = ByteReader.readBoolean(array, pos++);
                if (matched && testBit(flag) != expected) {
                    matched = false;
                }
            }
            if (matched) {
                break;
            }
        }
        // Leaving the loop without a match puts pos just past the last group, which is where the
        // trailing value bytes start.
        if (!matched) {
            final int value = ByteReader.readUnsignedByte(array, pos);
            final int low = ByteReader.readUnsignedByte(array, pos + 1);
            // Bytes pos+1 and pos+2 form a little-endian 16-bit value: low 0x34 and high 0x12 give
            // 0x1234.
            final int combined = (ByteReader.readUnsignedByte(array, pos + 2) << 8 & 0xFF00) | low;
            first.setValue(value);
            second.setValue(combined);
        }
    }

    // Sets the flags of the first list, then clears the flags of the second list.
    public void readFlags(final int n, final byte[] array) {
        int entry = this.tableOffset + 1;
        int base = this.tableOffset;
        // Entry n of the 4-byte table after tableOffset gives the record's offset relative to
        // tableOffset; the record opens with the count of flags to set.
        int count = ByteReader.readIntLE(array, entry + (n << 2));
        int pos = base + count + 1;
        count = ByteReader.readUnsignedByte(array, base + count);
        for (int i = 0; i < count; ++pos, ++i) {
            this.setBit(ByteReader.readUnsignedByte(array, pos), true);
        }
        // After the set list, pos points at the clear list's count byte and base at its first
        // flag.
        base = pos + 1;
        pos = ByteReader.readUnsignedByte(array, pos);
        for (int j = 0, next = base; j < pos; next = base) {
            final int flag = ByteReader.readUnsignedByte(array, next);
            base = next + 1;
            this.setBit(flag, false);
            ++j;
        }
    }

    /**
     * Replaces only the first "BSFLAG" with the 64-digit hex form of the flags; a string without
     * it comes back unchanged.
     */
    public String replaceFlag(final String str) {
        String string = str;
        final int index = str.indexOf("BSFLAG");
        if (index >= 0) {
            final String hashHex = this.getHashHex();
            if (index == 0) {
                return hashHex + str.substring("BSFLAG".length());
            }
            final StringBuffer sb = new StringBuffer(str.length() - "BSFLAG".length() + hashHex.length());
            final String head = str.substring(0, index);
            final String tail = str.substring(index + "BSFLAG".length());
            sb.append(head);
            sb.append(hashHex);
            sb.append(tail);
            sb.toString();
            string = sb.toString();
        }
        return string;
    }

    protected boolean hasOffset() {
        return this.tableOffset != 0 || this.baseOffset != 0;
    }

    /**
     * A null array, a number outside 0–255 and any exception from ByteReader all read as false.
     */
    protected boolean testBit(final int n) {
        try {
            if (this.hashBits != null && n >= 0 && n <= 255) {
                return ByteReader.testBit(this.hashBits, n / 8, n % 8);
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns the live array, so the caller's writes change the flags.
     */
    public byte[] getHash() {
        return this.hashBits;
    }

    /**
     * The result is uppercase and zero-padded to 64 hex digits; flag 0 is the lowest bit of the
     * last digit.
     */
    public String getHashHex() {
        if (this.hashBits != null) {
            return this.toPaddedString(this.bitsToInt(this.hashBits), 16, 64).toUpperCase();
        }
        return null;
    }

    /**
     * A non-null source must hold at least 32 bytes, since exactly 32 are copied; null leaves the
     * flags as they were.
     */
    public void setHash(final byte[] array) {
        if (array != null) {
            System.arraycopy(array, 0, this.hashBits, 0, 32);
        }
    }

    protected void setBit(final int n, final boolean b) {
        if (this.hashBits != null && n >= 0 && n <= 255) {
            ByteReader.setBit(this.hashBits, n / 8, n % 8, b);
        }
    }
}
