/*
 * Runs a scrolling credits screen: it waits one tick, splits a tab- and newline-marked text into
 * lines that fit 176 pixels, then scrolls them up through a 168-pixel window and finally shows a
 * closing message. tick moves phase from 0 to 1 to 2 and, in phase 1, fills lineStarts,
 * lineLengths and lineCount. paint reads those arrays only in phase 2 and switches to phase 3 once
 * no line is left to draw. In phase 3 a confirm key frees the text and shows the title screen,
 * while show and hide start and reset the engine's playback.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen extends GameScreen {

    /**
     * Screen state shared by tick, paint and keyPressed: 0 waiting, 1 text to be split, 2
     * scrolling, 3 closing message.
     */
    private byte phase;
    /**
     * paint increments it and tick scrolls only when it is even, so the text moves on every second
     * painted frame.
     */
    private short frameCounter;
    private static final int LINE_HEIGHT = 20;
    /**
     * In this text a leading tab marks a line to be centred, a newline ends a line, and a line
     * holding a single space gives a blank gap.
     */
    private static String[] creditLines = {
        "\t制作人名单\n \n\t程序设计\n\t阿青\n\t小舟\n\t阿木\n \n\t游戏策划\n\t云云\n \n"
        + "\t游戏美术\n\t晴晴\n \n\t音乐制作\n\t笛生\n \n\t游戏脚本\n\t星星\n "
        + "\n\t游戏测试\n\t风风\n\t月月\n \n\t特别感谢\n\t山山\n\t小川\n \n"
        + "\t等人的热心支持。\n\tExample Studio 2006"
    };
    /**
     * Start offsets into text and, in lineLengths, the matching lengths; tick sizes both to 100,
     * which caps how many lines the text may split into.
     */
    private int[] lineStarts;
    private int[] lineLengths;
    private int lineCount;
    /**
     * Pixel offset of the first line relative to the top of the window; while it is negative the
     * text has not yet reached the top.
     */
    private int scrollOffset;
    private int scrollSpeed = 3;
    private String text = null;

    /**
     * Only resets the state; the text is split later, in tick's phase 1, so the font is measured
     * after the screen is shown.
     */
    public final void load() {
        phase = 0;
        try {
            frameCounter = 0;
        } catch (Exception e) {
            System.out.println("over=" + e);
        }
    }

    public final void release() {
        clearText();
    }

    public final void paint(Graphics graphics) {

        System.out.println("end!");

        frameCounter++;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (phase) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                graphics.setFont(GameCanvas.defaultFont);
                // The window runs from y=20 to y=188, so every row is drawn at yPos + LINE_HEIGHT.
                graphics.setClip(0, LINE_HEIGHT, 176, 168);
                int lineIndex = 0;
                int yPos;
                int drawLines;
                if (scrollOffset < 0) {
                    lineIndex = 0;
                    yPos = -scrollOffset;
                    drawLines = (168 - yPos + LINE_HEIGHT - 1) / LINE_HEIGHT;
                } else {
                    // Once scrolled, the first visible line is offset/20 and it is shifted up by
                    // the remainder; for scrollOffset=45, lineIndex=2, yPos=-5 and
                    // drawLines=(168+5-1+19)/20=9.
                    lineIndex = scrollOffset / LINE_HEIGHT;
                    yPos = -(scrollOffset % LINE_HEIGHT);
                    drawLines = (168 + scrollOffset % LINE_HEIGHT - 1 + LINE_HEIGHT - 1) / LINE_HEIGHT;
                }
                // Clamping stops the index at lineCount; once lineIndex reaches lineCount,
                // drawLines is zero or less, and that ends the scroll below.
                if (drawLines + lineIndex > lineCount) {
                    drawLines = lineCount - lineIndex;
                }

                for (int i = 0; i < drawLines; i++) {
                    String lineStr = text.substring(lineStarts[i + lineIndex],
                            lineStarts[i + lineIndex] + lineLengths[i + lineIndex]);
                    int xPos;
                    // The centring width is measured before the tab is stripped, so it includes
                    // whatever width the font gives the tab character.
                    if (lineStr.charAt(0) == '\t') {
                        xPos = (176 - GameCanvas.defaultFont.stringWidth(lineStr)) / 2;
                        lineStr = lineStr.substring(1, lineStr.length());
                    } else {
                        xPos = 0;
                    }

                    // Black at +1,+1 under the white text gives a one-pixel drop shadow.
                    graphics.setColor(0);
                    graphics.drawString(lineStr, xPos + 1, yPos + LINE_HEIGHT + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(lineStr, xPos, yPos + LINE_HEIGHT, Graphics.LEFT | Graphics.TOP);
                    yPos += LINE_HEIGHT;
                }
                if (drawLines <= 0) {
                    phase = 3;
                }
                break;
            case 3:
                graphics.setColor(255, 255, 255);
                graphics.drawString("感谢游戏", 88, 96, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("按确定键返回", 88, 189, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    public final void tick() {
        switch (phase) {
            case 0:
                phase = 1;
                break;
            case 1:
                // 按字体宽度把文本拆成行
                text = creditLines[0];
                // Fixed capacity of 100 lines; the counters below walk the text once, measuring
                // widths with the same font paint uses.
                lineStarts = new int[100];
                lineLengths = new int[100];
                int ch = 0;
                int count = 0;
                int lineWidth = 0;
                int lineStart = 0;
                int nextLine = 0;
                int charWidth = 0;
                while (ch < text.length()) {
                    boolean breakLine = false;
                    // A tab does not end a line; it stays in the line so paint can see it, and the
                    // loop moves past it.
                    if (text.charAt(ch) == '\t') {
                        nextLine = 1;
                    } else if (text.charAt(ch) == '\n') {
                        // nextLine=1 steps past the newline, so it belongs to neither the line it
                        // ends nor the next one.
                        breakLine = true;
                        nextLine = 1;
                    } else {
                        charWidth = GameCanvas.defaultFont.charWidth(text.charAt(ch));
                        // A character that would pass 176 pixels ends the line before it;
                        // nextLine=0 leaves ch on it, so it starts the next line and is measured
                        // again.
                        if (lineWidth + charWidth > 176) {
                            breakLine = true;
                            nextLine = 0;
                        }
                    }
                    // The line is the range [lineStart, ch); continue skips the width update so
                    // the new line starts at width zero.
                    if (breakLine) {
                        lineStarts[count] = lineStart;
                        lineLengths[count] = ch - lineStart;
                        ch += nextLine;
                        lineStart = ch;
                        count++;
                        lineWidth = 0;
                        continue;
                    }
                    lineWidth += charWidth;
                    ch++;
                }

                // Text after the last newline, such as the final line here, is stored as one more
                // line.
                if (lineStart < text.length()) {
                    lineStarts[count] = lineStart;
                    lineLengths[count] = text.length() - lineStart;
                    count++;
                }
                lineCount = count;
                // At -167 the first line is drawn at y=187, so only its top pixel row shows inside
                // the window and it rises in from the bottom edge.
                scrollOffset = -167;
                phase = 2;
                break;
            case 2:
                // Three pixels every second frame; paint alone moves frameCounter.
                if (frameCounter % 2 == 0) {
                    scrollOffset += scrollSpeed;
                }

                break;
        }
    }

    public final void keyPressed(int keyCode) {
        int action = gameAction(keyCode);
        switch (action) {
            // Both the -6 code and FIRE confirm, but only phase 3 reacts, so the scroll cannot be
            // skipped.
            case -6:
            case Canvas.FIRE:
                switch (phase) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        // The split text is dropped before leaving; entering the screen again
                        // rebuilds it through load and tick.
                        clearText();
                        game.showPanel(game.titleScreen);
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Drops the text and both index arrays; release also calls this.
     */
    private void clearText() {
        text = null;
        lineStarts = null;
        lineLengths = null;
    }

    public final void show() {
        if (game.engine != null) {
            game.engine.play(1, -1);
        }
    }

    public final void hide() {
        if (game.engine != null) {
            game.engine.reset();
        }
    }
}
