/*
 * Shows up to four splash logos in turn and then asks whether to turn sound on. load() reads
 * /logo1.png to /logo4.png, counting each one loaded. In phase 0, tick() lowers the alpha
 * countdown to time each logo and moves on when it runs out, and any key skips the current logo.
 * Once the logos are used up, phase 1 draws the question and waits for key -6 or -7. That key sets
 * Util.muted and finished, and the next tick hands over to the message screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends GameScreen {

    private long lastTick;
    private boolean finished = false;
    private Image[] logos;
    private byte logoIndex;
    private int alpha;
    private short fadeStep;
    /**
     * The load loop stops at the first image that fails, so if logo2 is missing only logo1 counts.
     */
    private int logoCount = 0;
    private int phase = 0;

    public LoadingScreen() {
        alpha = 255;
        fadeStep = 30;
    }

    public final void load() {
        try {
            lastTick = 0L;
            logoIndex = 0;
            logos = new Image[4];
            try {
                for (int i = 0; i < logos.length; i++) {
                    logos[i] = null;
                    logos[i] = Image.createImage("/logo" + (i + 1) + ".png");
                    logoCount++;
                }
            } catch (Exception e) {

            }
            finished = false;
        } catch (Exception e) {

        }
    }

    public final void tick() {
        // showPanel does not return here, so the rest of this tick still runs.
        if (finished) {
            game.showPanel(game.messageScreen);
        }
        switch (phase) {
            case 0:
                // From 255, alpha falls by 30 through 225, 195 and so on to 45, with at least 10
                // ms between steps while it is above 50. The steps to 15 and to -15 happen on the
                // next ticks without waiting, and -15 moves to the next logo.
                if (System.currentTimeMillis() - lastTick < 10L && alpha > 50) {
                    return;
                }
                if (System.currentTimeMillis() - lastTick < 500L && alpha <= 10) {
                    //停留半秒
                    return;
                }
                lastTick = System.currentTimeMillis();
                alpha -= fadeStep;
                // With no logos loaded, logoCount is 0, so the first fade that runs out goes
                // straight to the sound question.
                if (alpha <= 0) {
                    logoIndex++;
                    if (logoIndex >= logoCount)
                        phase = 1;
                    else
                        alpha = 255;
                }
                break;
        }
    }

    public final void release() {
        logos = null;
    }

    public final void keyPressed(int keyCode) {
        switch (phase) {
            case 0:
                // Any key skips to the next logo at full alpha, and skipping past the last one
                // opens the question.
                logoIndex++;
                alpha = 255;
                if (logoIndex >= logoCount) {
                    phase = 1;
                }
                break;
            case 1:
                // Key -6 picks the answer 是 drawn at bottom left and turns sound on. Key -7 picks
                // 否 at bottom right and mutes, and other keys are ignored.
                if (keyCode == -6) {
                    //是
                    finished = true;
                    Util.muted = false;
                } else if (keyCode == -7) {
                    //否
                    finished = true;
                    Util.muted = true;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        switch (phase) {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                // The guard keeps an index at or past logoCount, as with no logos loaded, from
                // reaching the array.
                if (logoIndex < logoCount) {
                    g.drawImage(logos[logoIndex], 176 / 2, 208 / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 1:
                //詢問是否開啟聲音
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.drawString("是否开启声音", 176 / 2, 208 / 2, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("是", 0, 208 - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", 176 - 1, 208 - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }


}
