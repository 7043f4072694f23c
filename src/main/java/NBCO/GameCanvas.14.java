package NBCO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import jukebox.MusicPlayer;

public final class GameCanvas extends Canvas implements Runnable {

    static char[] charTable;
    public static Thread gameThread = null;
    public static boolean running = true;

    public static byte[][][] mapLayers;
    public static byte[][][] bankData;
    public static byte[] mapData;
    public static int[] dataOffsets;

    public static String dataPath;
    public static int scrollOffset;
    public static int aiStep;
    public static int mapCols, mapRows;
    public static int lastReadLength;
    public static byte lastDigit;

    // Opens an entry either from the loaded bank or by seeking in its dataNNN.bar resource.
    private static InputStream openEntryStream(int entry) {
        byte fileNum;
        int entryIdx;
        InputStream in;
        int len;
        String fileName = "";

        entryIdx = dataOffsets[entry];
        fileNum = mapData[entry];
        len = 0;
        if (bankData[fileNum] == null) {
            // Pads the file number to three digits, so 7 becomes "007" and 12 becomes "012",
            // before building the dataNNN.bar name.
            fileName = "00" + fileNum;
            fileName = fileName.substring(fileName.length() - 3, fileName.length());
            in = fileName.getClass().getResourceAsStream(new StringBuffer().append(dataPath).append("/data").append(fileName).append(".bar")
                    .toString());
            try {
                in.skip(4L);
                // After the 4-byte header, every entry is a 4-byte big-endian length followed by
                // its bytes. This loop skips each entry before the wanted one, and then the stream
                // sits at the wanted entry's length.
                for (; --entryIdx >= 0;) {
                    in.skip((in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0));
                }
                len = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
            } catch (Exception _ex) {
            }
        } else {
            in = new ByteArrayInputStream(bankData[fileNum][entryIdx]);
            len = bankData[fileNum][entryIdx].length;
        }
        // Set even when reading failed, in which case it stays 0.
        lastReadLength = len;
        return in;
    }

    public static int animFrame3;
    public static byte[][] stringTable2;
    public static int bgMode;
    public static int backTimer;

    private static void loadBank(int bank) {
        DataInputStream in;
        int i;

        if (bankData[bank] == null) {
            in = openDataChunk(bank);
            try {
                i = in.readInt();
                bankData[bank] = new byte[i][];
                for (int j = 0; j < bankData[bank].length; j++) {
                    bankData[bank][j] = new byte[in.readInt()];
                    in.readFully(bankData[bank][j]);
                }
                in.close();
            } catch (Exception _ex) {
            }
        }
    }

    private static void loadBankSections(int bank) {
        mapLayers = (byte[][][]) null;
        loadBank(bank);
        int startId;
        // Finds the first entry stored in this bank. Its index is the base that section numbers
        // are added to, and it equals mapData.length if no entry matches.
        for (startId = 0; startId < mapData.length
                && mapData[startId] != bank; startId++) {
        }
        mapLayers = new byte[bankData[bank].length][][];
        for (int j = 0; j < bankData[bank].length; j++) {
            loadSection(j, startId);
        }
        // Once the sections are parsed, the raw bank is dropped and only mapLayers holds the data.
        unloadBank(bank);
    }

    private static void unloadBank(int bank) {
        bankData[bank] = (byte[][]) null;
    }

    private static byte[] getSectionBytes(int entry) {
        byte[] data;
        int l;

        if (entry != 2687) {
            // The entry packs a section in its upper bits and an item in its low 8 bits, so 2687
            // is section 10, item 127.
            return mapLayers[entry >> 8][entry & 0xff];
        }
        // This entry gets a space and the digit lastDigit appended.
        l = mapLayers[entry >> 8][entry & 0xff].length;
        data = new byte[l + 2];
        System.arraycopy(mapLayers[entry >> 8][entry & 0xff], 0, data, 0, l);
        data[l] = 32;
        // Adding 48 gives an ASCII digit only for lastDigit 0 to 9. For example, 3 becomes '3'.
        data[l + 1] = (byte) (lastDigit + 48);
        return data;
    }

    private static byte[][] loadSection(int sectionId, int base) {
        byte[][] data;

        if (mapLayers[sectionId] == null) {
            try {
                DataInputStream in = openDataStream(sectionId + base);
                data = new byte[in.readUnsignedByte()][];

                for (int i = 0; i < data.length; i++) {
                    int k = in.readUnsignedByte();
                    // 0xff marks a length stored as an unsigned short
                    if (k == 0xff) {
                        k = in.readUnsignedShort();
                    }
                    data[i] = new byte[k];
                    in.readFully(data[i]);
                }
                // Cached only after a complete read. On failure the slot stays null and null is
                // returned.
                mapLayers[sectionId] = data;
                in.close();
            } catch (Exception _ex) {
            }
        }
        return mapLayers[sectionId];
    }

    private static void stopAudio(String str) {

        if (str == null) {
            return;
        }

        SoundManager.stop();
        MusicPlayer.stopAll();
    }

    public static long frameTimer;
    public static int musicTimer;

    private static void updateTimer() {
        int delta;

        if (frameTimer != 0L && frameTimer <= System.currentTimeMillis()) {

            delta = (int) (System.currentTimeMillis() - frameTimer);
            // Gaps outside 0 to 300 ms count as 100 ms.
            if (delta < 0 || delta > 300) {
                delta = 100;
            }

            if (musicTimer == 90000) {
                stopMusic(0);
            }

            musicTimer -= delta;
            if (musicTimer <= 0) {
                gameThread = null;
            }
        } else {
            // The first call only starts the clock and does not count down.
            frameTimer = System.currentTimeMillis();
        }
    }

    private static byte getMusicStatus(int i) {
        if (i == 0) {
            return (byte) MusicPlayer.getState();
        }
        return 0;
    }

    private static void stopMusic(int i) {
        if (i == 0) {
            MusicPlayer.stopMusic();
        }
    }
}
