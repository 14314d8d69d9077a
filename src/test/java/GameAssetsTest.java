import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The test archive in src/test/resources: head.bfc lists, in this order,
 * 0 the shipped template (id -8473, flag 0, data file 0 at 0, 64 bytes, from src/main/resources),
 * then in data file 1, all cached (flag 0):
 * 1 /img/pal.pim at 0 (28 bytes): a 2x2 image, colours 0 1 / 2 1, IDAT data stripped as .pim,
 *   its byte 1 the 'P' that a PNG signature has there;
 * 2 /img/opaque.pim at the same offset and size;
 * 3 /img/pal.ppl at 28 (15 bytes): flag 1, 3 colours 0A141E, FF0000, 00FF00;
 * 4 /img/opaque.ppl at 43 (15 bytes): the same palette with flag 0;
 * 5 /img/whole.pim at 58 (69 bytes): a whole 1x1 PNG, one blue pixel;
 * 6 /num.bin at 127 (10 bytes): NUMBERS;
 * and in data file 2, streamed (flag -1):
 * 7 /stream/a.bin at 0 (40 bytes): 0, 1, ..., 39;
 * 8 /stream/b.bin at 40 (10 bytes): NUMBERS.
 * Loose files beside it: loose.txt (LOOSE) and img/loose.png (3x1, yellow).
 */
@RunWith(MidletRunner.class)
public class GameAssetsTest {

    private static final byte[] NUMBERS = {(byte) 200, (byte) 0xFE, 1, 2, 3, 4, 0x55, 0x66, 'c', 'd'};
    private static final String LOOSE = "loose resource text\n";

    @Test
    public void startOpensTheArchiveIndex() {
        assertNotNull(MainClass.instance);
        assertTrue(GameAssets.loaded);
        assertEquals(9, GameAssets.entryCount);
        assertEquals(9, GameAssets.cachedEntries.length);
        assertEquals(-8473, GameAssets.entryIds[0]);
        assertEquals(-1, GameAssets.entryFlags[8]);
        assertEquals(40, GameAssets.entryOffsets[8]);
        assertEquals(2, GameAssets.entryFiles[8]);
        assertEquals(10, GameAssets.entrySizes[8]);
    }

    @Test
    public void findsEntriesByTheCrcOfTheirNames() {
        // CRC-16 with polynomial 0x1021 from 0xFFFF over the UTF-16BE bytes of "123456789".
        assertEquals((short) 0x6856, GameAssets.crcOfName("123456789"));
        assertEquals(8, GameAssets.findEntry(GameAssets.crcOfName("/stream/b.bin")));
        assertEquals(-1, GameAssets.findEntry(GameAssets.crcOfName("/none.bin")));
    }

    @Test
    public void readsStreamedAndCachedEntries() throws Exception {
        byte[] counting = new byte[40];
        for (int i = 0; i < counting.length; i++) {
            counting[i] = (byte) i;
        }
        // Forwards in data file 2, backwards, then into data file 1 and back.
        assertArrayEquals(counting, GameAssets.readBytesByName("/stream/a.bin"));
        assertArrayEquals(NUMBERS, GameAssets.readEntryBytes(GameAssets.crcOfName("/stream/b.bin")));
        assertArrayEquals(counting, GameAssets.readBytesById(GameAssets.crcOfName("/stream/a.bin")));
        assertArrayEquals(NUMBERS, GameAssets.readBytesByName("/num.bin"));
        InputStream in = GameAssets.openStream("/stream/b.bin");
        byte[] streamed = new byte[NUMBERS.length];
        assertEquals(NUMBERS.length, in.read(streamed));
        assertArrayEquals(NUMBERS, streamed);
        assertNull(GameAssets.cachedEntries[8]);
        assertArrayEquals(NUMBERS, GameAssets.cachedEntries[6]);
        // Entries at one file and offset share one cached array.
        assertEquals(28, GameAssets.readBytesByName("/img/pal.pim").length);
        assertSame(GameAssets.readBytesByName("/img/pal.pim"), GameAssets.readBytesByName("/img/opaque.pim"));
    }

    @Test
    public void readsAnEntryFieldByField() {
        readFields("/num.bin");
        readFields("/stream/b.bin");
        GameAssets.closeStream();
        readFields("/stream/b.bin");
        GameAssets.allocateCache(GameAssets.entryCount);
        readFields("/num.bin");
    }

    private static void readFields(String name) {
        assertTrue(GameAssets.openResource(name));
        assertEquals(200, GameAssets.readUByte());
        assertEquals(-2, GameAssets.readSignedByte());
        assertEquals(0x01020304, GameAssets.readInt());
        GameAssets.skipBytes(2);
        byte[] bytes = new byte[2];
        assertEquals(2, GameAssets.readAll(bytes));
        assertEquals("cd", new String(bytes));
        assertTrue(GameAssets.seekEntry(GameAssets.crcOfName(name)));
        assertArrayEquals(new byte[] {0, (byte) 200, (byte) 0xFE}, GameAssets.readFully(new byte[3], 1, 2));
    }

    // A loose read that leaves the archive's file and position behind makes a later skip loop for ever.
    @Test(timeout = 10000)
    public void readsLooseResourcesBetweenArchiveReads() {
        assertTrue(GameAssets.openResource("/stream/a.bin"));
        assertEquals(LOOSE, new String(GameAssets.loadBytes("loose.txt")));
        assertArrayEquals(NUMBERS, GameAssets.readBytesByName("/stream/b.bin"));
        assertEquals(LOOSE, new String(GameAssets.readBytesByName("loose.txt")));
        assertNull(GameAssets.readBytesByName("nowhere.txt"));
        assertFalse(GameAssets.openResource("nowhere.txt"));
    }

    @Test
    public void loadsSprites() {
        assertArrayEquals(new int[] {0x000A141E, 0xFFFF0000, 0xFF00FF00, 0xFFFF0000}, pixels(GameAssets.loadSprite("/img/pal.png")));
        assertArrayEquals(new int[] {0xFF0A141E, 0xFFFF0000, 0xFF00FF00, 0xFFFF0000}, pixels(GameAssets.loadSprite("/img/opaque.png")));
        assertArrayEquals(new int[] {0xFF0000FF}, pixels(GameAssets.loadSprite("/img/whole.png")));
        assertArrayEquals(new int[] {0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00}, pixels(GameAssets.loadSprite("/img/loose.png")));
        assertNull(GameAssets.loadSprite("/img/none.png"));
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
