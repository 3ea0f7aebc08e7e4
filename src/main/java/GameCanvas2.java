import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas2 {
    public boolean screenDirty;
    public boolean showFlag;
    public boolean useTileCache;
    public static Graphics graphics;
    public boolean soundEnabled = true;
    public int screenWidth;
    public int screenHeight;
    public int wrapHeight;
    public int originX;
    public int originY;
    public int viewWidth;
    public int viewHeight;
    public int offsetX;
    public int offsetY;
    public int wrapWidth;
    public boolean inputLocked;
    public int boxWidth;
    public int boxX;
    public int boxHeight;
    public int boxY;
    public int bufferPos;
    public byte[] buffer;
    public int bufferSize;
    public RecordStore recordStore;
    public String storeName;
    public boolean keysEnabled = true;
    public int gameAction;
    public int heldKey;
    public int currentKey;
    public int randomIndex;
    public static final byte[] shuffleTable = new byte[]{41, 67, 34, 0, 69, 24, 78, 58, 62, 64, 5, 45, 81, 27, 61, 91, 95, 42, 36, 4, 2, 53, 92, 82, 21, 16, 18, 47, 26, 71, 38, 12, 99, 35, 94, 3, 11, 22, 33, 73, 68, 44, 57, 37, 59, 23, 29, 90, 88, 6, 40, 48, 46, 70, 50, 1, 93, 84, 54, 56, 66, 76, 31, 8, 39, 15, 30, 77, 86, 72, 97, 55, 74, 52, 7, 87, 83, 9, 13, 10, 20, 96, 28, 17, 14, 51, 49, 19, 98, 89, 85, 43, 80, 79, 75, 32, 25, 60, 63, 65};
    public long frameInterval = 50L;
    public long nextFrameTime;
    public int frameDelay;
    public Sound[] sounds;
    public int soundCount;
    public int currentSound = 0;
    public int currentPriority;
    public int idleSound = 0;
    public int activeSound = 1;
    public byte fontHeight;
    public SpriteImage font;
    public byte[] glyphData;
    public byte glyphBase;
    public int glyphOffset;
    public byte charSpacing;
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = screenWidth;
    public int clipHeight = screenHeight;
    public int lastAdvance;
    public char[] charBuffer;
    public char[] digitBuffer;
    public boolean bypassClip;
    public boolean caretPending;
    public boolean loading = true;
    public int initStage = 2;
    public int frameCounter = 0;
    public int tickDivisor = 10;
    public boolean showBorder = true;
    public boolean redrawBackground;
    public ResourceDecoder textReader;
    public int menuStep;
    public int textBlock;
    public int charIndex;
    public int penX;
    public int penY;
    public int readPos;
    public boolean fastScroll;
    public int marginX;
    public int headerBottom;
    public int rowStep;
    public int extraSpacing;
    public int scrollCount;
    public int lineStartX;
    public int lineStartY;
    public boolean centeredText;
    public boolean shadowOn;
    public int itemCount;
    public int maxItems = 8;
    public byte[] itemIds;
    public byte itemType;
    public int selectedItem;
    public int pendingAction;
    public int bounceTimer;
    public int scrollY;
    public boolean scrollEnabled;
    public boolean drawFrame = true;
    public int frameX;
    public int frameY;
    public int frameW;
    public int frameH;
    public int itemSpacing;
    public int itemX;
    public int itemY;
    public boolean singleItemMode;
    public int tickCount;
    public int doneId;
    public int cancelId;
    public int speedInit = 1000;
    public int stepFrames = 4;
    public int easeDivisor = 1;
    public char[] inputBuffer;
    public int inputLength;
    public int keyHoldCount;
    public int caretBlink;
    public int maxInputLength = 7;
    public int inputX;
    public int inputY;
    public int caretX;
    public int slotCount;
    public int[] scoreTable;
    public char[][] nameTable;
    public char[] keyChars;
    public byte[] keyCharCounts;
    public int[] keyCodes;
    public byte selectedSlot = -1;
    public char[] defaultName;
    public int blinkCounter;
    public int currentScore;
    public int rowCount;
    public GameBoard screenManager;
    public int pendingScreen;
    public int titleX;
    public int titleY;
    public int rowHeight = 16;
    public int scrollOffset;
    public int frameTicks;
    public int layoutStyle = 0;
    public boolean skipFirstSlot;
    public int menuX;
    public int lineSpacing;

    public GameCanvas2() {
        this.keyChars = new char[]{97, 100, 103, 106, 109, 112, 116, 119, 32};
        this.keyCharCounts = new byte[]{3, 3, 3, 3, 3, 4, 3, 4, 1};
        this.keyCodes = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
        this.defaultName = new char[]{83, 99, 111, 114, 101, 0};
        Runtime.getRuntime().gc();
        this.showFlag = false;
        this.useTileCache = true;
    }

    public static final void setColor(int color) {
        graphics.setColor(color);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        if (width < 1 || height < 1) {
            return;
        }
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public final int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public final boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public final void initLayout() {
        GameCanvas.introFrames = 2;
        GameCanvas.offsetX = (GameCanvas.width - this.screenWidth) / 2;
        GameCanvas.offsetY = (GameCanvas.height - this.screenHeight) / 2;
        this.lineSpacing = this.screenHeight / 13;
        this.titleX = this.boxX + this.boxWidth / 2;
        this.titleY = this.boxY + this.boxHeight / 2 - 9;
        this.rowHeight = this.boxHeight / 3;
    }

    public final void initScreenBounds() {
        this.screenWidth = GameCanvas.width;
        this.screenHeight = GameCanvas.height;
        if (this.screenWidth > 240) {
            this.screenWidth = 240;
        }
        if (this.screenHeight > 320) {
            this.screenHeight = 320;
        }
        this.originX = 0;
        this.originY = 0;
        this.viewWidth = this.screenWidth;
        this.viewHeight = this.screenHeight;
        this.offsetX = 0;
        this.offsetY = 0;
        this.wrapWidth = this.screenWidth;
        this.wrapHeight = this.screenHeight;
        this.inputLocked = false;
        this.boxWidth = 160;
        this.boxX = (this.screenWidth - this.boxWidth) / 2;
        this.boxHeight = 78;
        this.boxY = this.screenHeight - this.boxHeight - 20;
        this.initLayout();
    }

    public final void beginRecordBuffer(String name, int size) {
        this.bufferSize = size;
        this.buffer = new byte[this.bufferSize];
        this.bufferPos = 0;
        this.storeName = name;
    }

    public final void writeByte(byte value) {
        this.buffer[this.bufferPos] = value;
        ++this.bufferPos;
    }

    // Stores the value as four 7-bit groups, lowest first.
    public final void writeInt(int value) {
        this.writeByte((byte)(value >> 0 & 127));
        this.writeByte((byte)(value >> 7 & 127));
        this.writeByte((byte)(value >> 14 & 127));
        this.writeByte((byte)(value >> 21 & 127));
    }

    public final void saveRecords() {
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (RecordStoreException e) {
            return;
        }
        int records = 0;
        try {
            records = this.recordStore.getNumRecords();
        }
        catch (RecordStoreException e) {
            this.closeStore();
            return;
        }
        if (records == 0) {
            try {
                this.recordStore.addRecord(this.buffer, 0, this.bufferSize);
            }
            catch (RecordStoreException e) {
                this.closeStore();
                return;
            }
        } else {
            try {
                this.recordStore.setRecord(1, this.buffer, 0, this.bufferSize);
            }
            catch (RecordStoreException e) {
                this.closeStore();
                return;
            }
        }
        try {
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {
            return;
        }
        this.buffer = null;
    }

    public final boolean loadRecord(String name, int size) {
        this.bufferPos = 0;
        this.buffer = new byte[size];
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore(name, false);
        }
        catch (RecordStoreException e) {
            return false;
        }
        if (this.recordStore == null) {
            return false;
        }
        try {
            this.recordStore.getRecord(1, this.buffer, 0);
            return true;
        }
        catch (RecordStoreException e) {
            this.closeStore();
            return false;
        }
    }

    public final byte readByte() {
        byte value = this.buffer[this.bufferPos];
        ++this.bufferPos;
        return value;
    }

    public final int readInt() {
        int value = this.readByte();
        value += this.readByte() << 7;
        value += this.readByte() << 14;
        value += this.readByte() << 21;
        return value;
    }

    public final void closeStore() {
        this.buffer = null;
        try {
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {
            return;
        }
    }

    public final void setKey(int keyCode) {
        if (!this.keysEnabled) {
            return;
        }
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        byte key = (byte)keyCode;
        this.heldKey = key;
        this.currentKey = key;
        this.refreshKeyMapping();
    }

    public final void clearKey(int keyCode) {
        if (!this.keysEnabled) {
            return;
        }
        this.heldKey = 0;
        this.refreshKeyMapping();
    }

    public final void refreshKeyMapping() {
        this.mapKeyToAction();
    }

    public final void mapKeyToAction() {
        this.gameAction = 0;
        if (this.currentKey == Canvas.KEY_NUM5 || this.currentKey == 6 || this.currentKey == 5) {
            this.gameAction = 5;
        }
        if (this.currentKey == Canvas.KEY_NUM4 || this.currentKey == 3) {
            this.gameAction = 1;
        }
        if (this.currentKey == Canvas.KEY_NUM6 || this.currentKey == 4) {
            this.gameAction = 2;
        }
        if (this.currentKey == Canvas.KEY_NUM2 || this.currentKey == 1) {
            this.gameAction = 3;
        }
        if (this.currentKey == Canvas.KEY_NUM8 || this.currentKey == 2) {
            this.gameAction = 4;
        }
        if (this.currentKey == 7 || this.currentKey == 7) {
            this.gameAction = 6;
        }
        if (this.currentKey == Canvas.KEY_NUM7) {
            this.gameAction = 7;
        }
        if (this.currentKey == 8) {
            this.gameAction = 8;
        }
    }

    public final int nextRandom(int range) {
        ++this.randomIndex;
        this.randomIndex %= 100;
        return shuffleTable[this.randomIndex] % range;
    }

    public final void waitFrame() {
        long now = System.currentTimeMillis();
        if (now > this.nextFrameTime + this.frameInterval) {
            this.frameDelay = (int)(now - this.nextFrameTime);
            this.nextFrameTime = now;
            return;
        }
        if (now < this.nextFrameTime) {
            this.nextFrameTime = now;
        }
        while (now < this.nextFrameTime + this.frameInterval) {
            now = System.currentTimeMillis();
        }
        this.frameDelay = (int)(now - this.nextFrameTime);
        this.nextFrameTime += this.frameInterval;
    }

    // Reads a three-byte length header, then that many bytes XORed with 0x7f.
    public final byte[] loadResource(String name) {
        InputStream inputStream = this.getClass().getResourceAsStream(name);
        int length = 0;
        try {
            int value = inputStream.read();
            length = (byte)value;
            value = inputStream.read();
            length += value << 7;
            value = inputStream.read();
            length += value << 7 << 7;
        }
        catch (IOException e) {
        }
        byte[] data = new byte[length];
        for (int i = 0; i < length; ++i) {
            try {
                data[i] = (byte)inputStream.read();
                data[i] = (byte)(data[i] ^ 127);
            }
            catch (IOException e) {}
        }
        try {
            inputStream.close();
        }
        catch (IOException e) {
        }
        return data;
    }

    public final void loadSounds(String name) {
        ResourceDecoder resourceDecoder = new ResourceDecoder(this);
        resourceDecoder.load(name);
        this.soundCount = resourceDecoder.data[0];
        this.sounds = new Sound[this.soundCount];
        int pos = 1;
        for (int i = 0; i < this.soundCount; ++i) {
            int size = resourceDecoder.readInt(pos);
            pos += 4;
            if (size == 0) continue;
            byte format = resourceDecoder.data[pos];
            ++pos;
            byte[] data = new byte[size];
            for (int j = 0; j < size; ++j) {
                data[j] = resourceDecoder.data[pos + j];
            }
            pos += size;
            try {
                switch (format) {
                    case 1: {
                        this.sounds[i] = new Sound(data, 5);
                        continue;
                    }
                    case 2: {
                        this.sounds[i] = new Sound(data, 1);
                        continue;
                    }
                }
                continue;
            }
            catch (Exception e) {
                this.sounds[i] = null;
            }
        }
        this.soundEnabled = true;
    }

    public final void playSound(int index, int priority, boolean interrupt) {
        if (!this.soundEnabled) {
            return;
        }
        if (index >= this.soundCount) {
            return;
        }
        if (this.sounds[index] == null) {
            return;
        }
        if (this.sounds[this.currentSound].getState() == 0) {
            if (priority < this.currentPriority) {
                return;
            }
            if (priority == this.currentPriority && !interrupt) {
                return;
            }
            this.sounds[this.currentSound].stop();
        }
        this.sounds[index].play(1);
        this.currentSound = index;
        this.currentPriority = priority;
    }

    public final void stopSound() {
        if (this.currentSound >= 0 && this.sounds[this.currentSound].getState() == 0) {
            this.sounds[this.currentSound].stop();
        }
    }

    public final void allocateCharBuffers() {
        this.charBuffer = new char[128];
        this.digitBuffer = new char[16];
    }

    public final void setFontData(SpriteImage image, byte[] glyphs, int height, int base, int offset, int spacing) {
        this.fontHeight = (byte)height;
        this.font = image;
        this.glyphData = glyphs;
        this.glyphBase = (byte)base;
        this.glyphOffset = offset;
        this.charSpacing = (byte)spacing;
    }

    public final int loadFontGlyphs(SpriteImage image, ResourceDecoder decoder, int pos) {
        byte glyphCount = decoder.data[pos];
        ++pos;
        byte height = decoder.data[pos];
        ++pos;
        byte spacing = decoder.data[pos];
        ++pos;
        byte base = decoder.data[pos];
        ++pos;
        int offset = decoder.data[pos];
        ++pos;
        if (offset < 0) {
            offset = (offset & 127) + 128;
        }
        byte[] glyphs = new byte[glyphCount * 3];
        for (int i = 0; i < glyphCount * 3; ++i) {
            glyphs[i] = decoder.data[pos];
            ++pos;
        }
        this.setFontData(image, glyphs, height, base, offset, spacing);
        return pos;
    }

    public final int drawChar(char c, int x, int y) {
        int glyphY;
        if (c == '^') {
            this.caretPending = true;
            return 0;
        }
        // Codes below '\n' draw a mark centered over the previous glyph without advancing.
        if (c < '\n') {
            c += this.glyphOffset;
            int glyph = c - this.glyphBase;
            glyphY = this.glyphData[glyph * 3 + 1];
            if (glyphY < 0) {
                glyphY = (glyphY & 127) + 128;
            }
            x = x - (this.lastAdvance + this.glyphData[glyph * 3 + 2]) / 2 - this.charSpacing;
            setClip(x, y, this.glyphData[glyph * 3 + 2], this.fontHeight);
            clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.font.draw(x - this.glyphData[glyph * 3], y - glyphY, 0);
            setClip(0, 0, this.screenWidth, this.screenHeight);
            return 0;
        }
        if (!this.bypassClip) {
            if (y > this.clipY + this.clipHeight - 3) {
                return 0;
            }
            if (y < this.clipY - this.fontHeight + 3) {
                return 0;
            }
        }
        this.bypassClip = false;
        int glyph = c - this.glyphBase;
        if (this.caretPending) {
            this.caretPending = false;
            glyph += 63;
        }
        setClip(x, y, this.glyphData[glyph * 3 + 2], this.fontHeight);
        clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        glyphY = this.glyphData[glyph * 3 + 1];
        if (glyphY < 0) {
            glyphY = (glyphY & 127) + 128;
        }
        this.font.draw(x - this.glyphData[glyph * 3], y - glyphY, 0);
        setClip(0, 0, this.screenWidth, this.screenHeight);
        this.lastAdvance = this.glyphData[glyph * 3 + 2];
        return this.lastAdvance + this.charSpacing;
    }

    public final int drawText(char[] text, int x, int y, int anchor) {
        int i = 0;
        int startX = x;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.fontHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.fontHeight / 2;
        }
        if (y > this.clipY + this.clipHeight - 3) {
            return 0;
        }
        if (y < this.clipY - this.fontHeight + 3) {
            return 0;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.textWidth(text) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.textWidth(text);
        }
        while (text[i] != '\u0000') {
            this.bypassClip = true;
            x += this.drawChar(text[i], x, y);
            ++i;
        }
        return x - startX;
    }

    public final int formatInt(int value, int flags) {
        int length = 0;
        if ((flags & 1) != 0) {
            this.digitBuffer[length] = 37;
            ++length;
        }
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value *= -1;
            flags |= 4;
            flags -= 4;
        }
        if (value == 0) {
            this.digitBuffer[length] = 48;
            ++length;
        } else {
            while (value != 0) {
                int digit = value % 10;
                this.digitBuffer[length] = (char)(48 + digit);
                ++length;
                value /= 10;
            }
        }
        if ((flags & 2) != 0 && length == 1) {
            this.digitBuffer[length] = 48;
            ++length;
        }
        if ((flags & 4) != 0) {
            this.digitBuffer[length] = 43;
            ++length;
        }
        if (negative) {
            this.digitBuffer[length] = 45;
            ++length;
        }
        for (int i = 0; i < length; ++i) {
            this.charBuffer[i] = this.digitBuffer[length - i - 1];
        }
        this.charBuffer[length] = 0;
        return length;
    }

    public final int drawNumber(int value, int x, int y, int anchor, int flags) {
        this.formatInt(value, flags);
        return this.drawText(this.charBuffer, x, y, anchor);
    }

    public final void drawTime(int seconds, int x, int y) {
        x += this.drawNumber(seconds / 60, x, y, 0, 0);
        x += this.drawChar(':', x, y);
        this.drawNumber(seconds % 60, x, y, 0, 2);
    }

    public final int charWidth(char c) {
        return this.glyphData[(c - this.glyphBase) * 3 + 2] + this.charSpacing;
    }

    public final int textWidth(char[] text) {
        int width = 0;
        for (int i = 0; text[i] != '\u0000'; ++i) {
            int c = text[i];
            if (c == 94) {
                c = text[++i];
                c += 63;
            }
            if (c <= 30) continue;
            width += this.glyphData[(c - this.glyphBase) * 3 + 2] + this.charSpacing;
        }
        return width;
    }

    public final void setClipRegion(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    public final int drawTextFrom(ResourceDecoder decoder, int entry, int block, int x, int y, int anchor) {
        decoder.decodeString(entry, block);
        return this.drawText(decoder.textBuffer, x, y, anchor);
    }

    public final void drawLoadingFrame(boolean done) {
        if (this.initStage == 2) {
            this.drawSplash();
            this.nextFrameTime = System.currentTimeMillis();
            this.initStage = 1;
        }
        ++this.frameCounter;
        setColor(0x0000FF);
        if (this.useTileCache) {
            setColor(0x009966);
        }
        if (this.showFlag) {
            setColor(0x990000);
        }
        fillRect(0, this.screenHeight - 6, (this.screenWidth / this.tickDivisor + 1) * this.frameCounter, 4);
        if (done) {
            this.currentKey = 0;
            this.loading = false;
            this.waitFrame();
        }
    }

    public final void drawSplash() {
        int centerY = this.screenHeight / 2;
        setColor(0xFFFFFF);
        fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.showBorder) {
            setColor(0x9593CF);
            fillRect(0, centerY - 18, this.screenWidth, 21);
        }
        SpriteImage logo = new SpriteImage("/kailab.img");
        logo.draw(this.screenWidth / 2, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void setMenuBlock(int block) {
        this.textBlock = block;
        this.readPos = 0;
        this.menuStep = 0;
        this.extraSpacing = 0;
        this.scrollCount = 0;
        this.lineStartX = this.marginX;
        this.lineStartY = this.headerBottom;
        this.centeredText = false;
        this.shadowOn = false;
    }

    public final void setTextLayout(int left, int top, int bottom, int lines) {
        this.marginX = left;
        this.headerBottom = top;
        this.rowStep = (bottom - top - this.fontHeight) / (lines - 1);
    }

    // Types out the current text block one character per call. Lines are separated by
    // '\0', pages end with '_', the block ends with '$'; "[[n" sequences are layout commands.
    public final boolean advanceText() {
        this.frameInterval = 20L;
        if (this.menuStep > 0 && (!this.fastScroll || this.menuStep == 2)) {
            if (this.gameAction == 5 || this.gameAction == 4) {
                while (this.textReader.textBuffer[0] != '_' && this.textReader.textBuffer[0] != '$') {
                    ++this.readPos;
                    this.textReader.decodeString(this.readPos, this.textBlock);
                }
                if (this.textReader.textBuffer[0] != '$') {
                    ++this.readPos;
                    this.textReader.decodeString(this.readPos, this.textBlock);
                }
                if (this.textReader.textBuffer[0] == '$') {
                    this.playSound(this.activeSound, 10, true);
                    return true;
                }
                this.menuStep = 0;
                this.redrawBackground = true;
                ++this.scrollCount;
                this.playSound(this.idleSound, 10, true);
            }
            if (this.gameAction == 6) {
                return true;
            }
        }
        switch (this.menuStep) {
            case 0: {
                this.textReader.decodeString(this.readPos, this.textBlock);
                if (this.textReader.textBuffer[0] == '[' && this.textReader.textBuffer[1] == '[') {
                    char c = this.textReader.textBuffer[2];
                    if (c == '1') {
                        this.centeredText = true;
                        ++this.readPos;
                    }
                    if (c == '2') {
                        this.centeredText = true;
                        ++this.readPos;
                    }
                }
                if (this.centeredText) {
                    // Center the page on its widest line.
                    char c = '\0';
                    int line = this.readPos;
                    int widest = 0;
                    while (c != '_') {
                        this.textReader.decodeString(line, this.textBlock);
                        int width = this.textWidth(this.textReader.textBuffer);
                        if (width > widest) {
                            widest = width;
                        }
                        c = this.textReader.textBuffer[0];
                        ++line;
                    }
                    this.lineStartX = (this.screenWidth - widest) / 2;
                    this.textReader.decodeString(this.readPos, this.textBlock);
                }
                this.charIndex = 0;
                this.penX = this.lineStartX;
                this.penY = this.lineStartY;
                ++this.menuStep;
                return false;
            }
            case 1: {
                this.textReader.decodeString(this.readPos, this.textBlock);
                char c = this.textReader.textBuffer[this.charIndex];
                if (c == '_') {
                    this.menuStep = 2;
                    break;
                }
                if (c == '[' && this.textReader.textBuffer[this.charIndex + 1] == '[') {
                    char c2 = this.textReader.textBuffer[this.charIndex + 2];
                    this.charIndex += 3;
                    if (c2 == '2') {
                        ++this.readPos;
                        this.charIndex = 0;
                        this.textReader.decodeString(this.readPos, this.textBlock);
                        int width = this.textWidth(this.textReader.textBuffer);
                        this.penX = (this.screenWidth - width) / 2;
                    }
                    if (c2 == '3') {
                        this.shadowOn = true;
                    }
                    if (c2 == '4') {
                        this.shadowOn = false;
                    }
                    break;
                }
                if (c == '\0') {
                    this.penX = this.lineStartX;
                    this.penY += this.rowStep + this.extraSpacing;
                    ++this.readPos;
                    this.textReader.decodeString(this.readPos, this.textBlock);
                    this.charIndex = 0;
                    break;
                }
                if (this.shadowOn) {
                    this.drawChar(this.textReader.textBuffer[this.charIndex], this.penX, this.penY);
                    ++this.penX;
                }
                this.penX += this.drawChar(this.textReader.textBuffer[this.charIndex], this.penX, this.penY);
                ++this.charIndex;
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    public final void beginItemList(int type) {
        this.itemCount = 0;
        this.selectedItem = 0;
        this.pendingAction = -1;
        this.itemType = (byte)type;
        this.itemIds = new byte[this.maxItems];
        this.scrollY = this.itemY;
        this.tickCount = 0;
    }

    public final void addItem(int id) {
        this.itemIds[this.itemCount] = (byte)id;
        ++this.itemCount;
    }

    public final void drawItems(int color) {
        ++this.tickCount;
        this.frameInterval = 20L;
        boolean visible = true;
        if (this.speedInit == 1000 && this.tickCount == 3) {
            if (this.frameDelay < 20) {
                this.frameDelay = 20;
            }
            if (this.frameDelay > 200) {
                this.frameDelay = 200;
            }
            this.easeDivisor = 3;
            if (this.frameDelay > 60) {
                this.easeDivisor = 2;
            }
            if (this.frameDelay > 120) {
                this.easeDivisor = 1;
            }
            this.speedInit = 200 / this.frameDelay;
            this.stepFrames = 100 / this.frameDelay;
            if (this.stepFrames < 2) {
                this.stepFrames = 2;
            }
        }
        setColor(color);
        setClip(this.frameX, this.frameY, this.frameW, this.frameH);
        if (this.drawFrame) {
            fillRect(this.frameX, this.frameY, this.frameW, this.frameH);
        }
        this.setClipRegion(this.frameX, this.frameY, this.frameW, this.frameH);
        if (this.bounceTimer > 0) {
            if (this.bounceTimer % this.stepFrames < this.stepFrames / 2) {
                visible = false;
            }
            --this.bounceTimer;
            if (this.bounceTimer == 0) {
                this.pendingAction = this.itemIds[this.selectedItem];
                return;
            }
        }
        int x = this.itemX;
        int y = this.itemY;
        if (this.singleItemMode) {
            if (!visible) {
                y += 400;
            }
            int width = this.drawTextFrom(this.textReader, this.itemIds[this.selectedItem], this.itemType, x, y, Graphics.TOP | Graphics.HCENTER);
            if (this.bounceTimer == 0) {
                if (this.tickCount < 0) {
                    width += 3;
                }
                if (this.tickCount > this.speedInit) {
                    this.tickCount *= -1;
                }
                int arrowWidth = this.drawChar('<', x + width, y);
                this.drawChar('>', x - width - arrowWidth, y);
            }
        } else {
            int centered = this.selectedItem;
            if (centered < 1) {
                centered = 1;
            }
            if (centered >= this.itemCount - 1) {
                centered = this.itemCount - 1 - 1;
            }
            int targetY = this.itemY - centered * this.itemSpacing;
            this.scrollY -= (this.scrollY - targetY) / this.easeDivisor;
            if (this.scrollY > targetY) {
                --this.scrollY;
            }
            if (this.scrollY < targetY) {
                ++this.scrollY;
            }
            if (!this.scrollEnabled) {
                this.scrollY = this.itemY;
            }
            for (int i = 0; i < this.itemCount; ++i) {
                int rowY = this.scrollY + i * this.itemSpacing;
                if (!visible && i == this.selectedItem) {
                    rowY += 400;
                }
                int width = this.drawTextFrom(this.textReader, this.itemIds[i], this.itemType, x, rowY, Graphics.TOP | Graphics.HCENTER);
                if (i != this.selectedItem || this.bounceTimer != 0) continue;
                if (this.tickCount < 0) {
                    width += 3;
                }
                if (this.tickCount > this.speedInit) {
                    this.tickCount *= -1;
                }
                int arrowWidth = this.drawChar('<', x + width, rowY);
                this.drawChar('>', x - width - arrowWidth, rowY);
            }
        }
        if (this.bounceTimer > 0) {
            this.redrawBackground = false;
            return;
        }
        if (this.gameAction == 4 || this.gameAction == 2) {
            ++this.selectedItem;
            if (this.selectedItem >= this.itemCount) {
                this.selectedItem = this.itemCount - 1;
            }
            this.playSound(this.idleSound, 10, true);
        }
        if (this.gameAction == 3 || this.gameAction == 1) {
            --this.selectedItem;
            if (this.selectedItem < 0) {
                this.selectedItem = 0;
            }
            this.playSound(this.idleSound, 10, true);
        }
        if (this.gameAction == 5) {
            this.bounceTimer = this.stepFrames * 5 + this.stepFrames / 2;
            this.gameAction = 0;
            this.heldKey = 0;
            if (this.itemIds[this.selectedItem] == this.doneId || this.itemIds[this.selectedItem] == this.cancelId) {
                this.bounceTimer = 0;
                this.pendingAction = this.itemIds[this.selectedItem];
                return;
            }
            this.playSound(this.activeSound, 10, true);
        }
    }

    public final void initInput() {
        this.inputLength = 0;
        this.keyHoldCount = 30;
        this.inputBuffer = new char[256];
        this.caretX = this.inputX;
    }

    // Multi-tap name entry: repeated presses of a key within 20 frames cycle the last letter.
    public final boolean updateNameEntry(int color) {
        this.frameInterval = 50L;
        ++this.keyHoldCount;
        if (this.keyHoldCount > 30) {
            this.keyHoldCount = 30;
        }
        if (this.inputLength < this.maxInputLength || this.keyHoldCount < 20) {
            for (int i = 0; i < 9; ++i) {
                if (this.currentKey != this.keyCodes[i]) continue;
                this.playSound(this.idleSound, 10, true);
                boolean cycled = false;
                if (this.keyHoldCount < 20 && this.inputLength > 0) {
                    for (int j = 0; j < this.keyCharCounts[i]; ++j) {
                        if (this.inputBuffer[this.inputLength - 1] != (char)(this.keyChars[i] + j)) continue;
                        int width = 1 + this.charWidth(this.inputBuffer[this.inputLength - 1]);
                        this.caretX -= width;
                        setColor(color);
                        fillRect(this.caretX, this.inputY, width + 20, this.fontHeight);
                        if (j == this.keyCharCounts[i] - 1) {
                            this.inputBuffer[this.inputLength - 1] = this.keyChars[i];
                        } else {
                            this.inputBuffer[this.inputLength - 1] = (char)(this.keyChars[i] + j + 1);
                        }
                        j = this.keyCharCounts[i];
                        cycled = true;
                        this.caretBlink = 0;
                        this.caretX += 1 + this.drawChar(this.inputBuffer[this.inputLength - 1], this.caretX, this.inputY);
                    }
                }
                if (!cycled && this.inputLength < this.maxInputLength) {
                    this.inputBuffer[this.inputLength] = this.keyChars[i];
                    setColor(color);
                    fillRect(this.caretX, this.inputY, 20, this.fontHeight);
                    this.caretX += 1 + this.drawChar(this.inputBuffer[this.inputLength], this.caretX, this.inputY);
                    ++this.inputLength;
                    this.caretBlink = 0;
                }
                this.keyHoldCount = 0;
            }
        }
        if ((this.currentKey == Canvas.KEY_STAR || this.currentKey == 7 || this.currentKey == 8) && this.inputLength > 0) {
            int width = 1 + this.charWidth(this.inputBuffer[this.inputLength - 1]);
            this.caretX -= width;
            setColor(color);
            fillRect(this.caretX, this.inputY, width + 20, this.fontHeight);
            this.inputBuffer[this.inputLength - 1] = 0;
            --this.inputLength;
            this.caretBlink = 0;
        }
        if (this.currentKey == 4) {
            this.keyHoldCount = 30;
        }
        if (this.currentKey != Canvas.KEY_POUND && this.currentKey != 6 && this.currentKey != 5 || this.inputLength == 0) {
            ++this.caretBlink;
            if (this.caretBlink % 6 > 2) {
                this.drawChar('<', this.caretX + 2, this.inputY);
            } else {
                setColor(color);
                fillRect(this.caretX, this.inputY, 20, this.fontHeight);
            }
            return false;
        }
        this.playSound(this.activeSound, 10, true);
        setColor(color);
        fillRect(this.caretX, this.inputY, 20, this.fontHeight);
        return true;
    }

    public final void initNameTable() {
        this.rowCount = 8;
        this.slotCount = this.rowCount;
        this.nameTable = new char[8][8];
        this.scoreTable = new int[8];
        for (int i = 0; i < this.slotCount; ++i) {
            int length = 0;
            while (this.defaultName[length] != '\u0000') {
                this.nameTable[i][length] = this.defaultName[length];
                ++length;
            }
            this.nameTable[i][length] = (char)(49 + i);
            this.nameTable[i][length + 1] = 0;
            this.scoreTable[i] = 0;
        }
    }

    public final boolean updateScoreEntry(int color) {
        if (this.advanceText()) {
            this.selectedSlot = -1;
            return true;
        }
        if (this.menuStep < 2) {
            return false;
        }
        this.frameInterval = 50L;
        int indent = this.screenWidth / 20;
        if (this.menuStep == 2) {
            ++this.menuStep;
            return false;
        }
        int top = this.headerBottom + this.rowStep * 7 / 4;
        int bottom = this.screenHeight - this.headerBottom;
        int spacing = (bottom - top) / this.rowCount;
        if (this.menuStep == 3) {
            for (int i = 0; i < this.slotCount; ++i) {
                int y = top + spacing * i;
                this.drawNumber(this.scoreTable[i], this.screenWidth - this.marginX - indent, y, Graphics.RIGHT, 0);
                this.drawText(this.nameTable[i], this.marginX + indent, y, 0);
            }
            ++this.menuStep;
        }
        if (this.menuStep == 4 && this.selectedSlot != -1) {
            ++this.blinkCounter;
            int y = top + spacing * this.selectedSlot;
            if (this.blinkCounter == 2) {
                setColor(color);
                fillRect(this.marginX, y - 1, this.screenWidth - this.marginX - this.marginX, this.fontHeight + 2);
            }
            if (this.blinkCounter >= 4) {
                this.blinkCounter = 0;
                this.drawNumber(this.scoreTable[this.selectedSlot], this.screenWidth - this.marginX - indent, y, Graphics.RIGHT, 0);
                this.drawText(this.nameTable[this.selectedSlot], this.marginX + indent, y, 0);
            }
        }
        return false;
    }

    public final boolean tickText() {
        if (this.redrawBackground) {
            this.screenManager.drawBackground();
            this.redrawBackground = false;
        }
        return this.advanceText();
    }

    public final void updateScreenAction() {
        this.singleItemMode = false;
        this.drawItems(0xFFFFFF);
        this.setClipRegion(0, 0, this.screenWidth, this.screenHeight);
        if (this.gameAction == 6) {
            this.screenManager.ready = false;
            this.screenManager.changed = false;
            return;
        }
        if (this.screenDirty) {
            this.screenManager.ready = false;
        }
        switch (this.pendingAction) {
            case 4: {
                this.soundEnabled = false;
                this.itemIds[this.selectedItem] = 5;
                this.pendingAction = -1;
                this.stopSound();
                return;
            }
            case 5: {
                this.soundEnabled = true;
                this.itemIds[this.selectedItem] = 4;
                this.pendingAction = -1;
                return;
            }
            case 9: {
                this.screenManager.ready = false;
                this.screenManager.changed = false;
                return;
            }
            case 10: {
                this.screenManager.changed = false;
                this.screenManager.showScreen(0, true);
                return;
            }
        }
    }

    public final void setScreen(int screen, boolean wipe) {
        this.scrollEnabled = true;
        this.setClipRegion(0, 0, this.screenWidth, this.screenHeight);
        this.frameInterval = 50L;
        if (wipe) {
            this.pendingScreen = screen;
            screen = 1;
        }
        this.screenManager.screen = screen;
        this.redrawBackground = true;
        switch (this.screenManager.screen) {
            case -1: {
                this.screenManager.ready = false;
                this.stopSound();
                return;
            }
            case 0: {
                this.itemX = this.titleX;
                this.itemY = this.titleY;
                this.beginItemList(0);
                this.frameX = this.boxX;
                this.frameY = this.boxY;
                this.frameW = this.boxWidth;
                this.frameH = this.boxHeight;
                this.itemSpacing = this.rowHeight;
                if (this.layoutStyle == 0) {
                    this.addItem(0);
                    this.addItem(1);
                }
                if (this.layoutStyle == 1) {
                    if (!this.skipFirstSlot) {
                        this.addItem(0);
                    }
                    this.addItem(1);
                }
                if (this.layoutStyle == 2) {
                    this.addItem(0);
                }
                this.addItem(2);
                this.addItem(3);
                if (this.soundEnabled) {
                    this.addItem(4);
                } else {
                    this.addItem(5);
                }
                this.addItem(6);
                this.addItem(7);
                return;
            }
            case 1: {
                this.scrollOffset = 0;
                return;
            }
            case 2: {
                this.setMenuBlock(1);
                return;
            }
            case 3: {
                this.setMenuBlock(2);
                return;
            }
            case 4: {
                this.setMenuBlock(5);
                this.menuX = (this.screenWidth - 160) / 2;
                this.inputX = this.menuX + 10;
                this.inputY = 75;
                this.initInput();
                return;
            }
            case 5: {
                this.setMenuBlock(3);
                return;
            }
            case 6: {
                this.setMenuBlock(6);
                return;
            }
            case 7: {
                this.setMenuBlock(4);
                return;
            }
            case 8: {
                return;
            }
        }
    }

    public final boolean updateScreen() {
        ++this.frameTicks;
        this.frameInterval = 50L;
        this.singleItemMode = this.inputLocked;
        if (this.screenManager.changed) {
            this.screenManager.flushState();
            return true;
        }
        if (this.screenDirty) {
            this.screenManager.showScreen(this.screenManager.screen, false);
            this.screenDirty = false;
            return false;
        }
        switch (this.screenManager.screen) {
            case 0: {
                boolean redrawing = this.redrawBackground;
                if (this.redrawBackground) {
                    this.screenManager.drawBoard();
                    this.redrawBackground = false;
                }
                if (!redrawing) {
                    this.drawItems(0xFFFFFF);
                }
                this.setClipRegion(0, 0, this.screenWidth, this.screenHeight);
                switch (this.pendingAction) {
                    case 0:
                    case 1: {
                        this.screenManager.showScreen(-1, true);
                        ChipmunkScene.redrawPending = true;
                        return false;
                    }
                    case 2: {
                        this.screenManager.showScreen(5, false);
                        return false;
                    }
                    case 3: {
                        this.screenManager.showScreen(2, false);
                        return false;
                    }
                    case 4: {
                        this.soundEnabled = false;
                        this.itemIds[this.selectedItem] = 5;
                        this.pendingAction = -1;
                        this.screenManager.saveGame();
                        this.stopSound();
                        return false;
                    }
                    case 5: {
                        this.soundEnabled = true;
                        this.itemIds[this.selectedItem] = 4;
                        this.pendingAction = -1;
                        this.screenManager.saveGame();
                        return false;
                    }
                    case 6: {
                        this.screenManager.showScreen(3, false);
                        return false;
                    }
                    case 7: {
                        this.screenManager.showScreen(8, true);
                        return false;
                    }
                }
                return false;
            }
            case 1: {
                int step = this.screenWidth / 15 + 1;
                setColor(0);
                fillRect(this.scrollOffset, 0, step, this.screenHeight);
                this.scrollOffset += step;
                if (this.scrollOffset > this.screenWidth + step) {
                    this.screenManager.showScreen(this.pendingScreen, false);
                }
                return false;
            }
            case 2: 
            case 3: {
                if (this.tickText()) {
                    this.screenManager.showScreen(0, true);
                }
                return false;
            }
            case 4: {
                int previousStep = this.menuStep;
                if (this.menuStep < 2) {
                    this.fastScroll = true;
                    this.tickText();
                    this.fastScroll = false;
                }
                if (previousStep == 1 && this.menuStep == 2) {
                    this.screenManager.drawFrame(this.menuX, 70, 160, 28);
                }
                if (this.menuStep != 2) {
                    return false;
                }
                if (this.updateNameEntry(0xFFFFFF)) {
                    if (this.selectedSlot == -1) {
                        this.selectedSlot = 1;
                    }
                    this.scoreTable[this.selectedSlot] = this.currentScore;
                    for (int i = 0; i < 8; ++i) {
                        this.nameTable[this.selectedSlot][i] = this.inputBuffer[i];
                    }
                    this.screenManager.saveGame();
                    this.screenManager.showScreen(5, true);
                }
                return false;
            }
            case 5: {
                if (this.redrawBackground) {
                    this.screenManager.drawBackground();
                    this.redrawBackground = false;
                }
                if (this.menuStep == 3) {
                    int top = this.headerBottom + this.rowStep * 3 / 2;
                    this.screenManager.drawFrame(this.marginX, top, this.screenWidth - this.marginX * 2, this.screenHeight - this.headerBottom - top);
                }
                if (this.updateScoreEntry(0xFFFFFF)) {
                    this.screenManager.showScreen(0, true);
                }
                return false;
            }
            case 6: {
                if (this.tickText()) {
                    for (byte slot = 0; slot < this.slotCount; ++slot) {
                        if (this.currentScore <= this.scoreTable[slot]) continue;
                        for (int i = this.slotCount - 1; i > slot; --i) {
                            this.scoreTable[i] = this.scoreTable[i - 1];
                            for (int j = 0; j < 8; ++j) {
                                this.nameTable[i][j] = this.nameTable[i - 1][j];
                            }
                        }
                        this.scoreTable[slot] = this.currentScore;
                        this.selectedSlot = slot;
                        for (int i = 0; i < 8; ++i) {
                            this.nameTable[slot][i] = 0;
                        }
                        this.screenManager.showScreen(7, true);
                        return false;
                    }
                    this.screenManager.showScreen(5, true);
                }
                return false;
            }
            case 7: {
                break;
            }
            default: {
                return false;
            }
        }
        if (this.tickText()) {
            this.screenManager.showScreen(4, true);
        }
        return false;
    }
}
