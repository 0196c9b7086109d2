package com.cyvevex.digipass.sdk.obfuscated;

/**
 * A matrix over GF(2): row r holds its bits in 64-bit words, least significant bit first. It
 * encodes or decodes a 128-bit block as a linear map.
 */
final class BitMatrix {
    int rows;
    int columns;
    int wordsPerRow;
    short bitOffset;
    long lastWordMask;
    long[][] bits;

    BitMatrix(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        this.wordsPerRow = columns;
        this.lastWordMask = -1L;
        this.bits = new long[rows][columns];
    }

    /**
     * Output bit r is the parity of row r ANDed with the input, whose bytes are read as
     * little-endian 64-bit words. Bit r is bit (r % 8) of output byte r / 8.
     */
    byte[] transform(byte[] input) {
        long[] words = new long[this.columns];
        for (int i = 0; i < input.length && i / 8 < words.length; i++) {
            words[i / 8] |= (input[i] & 0xffL) << ((i % 8) * 8);
        }
        if (words.length > 0) {
            words[words.length - 1] &= this.lastWordMask;
        }
        byte[] output = new byte[(this.rows + 7) / 8];
        for (int row = 0; row < this.rows; row++) {
            long parity = 0;
            for (int column = 0; column < this.columns; column++) {
                parity ^= Long.bitCount(this.bits[row][column] & words[column]);
            }
            if ((parity & 1) != 0) {
                output[row / 8] |= (byte) (1 << (row % 8));
            }
        }
        return output;
    }
}
