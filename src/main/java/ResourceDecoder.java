import javax.microedition.lcdui.Image;

public final class ResourceDecoder {
    public GameCanvas2 owner;
    public byte[] data;
    public byte[] buffer;
    public int position;
    public int chunkLength;
    public int count;
    public boolean skipChunks;

    public static final byte[] pngHeader = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
        0, 13, 73, 72, 68, 82, 0, 0, 0, 34,
        0, 0, 0, 96, 4, 3, 0, 0, 0, -118,
        -7, -67, -106, 0, 0, 0, 48, 80, 76, 84,
        69
    };
    
     public static final byte[] trnsChunk = {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
        -26, -40, 102
    };
     
     public static final byte[] iendChunk = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
        96, -126
    };


    public ResourceDecoder(GameCanvas2 renderer) {
        owner = renderer;
    }

    public final void loadResource(String resourceName, boolean extractPalette) {
        data = owner.loadResource(resourceName);
        buffer = new byte[11995];

        // The first 768 bytes hold the shared RGB palette.
        if (extractPalette) {
            ChipmunkScene.palette = new byte[768];

            for (int i = 0; i < 768; i++) {
                ChipmunkScene.palette[i] = data[i];
            }
            
            position += 768;
        }
    }


    // Rebuilds a 16-colour PNG from the next packed chunk.
    public final SpriteImage readImage() {
        int i;

        if (data[position] == 0 && data[position + 1] == 0) {
            position += 2;
            return null;
        }

        chunkLength = (data[position] << 7) + data[position + 1];
        position += 2;

        if (skipChunks) {
            position += chunkLength;
            return null;
        }

        for (i = 0; i < 41; i++) {
            buffer[i] = pngHeader[i];
        }

        boolean hasTransparency = false;
        int offset = 41;
        int width = data[2 + position];
        int height = data[3 + position];
        buffer[19] = (byte) width;
        buffer[23] = (byte) height;
        buffer[29] = data[4 + position];
        buffer[30] = data[5 + position];
        buffer[31] = data[6 + position];
        buffer[32] = data[7 + position];
        

        for (i = 0; i < 16; i++) {
            int paletteIndex;
            if ((paletteIndex = data[12 + i + position]) < 0) {
                paletteIndex = 256 + paletteIndex;
            }
            
            if (i == 0 && paletteIndex == 0) {
                hasTransparency = true;
            }

            buffer[41 + i * 3] = ChipmunkScene.palette[paletteIndex * 3];
            buffer[41 + i * 3 + 1] = ChipmunkScene.palette[paletteIndex * 3 + 1];
            buffer[41 + i * 3 + 2] = ChipmunkScene.palette[paletteIndex * 3 + 2];
        }

        offset += 48;
        buffer[89] = data[8 + position];
        buffer[90] = data[9 + position];
        buffer[91] = data[10 + position];
        buffer[92] = data[11 + position];
        offset += 4;
        if (hasTransparency) {
            for (i = 0; i < 13; i++) {
                buffer[93 + i] = trnsChunk[i];
            }

            offset += 13;
        }

        int dataSize = (data[position] << 7) + data[1 + position];

        for (i = 0; i < dataSize; i++) {
            buffer[offset + i] = data[28 + i + position];
        }

        offset += dataSize;

        for (i = 0; i < 12; i++) {
            buffer[offset + i] = iendChunk[i];
        }

        offset += 12;
        SpriteImage img = new SpriteImage();
        img.image = Image.createImage(buffer, 0, offset);
        position += chunkLength;
        return img;
    }


    public final void load(String resourceName) {
        data = owner.loadResource(resourceName);
    }

    public int offset;
    public short[] offsets;
    public short[] indices;
    public char[] textBuffer;


    public final void readTable() {
        count = readInt(0);
        offsets = new short[count];
        indices = new short[readInt(4)];
        offset = 8;
        int row = 0;

        for (int i = 0; i < count; i++) {
            if (data[offset] == 1) {
                indices[row] = (short) i;
                row++;
                offset++;
            }

            offsets[i] = (short) nextStringOffset();
        }

        textBuffer = new char[128];
    }


    public final int decodeString(int entry, int block) {
        int len = 0;
        short start = offsets[entry + indices[block]];

        for (; data[start + len] != 0; len++) {
            int c = data[start + len];
            textBuffer[len] = (char) (c & 127);
            if (c < 0) {
                textBuffer[len] = (char) (textBuffer[len] + 128);
            }
        }

        textBuffer[len] = '\u0000';
        return len;
    }


    public final int nextStringOffset() {
        int start = offset;

        while (data[offset] != 0) {
            offset++;
        }

        offset++;
        return start;
    }


    // Each byte carries seven high bits of its value and one low bit.
    public final int readInt(int pos) {
        return ((((data[pos] >> 1 & 127) << 0) + ((data[pos + 1] >> 1 & 127) << 8) + ((data[pos + 2] >> 1 & 127) << 16) + ((data[pos + 3] >> 1 & 127) << 24)) << 1) + (((data[pos] & 1) << 0) + ((data[pos + 1] & 1) << 8) + ((data[pos + 2] & 1) << 16) + ((data[pos + 3] & 1) << 24));
    }
    }
