package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen help text with a return button. Key -7 sets exitRequested for the caller to check
 * and lifts the canvas pause.
 */
public final class Overlay {
	private ScrollText textView;
	private GameCanvas canvas;
	private boolean showFirstText;
	private String firstText;
	private String secondText;
	private Image returnIcon;
	private int iconHeight;
	private int iconWidth;
	public boolean exitRequested;

	/**
	 * 建構子，初始化畫面
	 * @param c      呼叫的畫面物件
	 * @param showFirstText  是否顯示第一段文字
	 */
	public Overlay(GameCanvas c, boolean showFirstText) {
		canvas = c;
		this.showFirstText = showFirstText;
		exitRequested = false;
		loadText("/help.bin");
	}

	/**
	 * 透過檔案名稱建構物件
	 * @param c    呼叫的畫面物件
	 * @param fname 檔案名稱
	 */
	public Overlay(GameCanvas c, String fname) {
		canvas = c;
		showFirstText = true;
		exitRequested = false;
		loadText(fname);
	}

	/**
	 * Pauses the canvas. The file holds two writeUTF strings. showFirstText shows the first and
	 * otherwise the second, and the file-name constructor always shows the first. If the icon is
	 * missing, a drawn 36x19 button is used and the text area leaves room for it.
	 */
	private void loadText(String fname) {
		canvas.setPaused(true);
		try {
			textView = new ScrollText();
			returnIcon = GameCanvas.loadImage("/_return.png");
			iconHeight = returnIcon.getHeight();
			iconWidth = returnIcon.getWidth();
		} catch (Exception e) {
			iconHeight = 19;
			iconWidth = 36;
		}
		try {
			InputStream isText = getClass().getResourceAsStream(fname);
			DataInputStream disText = new DataInputStream(isText);
			firstText = disText.readUTF();
			secondText = disText.readUTF();
			disText.close();
		} catch (Exception e) {
		}
		if (showFirstText) {
			textView.setText(firstText, 0, 2, 176, 208 - 4 - iconHeight, 0xffffff, 6);
		} else {
			textView.setText(secondText, 0, 2, 176, 208 - 4 - iconHeight, 0xffffff, 6);
		}
	}

	/**
	 * 畫在graphics裡
	 * @param g the graphics
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(10526975);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.drawRect(0, 0, 176, 208);
		textView.paint(g);
		// Restores the full clip in case the text view changed it.
		g.setClip(0, 0, 176, 208);
		if (returnIcon != null) {
			g.drawImage(returnIcon, 176 - returnIcon.getWidth() - 1, 208 - returnIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xffffff);
			g.drawRect(176 - iconWidth - 1, 208 - iconHeight - 2, iconWidth, iconHeight);
			g.setColor(0);
			g.fillRect(176 - iconWidth, 208 - iconHeight - 1, iconWidth - 2, iconHeight - 2);
			g.setColor(0xffffff);
			GameScreen.drawText(g, "返回", 176 - iconWidth + 1, 208 - iconHeight,
							Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * 根據輸入的鍵值做動作
	 * @param key 鍵值
	 */
	public final void onKey(int key) {
		if( key == -7) {
			exitRequested = true;
			canvas.setPaused(false);
		} else textView.handleKey(key);//移動頁面
	}
}
