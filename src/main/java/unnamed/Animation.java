/*
 * Splits one image into equal-size frames, either by a grid or by a single row, and steps through
 * them over time. update() is called once per tick and moves frameIndex forward after frameDelay
 * ticks, and draw() paints the frame at frameIndex. A frameIndex of -1 marks the end of playback;
 * draw() then shows the last frame and isFinished() reports true. One of the loaders must run
 * before draw(), since draw() reads frames by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画类，用于加载和显示多帧动画。
 */
public final class Animation {

	// 属性
	/** 当前帧索引，-1表示动画播放结束 */
	public int frameIndex = 0;
	
	/** 动画总帧数 */
	public int frameCount = 0;
	
	/** 当前应该播放的帧 */
	private int currentFrame;

	/** 每帧之间的时间间隔 */
	private int frameDelay = 3;

	/** 每一帧的宽高 */
	private int frameWidth, frameHeight;

	/** 图片数组 */
	private Vector frames = new Vector();

	/** 当前图片 */
	private ImageDrawer currentImage;

	/** 已进行的ticks数 */
	private short tickCounter;

	/** 播放的循环次数 */
	private int loopCount;

	/** 最大循环次数 */
	private int maxLoops;

	/** 是否循环播放 */
	public boolean looping;

	/**
	 * 构造函数
	 * 
	 * @param frameDelay Ticks Intervals
	 */
	public Animation(int frameDelay) {
		frameIndex = 0;
		frameCount = 0;
		this.frameDelay = frameDelay;
		tickCounter = 0;
		looping = true;
		currentFrame = 0;
		frameWidth = 0;
		frameHeight = 0;
		// -1 means no loop limit, so a looping animation wraps forever.
		maxLoops = -1;
	}

	/**
	 * Same defaults as the other constructor, with a delay of 3 ticks.
	 */
	public Animation() {
		frameIndex = 0;
		frameCount = 0;
		frameDelay = 3;
		tickCounter = 0;
		looping = true;
		currentFrame = 0;
		frameWidth = 0;
		frameHeight = 0;
		maxLoops = -1;
	}

	/**
	 * 通过指定分割图片，生成动画列表。
	 * 
	 * @param bitmap
	 *            图片
	 * @param hSpan
	 *            列数
	 * @param vSpan
	 *            行数
	 */
	public final void loadGrid(Image bitmap, int hSpan, int vSpan) {

		if (bitmap != null) {
			// Integer division drops leftover pixels: a 100-pixel-wide image with 3 columns gives
			// 33-pixel frames, and the last pixel column is never used.
			frameWidth = bitmap.getWidth() / hSpan;
			frameHeight = bitmap.getHeight() / vSpan;
		} else {
			frameWidth = 0;
			frameHeight = 0;
		}

		// 记录帧数
		frameCount = hSpan * vSpan;
		// 将图划分为帧
		for (byte row = 0; row < vSpan; row++) {
			for (byte column = 0; column < hSpan; column++) {
				// Frames are appended row by row, so frame k comes from row k / hSpan and column k
				// % hSpan.
				ImageDrawer sprImg = ImageDrawer.create(bitmap, column * frameWidth, row
						* frameHeight, frameWidth, frameHeight);
				frames.addElement(sprImg);
			}
		}

	}

	/**
	 * 从一副带状图片中加载
	 * 
	 * @param bitmap
	 *            图
	 * @param len
	 *            帧数
	 */
	public final void loadStrip(Image bitmap, int len) {
		if (bitmap != null) {
			frameWidth = bitmap.getWidth() / len;
			frameHeight = bitmap.getHeight();
		} else {
			frameWidth = 0;
			frameHeight = 0;
		}

		// 设置帧数
		frameCount = len;

		// 分割帧
		for (byte column = 0; column < len; column++) {
			ImageDrawer sprImg = ImageDrawer.create(bitmap, column * frameWidth, 0, frameWidth,
					frameHeight);
			frames.addElement(sprImg);
		}

	}

	/**
	 * 画出指定帧
	 * 
	 * @param g
	 *            画笔
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	public final void draw(Graphics g, int x, int y) {
		if (frameIndex == -1) {
			// After playback ends, the last frame stays on screen instead of indexing with -1.
			currentFrame = (byte) (frameCount - 1);
		} else {
			currentFrame = this.frameIndex;
		}
		currentImage = (ImageDrawer) frames.elementAt(currentFrame);
		if (currentImage == null)
			return;

		currentImage.draw(g, x, y);
	}

	/**
	 * 销毁动画
	 */
	public final void dispose() {
		currentImage = null;
		if (frames != null)
			frames.removeAllElements();
		frames = null;
		System.gc();
	}

	/**
	 * 重置动画
	 */
	public final void reset() {
		frameIndex = 0;
		tickCounter = 0;
		loopCount = 0;
		// looping is restored only when a loop limit exists, because reaching that limit is what
		// clears it; without a limit, looping stays as the caller set it.
		if (maxLoops != -1)
			looping = true;
	}

	/**
	 * 判断动画是否播放结束
	 * 
	 * @return 动画是否播放结束
	 */
	public final boolean isFinished() {
		if (frameIndex == -1)
			return true;
		else
			return false;
	}

	/**
	 * 每帧都被调用的函数，用来更新animation的帧数。
	 */
	public final void update() {
		if (frameIndex == -1) // 动画播放完毕后，不再播放
			return;

		// 累加ticks数
		if (tickCounter++ < frameDelay)
			return;
		// The check above compares the count before incrementing it. With frameDelay 3, calls that
		// see 0, 1 and 2 return, and the call that sees 3 gets here, so each frame lasts
		// frameDelay + 1 updates.
		frameIndex++;
		tickCounter = 0;

		if (looping) {
			if (frameIndex >= frameCount) {
				// With maxLoops 0, the first wrap finds loopCount 0, not above 0, and raises it to
				// 1. The second wrap then ends playback, so the frames play through twice.
				if (maxLoops != -1) // 设置了最大循环次数时
				{
					if (loopCount > maxLoops) {
						// 播放完毕
						looping = false;
						frameIndex = -1;
						return;
					}
				}
				// 播放循环次数加1
				loopCount++;
			}
			frameIndex = (byte) (frameIndex % frameCount);
		} else {
			// A non-looping animation ends once the last frame has been held for its delay.
			if (frameIndex >= frameCount) // 帧越界时，动画播放完毕
				frameIndex = -1;
		}
	}

}
