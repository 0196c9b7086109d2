package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The 4 x 4 x 2 x 16 nibble tables that mask the state bytes on the way into and out of the
 * table-driven block transform (row 0 for the high nibble, row 1 for the low nibble).
 */
final class MaskTables {

    private MaskTables() {
    }

    static void copyTable(byte[][][][] destination, byte[][][][] source) {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                for (int half = 0; half < 2; half++) {
                    System.arraycopy(source[row][column][half], 0, destination[row][column][half], 0, 16);
                }
            }
        }
    }

    /**
     * The input masks are given as encodings; each nibble table is inverted so that the lookup
     * removes the mask.
     */
    static void prepareInputTable(byte[][][][] table) {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                for (int half = 0; half < 2; half++) {
                    byte[] nibbles = table[row][column][half];
                    byte[] inverse = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        inverse[nibbles[i] & 0xf] = (byte) i;
                    }
                    System.arraycopy(inverse, 0, nibbles, 0, 16);
                }
            }
        }
    }

    /**
     * The output masks are applied as given; only their low nibble counts.
     */
    static void prepareOutputTable(byte[][][][] table) {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                for (int half = 0; half < 2; half++) {
                    for (int i = 0; i < 16; i++) {
                        table[row][column][half][i] &= 0xf;
                    }
                }
            }
        }
    }
}
