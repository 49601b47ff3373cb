import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private int baseline;
    private int spacing;
    private int glyphCount;
    private int[] charCodes;
    // Positive entries are 1-based indices into the glyph tables, negative ones encode -(extra index) - 1.
    private int[] charMap;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphLeft;
    private byte[] glyphTop;
    private byte[] glyphAdvance;
    private byte[] extraOffset;
    private byte[] extraAdvance;
    private Font font;
    private int color;
    public int ascent;
    private FrameImage glyphSprite;
    public int lineHeight;

    public BitmapFont(Font font, int color, int ascent) {
        this.font = font;
        this.color = color;
        this.baseline = ascent;
        this.lineHeight = font.getHeight();
        font.getBaselinePosition();
    }

    public BitmapFont(int spriteRes, int fontRes) {
        DataInputStream data = null;
        try {
            glyphSprite = ChunkLoader.loadResource(spriteRes);
            (data = new DataInputStream(ResourceLoader.openStream(fontRes))).readUnsignedByte();
            data.readUnsignedByte();
            data.readUnsignedByte();
            this.ascent = data.readUnsignedByte();
            data.readUnsignedByte();
            this.lineHeight = data.readUnsignedByte();
            this.spacing = data.readByte();
            data.readByte();
            int totalGlyphs = data.readUnsignedShort();
            int extraGlyphs = data.readUnsignedShort();
            this.glyphCount = totalGlyphs + extraGlyphs;
            this.charCodes = new int[this.glyphCount];
            this.charMap = new int[this.glyphCount];
            String mainCharString = null;
            this.glyphOffsetX = new short[totalGlyphs];
            this.glyphOffsetY = new short[totalGlyphs];
            this.glyphWidth = new byte[totalGlyphs];
            this.glyphHeight = new byte[totalGlyphs];
            this.glyphLeft = new byte[totalGlyphs];
            this.glyphTop = new byte[totalGlyphs];
            this.glyphAdvance = new byte[totalGlyphs];
            char[] extraCharCodes = new char[extraGlyphs];
            this.extraOffset = new byte[extraGlyphs];
            this.extraAdvance = new byte[extraGlyphs];
            mainCharString = data.readUTF();
            char[] mainCharCodes = mainCharString.toCharArray();

            int i;
            for (i = 0; i < totalGlyphs; i++) {
                this.glyphOffsetX[i] = data.readShort();
                this.glyphOffsetY[i] = data.readShort();
                this.glyphWidth[i] = data.readByte();
                this.glyphHeight[i] = data.readByte();
                this.glyphLeft[i] = data.readByte();
                this.glyphTop[i] = data.readByte();
                this.glyphAdvance[i] = data.readByte();
                data.readByte();
            }

            for (i = 0; i < extraGlyphs; i++) {
                extraCharCodes[i] = data.readChar();
                this.extraOffset[i] = data.readByte();
                this.extraAdvance[i] = data.readByte();
            }

            int mainIndex = 0;
            int extraIndex = 0;

            // Merge both sorted character lists into one lookup table.
            for (i = 0; i < this.glyphCount; i++) {
                if (extraIndex == extraGlyphs || mainIndex < totalGlyphs && mainCharCodes[mainIndex] < extraCharCodes[extraIndex]) {
                    this.charMap[i] = mainIndex + 1;
                    this.charCodes[i] = mainCharCodes[mainIndex++];
                } else {
                    this.charMap[i] = -extraIndex - 1;
                    this.charCodes[i] = extraCharCodes[extraIndex++];
                }
            }
        } catch (Exception ignored) {
            // A font that cannot be read stays partly initialised.
        } finally {
            try {
                data.close();
            } catch (Exception ignored) {
            }
        }
    }

    private int lookupEntry(char c) {
        int index;
        return (index = this.findCharIndex(c)) >= 0 ? this.charMap[index] : 0;
    }

    private int findCharIndex(char c) {
        for (int i = 0; i < this.glyphCount; i++) {
            if (c == '\t') {
                return 0;
            }

            if (c == ' ') {
                return 1;
            }

            if (c == this.charCodes[i]) {
                return i;
            }
        }

        (new StringBuffer()).append(c).append(": ").append((int) c).toString();
        return -1;
    }

    public final int stringWidth(String text) {
        return this.measureText(text, 0, text.length());
    }

    private int measureText(String str, int offset, int length) {
        if (this.font != null) {
            return this.font.substringWidth(str, offset, length);
        } else {
            int total = 0;
            if (str != null) {
                int end = offset + length;

                for (int i = offset; i < end; i++) {
                    total += this.charWidth(str.charAt(i));
                }
            }

            return total;
        }
    }

    public final int charWidth(char c) {
        if (this.font != null) {
            return this.font.charWidth(c);
        } else if (c == '\u0001') {
            return 0;
        } else if (c == '\u0002') {
            return 1;
        } else {
            int entry = this.lookupEntry(c);
            if (entry > 0) {
                return this.glyphAdvance[entry - 1] + this.spacing;
            } else {
                return entry >= 0 ? 0 : this.extraAdvance[-1 - entry];
            }
        }
    }

    private int measureChars(char[] chars, int offset, int length) {
        int total = 0;
        int end = offset + length;

        for (int i = offset; i < end; i++) {
            total += this.charWidth(chars[i]);
        }

        return total;
    }

    public final int charsWidth(char[] chars) {
        return this.measureChars(chars, 0, chars.length);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        this.drawChars(g, text.toCharArray(), x, y, anchor);
    }

    public final void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        this.drawCharsClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public final void drawStringClipped(Graphics g, String text, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        this.drawCharsClipped(g, text.toCharArray(), 0, text.length(), x, y, clipX, clipY, clipW, clipH, 20);
    }

    public final void drawStringClipped(Graphics g, String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        this.drawCharsClipped(g, text.toCharArray(), 0, text.length(), x, y, clipX, clipY, clipW, clipH, anchor);
    }

    public final void drawCharsClipped(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        y += this.baseline;
        if (this.font != null) {
            g.setFont(this.font);
            g.setColor(this.color);
            g.drawChars(chars, offset, length, x, y, anchor);
        } else {
            if ((anchor & 1) != 0) {
                x -= this.measureChars(chars, offset, length) / 2;
            }

            if ((anchor & 8) != 0) {
                x -= this.measureChars(chars, offset, length);
            }

            if ((anchor & 32) != 0) {
                y -= this.lineHeight;
            }

            int end = offset + length;

            for (int i = offset; i < end; i++) {
                if (chars[i] == '\u0001') {
                    continue;
                }

                if (chars[i] != '\u0002') {
                    int charIndex;
                    if ((charIndex = this.lookupEntry(chars[i])) > 0) {
                        charIndex--;
                        int itemW = this.glyphWidth[charIndex];
                        int itemH = this.glyphHeight[charIndex];
                        int itemDx = this.glyphLeft[charIndex];
                        int itemDy = this.glyphTop[charIndex];
                        int itemAdvance = this.glyphAdvance[charIndex];
                        int drawX = x + itemDx;
                        int drawY = y + itemDy;
                        int rawDrawX = drawX;
                        int rawDrawY = drawY;
                        drawX = Math.max(drawX, clipX);
                        drawY = Math.max(drawY, clipY);
                        itemW = (clipW < 0 ? rawDrawX + itemW : Math.min(rawDrawX + itemW, clipX + clipW)) - drawX;
                        itemH = (clipH < 0 ? rawDrawY + itemH : Math.min(rawDrawY + itemH, clipY + clipH)) - drawY;
                        if (itemW > 0 && itemH > 0) {
                            g.setClip(drawX, drawY - this.ascent, itemW, itemH);
                            this.glyphSprite.draw(g, x + itemDx - this.glyphOffsetX[charIndex], y + itemDy - this.glyphOffsetY[charIndex] - this.ascent, Graphics.TOP | Graphics.LEFT);
                        }

                        x += itemAdvance + this.spacing;
                    } else if (charIndex < 0) {
                        x += this.extraAdvance[-1 - charIndex];
                    }
                } else {
                    x++;
                }
            }

            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final char[][] wrapText(String text, int maxWidth) {
        int index = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int textLen = text.length();
        StringBuffer brkStart = new StringBuffer(200);
        StringBuffer brkLen = new StringBuffer(200);
        StringBuffer brkWidth = new StringBuffer(200);
        char[] textChars = text.toCharArray();

        while (index < textLen) {
            char c;
            switch (c = textChars[index]) {
                case '\u000b':
                case '\f':
                    if (lineWidth == 0) {
                        index++;
                        continue;
                    }
                    // otherwise a break opportunity like a space
                case ' ':
                    lastBreak = index;
                default:
                    int widthBefore = lineWidth;
                    lineWidth += this.charWidth(c);
                    if (lineWidth >= maxWidth) {
                        brkStart.append((char) lineStart);
                        brkWidth.append((char) widthBefore);
                        int endPos;
                        if (lineStart == lastBreak) {
                            endPos = index;
                            brkLen.append((char) (index - lineStart));
                            lastBreak = index;
                            lineWidth = this.charWidth(c);
                        } else {
                            endPos = lastBreak;
                            brkLen.append((char) (lastBreak - lineStart));
                            if (textChars[lastBreak] == ' ') {
                                lastBreak++;
                            }

                            lineWidth = this.measureChars(textChars, lastBreak, index + 1 - lastBreak);
                        }

                        lineStart = endPos == lastBreak ? endPos : lastBreak;
                    }
                    break;
                case '\n':
                    brkStart.append((char) lineStart);
                    brkLen.append((char) (index - lineStart));
                    brkWidth.append((char) lineWidth);
                    lineWidth = 0;
                    lastBreak = ++index;
                    lineStart = index;
                    continue;
            }

            index++;
        }

        if (textLen - lineStart > 0) {
            brkStart.append((char) lineStart);
            brkLen.append((char) (textLen - lineStart));
            brkWidth.append((char) this.measureChars(textChars, lineStart, textLen - lineStart));
        }

        return new char[][]{textChars, brkStart.toString().toCharArray(), brkLen.toString().toCharArray(), brkWidth.toString().toCharArray()};
    }

    public static String expandEscapes(String input) {
        StringBuffer result = new StringBuffer(input.length());

        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\\' && i + 1 < input.length()) {
                switch (input.charAt(++i)) {
                    case '0':
                        result.append('\u0001');
                        break;
                    case '.':
                        result.append('\u0002');
                        break;
                    case '\\':
                        result.append('\\');
                        break;
                    case 'c':
                        result.append('\u000b');
                        break;
                    case 'n':
                        result.append('\n');
                        break;
                    case 'r':
                        result.append('\f');
                        break;
                    case 't':
                        result.append('\t');
                }
            } else {
                result.append(input.charAt(i));
            }
        }

        return result.toString();
    }
}
