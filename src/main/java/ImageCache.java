/*
 * Loads colour palettes, builds images and sprites into shared caches, and turns raw pixel data
 * into PNG bytes that Image.createImage can decode. Images arrive through loadImage, which keeps a
 * string-keyed cache, or through registerImage. registerImage assigns numbered slots held in
 * parallel arrays and either builds at once or queues a build, sorted by pixel id, for runNextOp
 * to perform later. buildImage reads the width and pixel bytes, picks a palette or direct colour
 * layout, and hands them to encodePng. encodePng writes stored deflate blocks with its own CRC-32
 * and Adler-32 values. Sprites are cached by id in getSprite and wrapped as TileCursor slots by
 * addSprite.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageCache {
    /**
     * Lookup table for crc32, built on first use.
     */
    private static int[] crcTable;
    private static Hashtable imageCache;
    private static Hashtable spriteCache;
    /**
     * Flat queue of pending builds, five ints per entry: slot, pixel id, format, flip and scale.
     */
    private static int[] pendingOps;
    private static int pendingCount;
    /**
     * Index of the next queue entry runNextOp will handle; getSprite resets it to zero when not
     * preloading.
     */
    public static int queueHead;
    /**
     * Slot tables. imageSlots holds each slot's built image, while slotIds, slotTypes and slotKeys
     * hold the pixel id, format and scale/flip key that findSlot matches on. The arrays grow
     * together in registerImage.
     */
    private static Vector imageSlots = new Vector(601, 601);
    private static short[] slotFlags = new short[601];
    private static int[] slotIds = new int[601];
    private static byte[] slotTypes = new byte[601];
    private static short[] slotKeys = new short[601];
    /**
     * One ARGB table per palette, indexed by the image format value.
     */
    private static int[][] paletteTable;
    private static Vector sprites;
    private static short[] spriteFlags;
    private static int[] spriteIds;
    /**
     * Marks an addSprite slot as taken while its sprite is still being created.
     */
    private static Object placeholder;

    public static void loadPalettes() {
        DataReader paletteIndex = GameCanvas.loadBundleById(1114115);
        // The index's leading value divided by four gives the palette count; each entry then names
        // another bundle holding that palette.
        int paletteCount = paletteIndex.readVarInt() >> 2;
        paletteTable = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            // An IOException skips the rest of this palette. The row stays null if the id read
            // fails, or keeps zeros for colours not yet read.
            try {
                int paletteId = paletteIndex.readLength();
                DataReader paletteData = GameCanvas.loadBundleById(paletteId);
                // The colour count is the leading value divided by three, with one read per
                // channel; each colour is stored fully opaque.
                int argb = paletteData.readVarInt() / 3;
                paletteTable[p] = new int[argb];
                for (int i = 0; i < argb; i++) {
                    int red = paletteData.readCompactInt();
                    int green = paletteData.readCompactInt();
                    int blue = paletteData.readCompactInt();
                    paletteTable[p][i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                // first entry is transparent
                paletteTable[p][0] = 0;
            } catch (IOException e) {
            }
        }
    }

    public static void resetQueueHead() {
        queueHead = 0;
    }

    public static Animation getSprite(int spriteId, boolean preload) {
        // A non-preloading request resets queueHead.
        if (!preload) {
            resetQueueHead();
        }
        // The first call only creates the table, since nothing can be cached yet.
        if (spriteCache == null) {
            spriteCache = new Hashtable();
        } else {
            Animation cached = (Animation) spriteCache.get(new Integer(spriteId));
            if (cached != null) {
                return cached;
            }
        }
        Animation sprite = null;
        try {
            sprite = new Animation(spriteId, preload);
        } catch (IOException e) {
        }
        // Failed loads are not cached, so the next request for the same id tries again.
        if (sprite != null) {
            spriteCache.put(new Integer(spriteId), sprite);
        }
        return sprite;
    }

    public static Animation getSprite(int spriteId) {
        return getSprite(spriteId, false);
    }

    public static Animation[] getSprites(int[] spriteIds, boolean cache) {
        Animation[] sprites = new Animation[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            sprites[i] = getSprite(spriteIds[i], cache);
        }
        return sprites;
    }

    public static Animation[] getSprites(int[] spriteIds) {
        return getSprites(spriteIds, false);
    }

    public static Image getImage(int imageId) {
        return getCachedImage(imageId).getImage();
    }

    /**
     * Scale 1024 is the unscaled fixed-point value, and flip 0 means no mirroring.
     */
    public static ImageBuffer getCachedImage(int imageId) {
        return loadImage(imageId, 0, 1024);
    }

    private static ImageBuffer findCachedImage(int imageId, int flip, int scaleX, int scaleY, int frameIndex) {
        if (imageCache == null) {
            return null;
        }
        // frameIndex plays no part in the key; flip 0, scale 1024 and id 7 give "0.1024.1024.7".
        String hashLo = "" + flip + "." + scaleX + "." + scaleY + "." + imageId;
        return (ImageBuffer) imageCache.get(hashLo);
    }

    private static void cacheImage(ImageBuffer image, int imageId, int flip, int scaleX, int scaleY, int frameIndex) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        String hashLo = "" + flip + "." + scaleX + "." + scaleY + "." + imageId;
        imageCache.put(hashLo, image);
    }

    public static ImageBuffer loadImage(int imageId, int flip, int scale) {
        ImageBuffer image = null;
        if (imageId != -1) {
            // An id of -1 returns null without touching the cache.
            image = findCachedImage(imageId, flip, scale, scale, 0);
            if (image != null) {
                return image;
            }
            DataReader header = GameCanvas.loadBundleById(imageId);
            try {
                // The first header value's upper bits plus one multiply the requested scale; a
                // value of 16 with scale 1024 builds at 2048, twice the stored size. The result is
                // cached under the requested scale, not the multiplied one.
                int upscale = header.readCompactInt();
                int factor = (upscale >> 4) + 1;
                int pixelId = header.readLength();
                int format = header.readCompactInt();
                int scaleFactor = scale * factor;
                image = buildImage(pixelId, format, flip, scaleFactor);
            } catch (IOException e) {
            }
            // On failure image stays null and nothing is cached, so a later call retries.
            if (image != null) {
                cacheImage(image, imageId, flip, scale, scale, 0);
            }
        }
        return image;
    }

    // Queue entries are 5 ints long and kept sorted by their pixel id.
    private static void enqueueOp(int slot, int pixelId, int format, int flip, int scale) {
        // Initial capacity is 601 entries, and the array doubles when full.
        if (pendingOps == null) {
            pendingOps = new int[3005];
        }
        int i = pendingCount * 5;
        if (i == pendingOps.length) {
            int[] expanded = new int[pendingOps.length << 1];
            System.arraycopy(pendingOps, 0, expanded, 0, i);
            pendingOps = expanded;
        }
        pendingOps[i] = slot;
        pendingOps[i + 1] = pixelId;
        pendingOps[i + 2] = format;
        pendingOps[i + 3] = flip;
        pendingOps[i + 4] = scale;
        pendingCount++;
        // Insertion step: the new entry moves back past entries with a larger pixel id, while
        // equal ids keep their arrival order.
        while ((i > 0) && (pendingOps[i + 1] < pendingOps[i + 1 - 5])) {
            swapRange(pendingOps, i, i - 5, 5);
            i -= 5;
        }
    }

    public static void registerImage(int pixelId, int format, int flip, int scale, boolean immediate, int[] outHandle) {
        int spriteKey;
        boolean flipAtDraw = true;
        int bakedFlip = 0;
        outHandle[1] = 0;
        // Format 255 images get the flip baked into their pixels, so each flipped copy needs its
        // own slot. For other formats one unflipped slot is shared and the flip is returned in
        // outHandle[1] instead.
        if (format == 255) {
            bakedFlip = flip;
            flipAtDraw = false;
        }
        // The key packs scale minus one above the baked flip; scale 2 with baked flip 1 gives (1
        // << 8) | 1 = 257.
        int key = ((scale - 1) << 8) | bakedFlip;
        spriteKey = findSlot(pixelId, format, key);
        // A new slot always goes at the end of imageSlots, and the parallel arrays double when
        // that index reaches their length.
        if (spriteKey == -1) {
            spriteKey = imageSlots.size();
            if (spriteKey == slotIds.length) {
                int newCapacity = spriteKey << 1;
                int[] newSpriteIds = new int[newCapacity];
                byte[] newSpareA = new byte[newCapacity];
                short[] newSpareB = new short[newCapacity];
                short[] newKeys = new short[newCapacity];
                System.arraycopy(slotIds, 0, newSpriteIds, 0, spriteKey);
                System.arraycopy(slotTypes, 0, newSpareA, 0, spriteKey);
                System.arraycopy(slotFlags, 0, newSpareB, 0, spriteKey);
                System.arraycopy(slotKeys, 0, newKeys, 0, spriteKey);
                slotIds = newSpriteIds;
                slotTypes = newSpareA;
                slotFlags = newSpareB;
                slotKeys = newKeys;
            }
            slotFlags[spriteKey] = 0;
            slotIds[spriteKey] = pixelId;
            slotTypes[spriteKey] = (byte) format;
            slotKeys[spriteKey] = (short) key;
            if (spriteKey == imageSlots.size()) {
                imageSlots.addElement(null);
            }
            // An immediate request builds now at scale << 10, turning a whole-number scale into
            // fixed point. Otherwise the slot stays null until runNextOp builds it.
            if (immediate) {
                ImageBuffer image = buildImage(pixelId, format, bakedFlip, scale << 10);
                imageSlots.setElementAt(image, spriteKey);
            } else {
                enqueueOp(spriteKey, pixelId, format, bakedFlip, scale);
            }
        }
        // outHandle needs at least two elements: the slot number, then the flip still to apply.
        outHandle[0] = spriteKey;
        if (flipAtDraw) {
            outHandle[1] = flip;
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Requires a non-empty queue with queueHead below pendingCount.
     */
    public static void runNextOp() {
        int index = (queueHead * 5);
        int slot = pendingOps[index++];
        ImageBuffer image = getImageSlot(slot);
        // A slot that already holds an image is skipped, so queued duplicates are not rebuilt.
        if (image == null) {
            int pixelId = pendingOps[index++];
            int format = pendingOps[index++];
            int flip = pendingOps[index++];
            int scale = pendingOps[index];
            image = buildImage(pixelId, format, flip, (scale << 10));
            imageSlots.setElementAt(image, slot);
        }
        queueHead++;
        // After the last entry the queue is dropped and both counters reset, which ends any drain
        // loop that re-reads getPendingCount.
        if (queueHead == pendingCount) {
            clearQueue();
        }
    }

    private static void clearQueue() {
        pendingOps = null;
        queueHead = pendingCount = 0;
    }

    public static void swapRange(int[] a, int i, int j, int count) {
        while (--count >= 0) {
            int v = a[i];
            a[i] = a[j];
            a[j] = v;
            i++;
            j++;
        }
    }

    private static ImageBuffer buildImage(int pixelId, int format, int flip, int scale) {
        // Format 253 wraps the pixel id in an ImageBuffer without decoding any bytes here.
        if (format == 253) {
            return new ImageBuffer(pixelId);
        }
        byte[] data = GameCanvas.loadBytes(pixelId);
        // The first two bytes give the width, big-endian.
        int width = ((data[0] << 8) | (data[1] & 255));
        int offset;
        int height;
        int useRgb = -1;
        int[] argb = null;
        // Format 254 stores three bytes per pixel and 255 four. Height is the remaining byte count
        // divided by the width and the bytes per pixel.
        if ((format == 254) || (format == 255)) {
            useRgb = format;
            offset = 2;
            height = ((data.length - offset) / width);
            if (format == 254) {
                height /= 3;
            } else {
                height >>= 2;
            }
        } else {
            // Palette images skip eight more header bytes before the one-byte indexes, and the
            // format value picks the palette.
            offset = 10;
            height = ((data.length - offset) / width);
            argb = paletteTable[format];
        }
        byte[] png = encodePng(argb, data, width, height, useRgb, offset, flip, scale);
        return new ImageBuffer(Image.createImage(png, 0, png.length));
    }

    public static void touchSprite(Animation sprite, int reason) {
    }

    /**
     * Searches from the newest slot backwards, so the latest match wins. A pixel id of -1 instead
     * finds any slot whose id is -1, ignoring format and key.
     */
    private static int findSlot(int pixelId, int format, int key) {
        int i = imageSlots.size();
        if (pixelId != -1) {
            while (--i >= 0) {
                if ((slotIds[i] == pixelId) && (format == (slotTypes[i] & 0xFF)) && (key == slotKeys[i])) {
                    return i;
                }
            }
            return -1;
        }
        while (--i >= 0) {
            if (slotIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    // Builds a PNG file whose image data is stored in uncompressed deflate blocks.
    public static byte[] encodePng(int[] argb, byte[] data, int width, int height, int useRgb, int offset, int flip, int scale) {
        // Bit 0 of flip mirrors horizontally and bit 1 vertically.
        int flipX = ((flip & 1) != 0) ? 1 : 0;
        int flipY = ((flip & 2) != 0) ? 1 : 0;
        // Set for palette input with a non-zero offset, as buildImage always passes; RGB input
        // never uses stored checksums.
        int hasChecksums = (useRgb == -1) && (offset != 0) ? 1 : 0;
        int outBpp = 4;
        int dataLen = 4;
        int palLen = 0;
        // Palette output uses one byte per pixel plus PLTE and tRNS chunks: 3 bytes per colour
        // plus 25 bytes of lengths, types, CRCs and the one tRNS byte. Direct output is always
        // four-byte RGBA, with format 254 reading three source bytes and 255 four.
        if (useRgb == -1) {
            outBpp = 1;
            dataLen = 1;
            palLen = 3 * argb.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (useRgb == 254) {
            dataLen = 3;
        }
        // Scale is fixed point with 1024 meaning 1.0, and each side is clamped to at least one
        // pixel; for example, width 10 at scale 512 gives 5.
        int outWidth = (width * scale) >> 10;
        if (outWidth <= 0) {
            outWidth = 1;
        }
        int outHeight = (height * scale) >> 10;
        if (outHeight <= 0) {
            outHeight = 1;
        }
        int maxBlock = 65531;
        // A stored deflate block holds at most 65535 bytes. block is the largest multiple of one
        // scanline, filter byte plus pixels, not above 65531, so blocks end on row boundaries. A
        // 100-pixel palette row is 101 bytes, giving 65531 - 83 = 65448.
        int block = maxBlock - (maxBlock % ((outWidth * outBpp) + 1));
        int rawLen = outWidth * outHeight * outBpp + outHeight;
        int chunks = (rawLen - 1) / block + 1;
        // IDAT data is the two-byte zlib header, the raw scanlines, five header bytes per stored
        // block and the four-byte Adler-32.
        int idatLen = 6 + rawLen + chunks * 5;

        // 57 covers the 8-byte signature, the 25-byte IHDR chunk, the 12 bytes of IDAT length,
        // type and CRC, and the 12-byte IEND chunk. The array starts zeroed, so the code skips
        // positions that must be zero instead of writing them.
        byte[] out = new byte[57 + idatLen + palLen];
        int outPos = 0;
        // Standard PNG signature.
        out[outPos++] = (byte) 0x89;
        out[outPos++] = (byte) 0x50;
        out[outPos++] = (byte) 0x4e;
        out[outPos++] = (byte) 0x47;
        out[outPos++] = (byte) 0x0d;
        out[outPos++] = (byte) 0x0a;
        out[outPos++] = (byte) 0x1a;
        out[outPos++] = (byte) 0x0a;
        // Skips the three high bytes of the IHDR length, which stay zero.
        outPos = 11;
        out[outPos++] = (byte) 13;
        out[outPos++] = (byte) 0x49;
        out[outPos++] = (byte) 0x48;
        out[outPos++] = (byte) 0x44;
        out[outPos++] = (byte) 0x52;
        outPos += 2;
        out[outPos++] = (byte) (outWidth >> 8);
        out[outPos++] = (byte) (outWidth);
        outPos += 2;
        out[outPos++] = (byte) (outHeight >> 8);
        out[outPos++] = (byte) (outHeight);
        // Bit depth 8 and colour type 3 (palette) or 6 (RGBA), then compression, filter and
        // interlace all 0.
        out[outPos++] = (byte) (8);
        out[outPos++] = (byte) (useRgb == -1 ? 3 : 6);
        out[outPos++] = (byte) (0);
        out[outPos++] = (byte) (0);
        out[outPos++] = (byte) (0);
        // The CRC covers the chunk type and its 13 data bytes.
        int checksum = crc32(out, 12, 17);
        out[outPos++] = (byte) (checksum >> 24);
        out[outPos++] = (byte) (checksum >> 16);
        out[outPos++] = (byte) (checksum >> 8);
        out[outPos++] = (byte) (checksum);
        if (useRgb == -1) {
            int chunkLen = 3 * argb.length;
            outPos += 2;
            out[outPos++] = (byte) (chunkLen >> 8);
            out[outPos++] = (byte) (chunkLen);
            out[outPos++] = (byte) 0x50;
            out[outPos++] = (byte) 0x4c;
            out[outPos++] = (byte) 0x54;
            out[outPos++] = (byte) 0x45;
            for (int i = 0; i < argb.length; i++) {
                out[outPos++] = (byte) (argb[i] >> 16);
                out[outPos++] = (byte) (argb[i] >> 8);
                out[outPos++] = (byte) (argb[i]);
            }
            // CRC over the PLTE type and colour bytes. Palette alpha is dropped here, and
            // transparency comes only from the tRNS chunk.
            checksum = crc32(out, (outPos - chunkLen) - 4, chunkLen + 4);
            out[outPos++] = (byte) (checksum >>> 24);
            out[outPos++] = (byte) (checksum >>> 16);
            out[outPos++] = (byte) (checksum >>> 8);
            out[outPos++] = (byte) (checksum);
            // single transparent palette entry
            outPos = (outPos + 3);
            out[outPos++] = (byte) (1);
            out[outPos++] = (byte) (116);
            out[outPos++] = (byte) (82);
            out[outPos++] = (byte) (78);
            out[outPos++] = (byte) (83);
            // The tRNS alpha byte is left as the array's zero rather than written.
            outPos = (outPos + 1);
            checksum = crc32(out, outPos - 5, 5);
            out[outPos++] = (byte) (checksum >>> 24);
            out[outPos++] = (byte) (checksum >>> 16);
            out[outPos++] = (byte) (checksum >>> 8);
            out[outPos++] = (byte) (checksum);
        }
        out[outPos++] = (byte) (idatLen >> 24);
        out[outPos++] = (byte) (idatLen >> 16);
        out[outPos++] = (byte) (idatLen >> 8);
        out[outPos++] = (byte) (idatLen);
        int chunkStart = outPos;
        out[outPos++] = (byte) (73);
        out[outPos++] = (byte) (68);
        out[outPos++] = (byte) (65);
        out[outPos++] = (byte) (84);
        // zlib header for deflate with no preset dictionary.
        out[outPos++] = (byte) (120);
        out[outPos++] = (byte) (1);
        int adler = 1;
        int blockLen = block;
        int row = 0;
        // source already holds the Adler-32 and CRC of the unscaled, unflipped data
        int fastPath = (scale == 1024 && flip == 0 && hasChecksums != 0) ? 1 : 0;
        int rowBytes = outBpp * outWidth;
        for (int li = 0; li < chunks; li++) {
            // Only the last block sets BFINAL and takes the remainder length; rawLen 1010 with
            // block 65448 gives one block of (1009 % 65448) + 1 = 1010 bytes.
            if (li == (chunks - 1)) {
                out[outPos] = (byte) 1;
                blockLen = (rawLen - 1) % block + 1;
            }
            outPos++;
            // The stored-block length is little-endian, followed by its ones' complement.
            out[outPos++] = (byte) blockLen;
            out[outPos++] = (byte) (blockLen >> 8);
            out[outPos++] = (byte) (blockLen ^ 0xFFFF);
            out[outPos++] = (byte) ((blockLen ^ 0xFFFF) >> 8);
            // written counts each row's filter byte and pixels; rows never straddle blocks because
            // block is a multiple of the row length.
            for (int written = 0; row < outHeight && written < blockLen; written += rowBytes, row++) {
                written++;
                // filter type 0
                outPos++;
                int dy = row;
                if (flipY != 0) {
                    dy = (outHeight - row - 1);
                }
                if (scale != 1024) {
                    // Nearest-neighbour sampling; at scale 2048, output row 5 reads source row (5
                    // << 10) / 2048 = 2.
                    dy = (dy << 10) / scale;
                }
                int rowStart = dy * (width * dataLen) + offset;
                // Unscaled palette rows are copied byte for byte, reversed when mirrored.
                if (useRgb == -1 && scale == 1024) {
                    if (flipX != 0) {
                        int src = rowStart + outWidth - 1;
                        int xi = outWidth;
                        while (--xi >= 0) {
                            out[outPos++] = data[src--];
                        }
                    } else {
                        int src = rowStart;
                        int xi = outWidth;
                        while (--xi >= 0) {
                            out[outPos++] = data[src++];
                        }
                    }
                } else {
                    for (int x = 0; x < outWidth; x++) {
                        int dx = x;
                        if (flipX != 0) {
                            dx = (outWidth - x - 1);
                        }
                        if (scale != 1024) {
                            dx = (dx << 10) / scale;
                        }
                        int p = rowStart + (dx * dataLen);
                        out[outPos++] = data[p];
                        if (useRgb != -1) {
                            out[outPos++] = data[++p];
                            out[outPos++] = data[++p];
                            // Format 254 has no alpha, so its pixels are written fully opaque.
                            out[outPos++] = (useRgb == 255) ? data[++p] : (byte) -1;
                        }
                    }
                }
            }
            // Adler-32 runs over each block's just-written payload, carrying the running value
            // from block to block.
            if (fastPath == 0) {
                adler = adler32(out, outPos - blockLen, blockLen, adler);
            }
        }
        if (fastPath != 0) {
            out[outPos++] = data[2];
            out[outPos++] = data[3];
            out[outPos++] = data[4];
            out[outPos++] = data[5];
            out[outPos++] = data[6];
            out[outPos++] = data[7];
            out[outPos++] = data[8];
            out[outPos] = data[9];
        } else {
            out[outPos++] = (byte) (adler >>> 24);
            out[outPos++] = (byte) (adler >>> 16);
            out[outPos++] = (byte) (adler >>> 8);
            out[outPos++] = (byte) (adler);
            int dataChecksum = crc32(out, chunkStart, outPos - chunkStart);
            out[outPos++] = (byte) (dataChecksum >>> 24);
            out[outPos++] = (byte) (dataChecksum >>> 16);
            out[outPos++] = (byte) (dataChecksum >>> 8);
            out[outPos] = (byte) (dataChecksum);
        }
        // Steps past the last checksum byte and the zero IEND length. The IEND type is followed by
        // its constant CRC, since the chunk has no data.
        outPos = (outPos + 5);
        out[outPos++] = (byte) (73);
        out[outPos++] = (byte) (69);
        out[outPos++] = (byte) (78);
        out[outPos++] = (byte) (68);
        out[outPos++] = (byte) (-82);
        out[outPos++] = (byte) (66);
        out[outPos++] = (byte) (96);
        out[outPos] = (byte) (-126);
        return out;
    }

    /**
     * Adler-32: the low half sums the bytes and the high half sums those running sums, both modulo
     * 65521, starting from 1.
     */
    private static int adler32(byte[] data, int offset, int len, int adler) {
        int s1 = adler >>> 16;
        int s2 = adler & 0xffff;
        int end = offset + len;
        int i = offset;

        while (i < end) {
            s2 = (s2 + (data[i] & 0xFF)) % 65521;
            s1 = (s1 + s2) % 65521;
            i = i + 1;
        }

        return (s1 << 16) + s2;
    }

    private static int crc32(byte[] data, int offset, int len) {
        int i;
        // Table for the reflected CRC-32 polynomial used by PNG and zlib.
        if (crcTable == null) {
            crcTable = new int[256];
            i = 0;
            while (i < 256) {
                int c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 0x00000001) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                    crcTable[i] = c;
                }
                i++;
            }
        }

        // Starts from all ones and returns the complement, as CRC-32 requires.
        int c = 0xFFFFFFFF;
        int end = offset + len;
        i = offset;
        while (i < end) {
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
            i++;
        }

        return ~c;
    }

    public static void clearAll() {
    }

    public static final int sin(int angle) {
        return Lookup.sin(angle);
    }

    public static final int cos(int angle) {
        return Lookup.cos(angle);
    }

    /**
     * Returns the existing slot if the id is already loaded. Otherwise it takes the first empty
     * slot or appends one, doubling the id and flag arrays when full.
     */
    public static int addSprite(int spriteId, boolean immediate) {
        if (spriteIds == null) {
            spriteIds = new int[601];
            spriteFlags = new short[601];
            sprites = new Vector(601);
        }
        int size = sprites.size();
        for (int i = 0; i < size; i++) {
            // Reuse applies only to slots that still hold something.
            if ((spriteId == spriteIds[i]) && (sprites.elementAt(i) != null)) {
                return i;
            }
        }
        int slot = 0;
        while (slot < size && sprites.elementAt(slot) != null) {
            slot++;
        }
        if (slot >= spriteIds.length) {
            int newSize = spriteIds.length;
            int doubleNewSize = newSize << 1;
            short[] newFlags = new short[doubleNewSize];
            int[] newIds = new int[doubleNewSize];
            System.arraycopy(spriteFlags, 0, newFlags, 0, newSize);
            System.arraycopy(spriteIds, 0, newIds, 0, newSize);
            spriteFlags = newFlags;
            spriteIds = newIds;
        }
        if (slot == size) {
            sprites.addElement(null);
        }
        if (placeholder == null) {
            placeholder = new Object();
        }
        // reserve the slot while the sprite is loading
        sprites.setElementAt(placeholder, slot);
        spriteIds[slot] = spriteId;
        // immediate is passed as the preload flag, so a non-immediate load resets queueHead.
        Animation sprite = getSprite(spriteId, immediate);
        TileCursor instance = new TileCursor(sprite);
        instance.setLayerAndMode(0, -2, false);
        sprites.setElementAt(instance, slot);
        return slot;
    }

    public static ImageBuffer getImageSlot(int slot) {
        return (ImageBuffer) imageSlots.elementAt(slot);
    }

    public static TileCursor getSpriteSlot(int slot) {
        return (TileCursor) sprites.elementAt(slot);
    }

    public static int blendColor(int from, int to, int step, int total) {
        // Green is masked in place rather than shifted, interpolated at that position, then masked
        // again. Black to white at step 1 of 2 gives 0xFF7F7F7F.
        int fromA = from >>> 24;
        int fromR = (from >> 16) & 0xFF;
        int fromG = from & 0xFF00;
        int fromB = from & 0xFF;
        int toA = to >>> 24;
        int toR = (to >> 16) & 0xFF;
        int toG = to & 0xFF00;
        int toB = to & 0xFF;
        int a = lerp(fromA, toA, step, total);
        int r = lerp(fromR, toR, step, total);
        int gv = lerp(fromG, toG, step, total);
        int bv = lerp(fromB, toB, step, total);
        return (a << 24) | (r << 16) | (gv & 0xFF00) | bv;
    }

    public static int lerp(int a, int b, int step, int total) {
        // Integer division truncates toward zero, and total must be non-zero.
        return a + ((b - a) * step / total);
    }
}
