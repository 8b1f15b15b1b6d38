/*
 * Draws a vertical progress bar with MIDP Graphics: a light track, then a dark thumb whose offset
 * grows with progress out of steps.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    public int steps;
    public int progress = 0;

    public int x = 0;
    public int y = 0;
    public int width = 8;
    public int height = 100;


    public ProgressBar() {
        steps = 10;
    }
	
    public ProgressBar(int x1, int y1, int width1, int height1)   {
		x = x1;
		y = y1;
		height = height1;
		width = width1;
	}

    public final void paint(Graphics g)
	{
        	int tempY2;
		g.setColor(0x80ffff);
		g.fillRect(x, y, width, height-1);
		
		// Progress past steps draws only the track.
		if (progress<=steps) {
			// thumb travels over the track minus its minimum height of 8
			int range = height - 8;
			int ystep = range/(steps+1);
			// With height 100 and steps 10, range is 92, so progress 5 gives offset 460/11 = 41
			// and thumb height 8 + 8 = 16.
			int tempY1 = progress * range / (steps+1);

			g.setColor(0x80);
                        tempY2 = 8 + ystep;
			g.fillRect(x,y+tempY1,width,tempY2);
		}
	}
	
	
}
