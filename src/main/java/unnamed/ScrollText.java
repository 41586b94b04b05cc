/*
 * Lays a string out into lines that fit a pixel width, then draws one page of those lines and,
 * when they overflow the area, a scrollbar beside them. setText must run before paint, since paint
 * reads text and lineOffsets; handleKey moves the first visible line by one. Widths come from
 * charWidth: 8 for an ordinary or ideographic space, the default font for other characters up to
 * 255, and 16 for the rest. Each line is 17 pixels plus lineSpacing tall.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    private int scrollBarWidth;
    private int scrollBarHeight;
    private int scrollPadding;
    private int arrowWidth;
    private int arrowHeight;
    String text;
    private int textColor;
    private int textX;
    private int textY;
    private int textAreaWidth;
    private int maxLineWidth;
    private int areaHeight;
    private boolean   hasMorePages;   // true if text taller than area
    private int     topOffset;     // vertical pixel offset
    private int     alignFlags;    // 1=center lines, 2=center on used lines only, 4=no left margin
    private int     lineSpacing;   // extra pixels between lines
    private int     pageIndex;     // first visible line (0-based)
    private int     lineCount;     // total laid-out lines
    private int     linesPerPage;  // lines fitting in display area
    private int[] lineOffsets;     // start and end index of each line
    private int     scrollColor;

    /**
     * true moves one line back toward 0; false moves forward only while a line remains below the
     * page. With 10 lines and 4 per page, pageIndex stops at 6.
     */
    private void scrollPage(boolean forward) {
        if(forward) {
            if(pageIndex > 0)
                pageIndex--;
        } else if(pageIndex + linesPerPage < lineCount) {
            pageIndex++;
        }
    }

    public final void handleKey(int action)
    {
        if(action == Canvas.UP)
        {
            scrollPage(true);
        } else
        if(action == Canvas.DOWN)
        {
            scrollPage(false);
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(textColor);
        // Without bit 1 or bit 4, lines start at a fixed x of 5. Bit 1 centres the widest line in
        // the area, and bit 4 overrides both with textX.
        int x = 5;
        int y = textY + topOffset;
        if((alignFlags & 1) != 0)
            x = textX + ((textAreaWidth - maxLineWidth) / 2);
        if((alignFlags & 4) != 0)
            x = textX;
        int line = pageIndex;
        while(line < pageIndex + linesPerPage && line < lineCount) 
        {
            // A line runs from lineOffsets[2 * line] to lineOffsets[2 * line + 1]; the end index is
            // not included.
            String s = text.substring(lineOffsets[line << 1], lineOffsets[(line << 1) + 1]);
            int width = 0;
            for(int i = 0; i < s.length(); i++)
                width += charWidth(s.charAt(i));

            // With bit 1, each line is also centred within maxLineWidth by its own measured width.
            int indent = ((alignFlags & 1) == 0 ? 0 : (maxLineWidth - width) / 2);
            GameScreen.drawText(g, s, x + indent, y, Graphics.TOP | Graphics.LEFT);
            y += 17 + lineSpacing;
            line++;
        }
        if(hasMorePages && lineCount > 0)
        {
            // The bar's left edge lands at textX + textAreaWidth - 1, in the strip freed by the
            // narrower second layout; with textX 2 and an area of 166 that is x 167.
            int k1 = (textX + textAreaWidth + scrollBarWidth) - 1;
            int l1 = textY;
            int i2 = areaHeight;
            // Position and visible share are percentages of lineCount; with 10 lines, pageIndex 3
            // and 4 lines per page they are 31 and 40.
            int j2 = (pageIndex * 100) / lineCount + 1;
            int k2 = (linesPerPage * 100) / lineCount;
            int l2 = k1 - scrollBarWidth;
            int k3 = l1;
            int l3 = l2;
            scrollBarHeight = i2;
            g.setClip(0, 0, 176, 208);
            int i4 = g.getColor();
            g.setColor(scrollColor);
            g.fillRect(l2, k3, scrollBarWidth, i2);
            g.setColor(0);
            int j4 = l3 + scrollBarWidth / 2;
            l2 = k3 + 2;
            ImageDrawer.drawZigzag(g, j4, l2, arrowWidth, arrowHeight, 1);
            ImageDrawer.drawZigzag(g, j4, (l2 + i2) - 2 * 2, arrowWidth, arrowHeight, 2);
            int k4 = g.getColor();
            // The thumb moves along the bar minus two arrow zones of scrollPadding each. A 72-high
            // bar gives a 58-pixel track, and the example above puts the thumb 17 pixels down the
            // track with a height of 23.
            int l4 = scrollBarHeight - (scrollPadding << 1);
            j4 = l3 + 1;
            l2 = k3 + scrollPadding + java.lang.Math.max(1, (j2 * l4) / 100);
            j2 = (k2 * l4) / 100;
            // A zero-height thumb is raised to 2, and one longer than the track is cut to the
            // track length.
            if(j2 == 0)
                j2 = 2;
            else
            if(j2 > l4)
                j2 = l4;
            g.setColor(0);
            g.fillRect(j4, l2, scrollBarWidth - 1, j2);
            g.setColor(k4);
            g.setColor(scrollColor);
            g.drawRect(l3, l1, scrollBarWidth, i2);
            // These two lines mark off the arrow zones at the top and bottom.
            g.drawLine(l3, (l1 + scrollPadding) + 1, l3 + scrollBarWidth, (l1 + scrollPadding) + 1);
            g.drawLine(l3, ((l1 + scrollBarHeight) - scrollPadding) - 1, l3 + scrollBarWidth, ((l1 + scrollBarHeight) - scrollPadding) - 1);
            g.setColor(i4);
        }
    }

    /**
     * The first pass uses the full width. If the lines overflow the page, the text is laid out
     * again, narrower by scrollBarWidth, so the bar fits beside it; this also resets pageIndex.
     */
    public final void setText(String s, int x, int y, int width, int height, int color, int align) {
        hasMorePages = false;
        layoutText(s, x, y, width, height, 1, color, align);
        if(linesPerPage < lineCount)
        {
            hasMorePages = true;
            layoutText(s, x, y, width - scrollBarWidth, height, 1, color, align);
        }
    }



    private void layoutText(String str, int x, int y, int areaWidth, int areaHeight,
            int dummyFlag, int textColor, int align) {
        text = str;
        this.textColor = textColor;
        textX = x;
        textY = y;
        textAreaWidth = areaWidth;
        maxLineWidth = 0;
        this.areaHeight = areaHeight;
        alignFlags = align;
        lineCount = 0;
        pageIndex = 0;
        lineSpacing = 1;
        
        // A height of 72 pixels gives 72 / 18 = 4 lines per page.
        linesPerPage = areaHeight / (17 + lineSpacing);
        
        // Start and end indexes are written as ints to a byte stream and read back into
        // lineOffsets once the count is known.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        int j2 = 0;
        int lineWidth = 0;
        int pos = 0;
        boolean lineBreak = false;
        try
        {
            while(pos < str.length()) 
            {
                char c = str.charAt(pos);
                int width = charWidth(c);
                boolean escapedBreak = false;
                if(c == '\n')
                    lineBreak = true;
                else
                if(c == '\r')
                    lineBreak = true;
                else
                    lineBreak = false;
                // A literal backslash followed by 'n' also breaks the line
                if(pos + 1 < str.length() && c == '\\' && str.charAt(pos + 1) == 'n')
                {
                    escapedBreak = true;
                    lineBreak = true;
                }
                lineWidth += width;
                // A character that fits and is not a break just extends the line.
                if(lineWidth <= textAreaWidth && !lineBreak)
                    pos++;
                else
                {
                    dataoutputstream.writeInt(j2);
                    if(lineBreak)
                    {
                        // At a break the line ends before the break character, which is skipped. A
                        // following different CR or LF is skipped too, so CR LF counts once while
                        // two LFs make an empty line; the 'n' of a backslash pair is also skipped.
                        dataoutputstream.writeInt(pos);
                        pos++;
                        if(pos < str.length())
                        {
                            char next = str.charAt(pos);
                            if(c != next && (next == '\r' || next == '\n'))
                                pos++;
                        }
                        if(escapedBreak)
                            pos++;
                    } else
                    {
                        // On overflow the character is taken back out and pos stays on it, so it
                        // starts the next line.
                        lineWidth -= width;
                        dataoutputstream.writeInt(pos);
                    }
                    if(lineWidth > maxLineWidth)
                        maxLineWidth = lineWidth;
                    lineWidth = 0;
                    j2 = pos;
                }
            }
            // Text after the last break becomes the final line, ending at the string's length;
            // text that ends with a break adds no empty line after it.
            if(lineWidth > 0)
            {
                dataoutputstream.writeInt(j2);
                dataoutputstream.writeInt(str.length());
            }
        }
        catch(Exception exception) {
        }


        byte offsetBytes[] = bytearrayoutputstream.toByteArray();
        lineOffsets = new int[offsetBytes.length / 4];
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(offsetBytes));



        try
        {
            for(int k = 0; k < offsetBytes.length / 4; k++)
                lineOffsets[k] = datainputstream.readInt();

            // There are two ints per line, so lineCount is half the array length.
            lineCount = lineOffsets.length / 2;
        }
        catch(Exception exception1)
        {
            lineOffsets = null;
        }

        j2 = linesPerPage;
        // Bit 2 centres on the lines actually used rather than a full page. With an area of 72, 2
        // lines give ((72 - 36) + 1) / 2 = 18 pixels of top offset, while a full page gives 0.
        if((align & 2) != 0 && j2 > lineCount)
            j2 = lineCount;
        topOffset = ((areaHeight - j2 * (17 + lineSpacing)) + 1) / 2;


        // When no lines were measured, or the widest one exceeds the area, the area width is used
        // instead.
        if(maxLineWidth == 0 || maxLineWidth > textAreaWidth)
            maxLineWidth = textAreaWidth;
    }

    private static int charWidth(char c) {
        if(c == ' ' || c == '\u3000')
        {
            return 8;
        } else
        {
            return c <= 255 ? GameCanvas.defaultFont.charWidth(c) : 16;
        }
    }

    public ScrollText() {
        scrollBarWidth = 8;
        scrollPadding = 7;
        // These give arrows 6 wide and 5 high.
        arrowWidth = scrollBarWidth - 2;
        arrowHeight = scrollPadding - 2;
        text = null;
        hasMorePages = false;
        topOffset = 0;
        alignFlags = 0;
        linesPerPage = 0;
        lineOffsets = null;
        scrollColor = 0xffffff;
    }
}
