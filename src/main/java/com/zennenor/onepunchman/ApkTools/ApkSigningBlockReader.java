package com.zennenor.onepunchman.ApkTools;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads id-value pairs from an APK's Signing Block, the block just before the zip central
 * directory that ends in the magic "APK Sig Block 42".
 */
public class ApkSigningBlockReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final String MAGIC = "APK Sig Block 42";

    /**
     * Returns, for each id in order, that id's value as UTF-8 text, or "" where the id is absent
     * or the file has no signing block.
     */
    public static String[] readValues(File apk, int[] ids) throws Exception {
        RandomAccessFile file = new RandomAccessFile(apk, "r");
        try {
            String[] results = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                results[i] = "";
            }
            ByteBuffer pairs = findPairs(file);
            if (pairs == null) {
                return results;
            }
            // Each pair: uint64 length, then a uint32 id and length - 4 bytes of value.
            while (pairs.remaining() >= 12) {
                int length = (int) pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    break;
                }
                int id = pairs.getInt();
                byte[] value = new byte[length - 4];
                pairs.get(value);
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == id) {
                        results[i] = new String(value, StandardCharsets.UTF_8);
                    }
                }
            }
            return results;
        } finally {
            file.close();
        }
    }

    /** The signing block's id-value pairs, or null when there is no signing block. */
    private static ByteBuffer findPairs(RandomAccessFile file) throws Exception {
        long centralDirOffset = findCentralDirOffset(file);
        if (centralDirOffset < 24 + 8) {
            return null;
        }
        // The block ends in: uint64 size of the block (without this first size field), magic.
        ByteBuffer footer = read(file, centralDirOffset - 24, 24);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            return null;
        }
        long blockSize = footer.getLong(0);
        long blockStart = centralDirOffset - blockSize - 8;
        if (blockSize < 24 || blockStart < 0) {
            return null;
        }
        return read(file, blockStart + 8, (int) (blockSize - 24));
    }

    /** The central directory's offset from the End of Central Directory record, or -1. */
    private static long findCentralDirOffset(RandomAccessFile file) throws Exception {
        long length = file.length();
        int tail = (int) Math.min(length, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer buffer = read(file, length - tail, tail);
        for (int i = tail - EOCD_MIN_SIZE; i >= 0; i--) {
            if (buffer.getInt(i) == EOCD_SIGNATURE) {
                return buffer.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
