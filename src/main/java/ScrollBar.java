/*
 * Draws a light vertical track with a dark thumb. The track minus 8 pixels is split into
 * maxValue+1 equal steps, and the thumb is skipped when currentValue exceeds maxValue.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollBar {
	int maxValue;
	int currentValue;
	
	private int scrollX=0;
	private int scrollY=0;
	private int barWidth;
	private int barHeight;
	
	public ScrollBar() {
		maxValue=10;
		currentValue=0;
		barWidth=8;
		barHeight=100;
	}
	
	public ScrollBar(int x, int y, int width, int height) {
		barHeight=height;
		barWidth=6;
	}

	public final void drawScrollBar(Graphics g) {
		g.setColor(0x80ffff);
		g.fillRect(scrollX, scrollY, barWidth, barHeight-1);

		if (currentValue > maxValue)
			return;

		int range=barHeight-8;
		int thumbHeight=range/(maxValue+1);
		int thumbY=currentValue*range/(maxValue+1);
		g.setColor(0x000080);
		g.fillRect(scrollX, thumbY, barWidth, thumbHeight+8);
	}
}
