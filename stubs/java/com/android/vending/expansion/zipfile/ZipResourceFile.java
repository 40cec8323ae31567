/*
 * Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which was
 * never published to a registry: a small working replacement, see README.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one or more zip files, a patch file's entries replacing the main file's. An entry
 * stored uncompressed can be handed out as a descriptor of the zip file itself.
 */
public class ZipResourceFile {
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int END_SIZE = 22;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int STORED = 0;

    private final Map<String, Entry> entries = new HashMap<>();

    ZipResourceFile(File zipFile) throws IOException {
        addPatchFile(zipFile);
    }

    void addPatchFile(File zipFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
            // The end record is at the end of the file, behind a comment of up to 64 KiB.
            int tailSize = (int) Math.min(raf.length(), END_SIZE + 0xffff);
            ByteBuffer tail = read(raf, raf.length() - tailSize, tailSize);
            int end = tailSize - END_SIZE;
            while (end >= 0 && tail.getInt(end) != END_OF_CENTRAL_DIRECTORY) {
                end--;
            }
            if (end < 0) {
                throw new IOException("Not a zip file: " + zipFile);
            }
            int count = tail.getShort(end + 10) & 0xffff;
            long directorySize = tail.getInt(end + 12) & 0xffffffffL;
            long directoryOffset = tail.getInt(end + 16) & 0xffffffffL;

            ByteBuffer directory = read(raf, directoryOffset, (int) directorySize);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                int method = directory.getShort(pos + 10) & 0xffff;
                long size = directory.getInt(pos + 20) & 0xffffffffL;
                int nameLength = directory.getShort(pos + 28) & 0xffff;
                int extraLength = directory.getShort(pos + 30) & 0xffff;
                int commentLength = directory.getShort(pos + 32) & 0xffff;
                long localOffset = directory.getInt(pos + 42) & 0xffffffffL;
                String name = new String(directory.array(), pos + CENTRAL_HEADER_SIZE, nameLength,
                        StandardCharsets.UTF_8);
                // The local header's name and extra fields may differ from the central copy's.
                ByteBuffer local = read(raf, localOffset, LOCAL_HEADER_SIZE);
                long dataOffset = localOffset + LOCAL_HEADER_SIZE
                        + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                entries.put(name, new Entry(zipFile, method, dataOffset, size));
                pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
            }
        }
    }

    /**
     * The zip file, the offset of the entry's data and its length; null for a missing entry or one
     * that is compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = entries.get(assetPath);
        if (entry == null || entry.method != STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.offset, entry.length);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static final class Entry {
        final File zipFile;
        final int method;
        final long offset;
        final long length;

        Entry(File zipFile, int method, long offset, long length) {
            this.zipFile = zipFile;
            this.method = method;
            this.offset = offset;
            this.length = length;
        }
    }
}
