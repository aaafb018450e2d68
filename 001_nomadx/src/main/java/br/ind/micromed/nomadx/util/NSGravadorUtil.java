/*
 * Reads a 16-bit number from a fixed header position in a file. ns returns that number, or -1 when
 * the file is missing, unreadable or fails the header check. gravadores turns a file array into
 * sorted "3x-" labels built from those numbers.
 */
package br.ind.micromed.nomadx.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.TreeSet;

public class NSGravadorUtil {

    public static int ns(File file) {
        if (file.exists()) {
            byte buffer[] = getByteBuffer(file);
            if (buffer == null) {
                return -1;
            }
            if (bufferIsValid(buffer)) {
                // Bytes 2 and 3 are swapped before decoding, so the value is read little-endian:
                // bytes 0x39, 0x30 give 0x3039 = 12345.
                buffer = new byte[]{buffer[3], buffer[2]};
                return getValue(buffer);
            }
        }
        return -1;
    }

    public static Set<String> gravadores(File[] files) {
        Set<String> list = new TreeSet<String>();
        if (files != null) {
            for (File file : files) {
                // Failing files yield "3x--1". The TreeSet drops duplicates and sorts labels as
                // text, so "3x-10" precedes "3x-9".
                String numero = "3x-" + ns(file);
                list.add(numero);
            }
        }
        return list;
    }

    private static byte[] getByteBuffer(File file) {
        RandomAccessFile accessFile = null;
        try {
            byte[] buffer = new byte[4];
            accessFile = new RandomAccessFile(file.getAbsolutePath(), "r");
            accessFile.seek(32);
            // readFully throws when fewer than 4 bytes follow offset 32, and ns then returns -1.
            accessFile.readFully(buffer);
            return buffer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static short getValue(byte[] buffer) {
        int c1 = 0xff & buffer[0];
        int c2 = 0xff & buffer[1];
        // The cast to short makes values of 0x8000 and above negative.
        return (short) (c1 << 8 | c2);
    }

    private static boolean bufferIsValid(byte buffer[]) {
        byte c1 = (byte) (buffer[0] & 0xff);
        byte c2 = (byte) (buffer[1] & 0xff);
        return (c1 == 0 || c1 == 2) && c2 == 0;
    }

}
