/*
 * Lists search matches from the owning QuranCanvas in 16-pixel rows, height/16 rows per page, with
 * a selector image on the chosen row. Keys move the selector one row, or a whole page at either
 * edge, and fire or a tap jumps to that match. resetLayout must run before the first paint, which
 * draws the scroll bar it creates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ResultsCanvas extends Canvas {
	private QuranCanvas owner;

	private int width, height;
	private ScrollBar scrollBar=null;
	
	/**
	 * cursorY is the selected row's pixel offset, a multiple of 16, or -1 when there are no
	 * matches; prevCursorY lets a cursor-only paint erase the old selector.
	 */
	private int cursorY, prevCursorY;
	private boolean cursorOnly=false;
	
	private int topIndex=0;
	private boolean showResults=false;

	public ResultsCanvas(QuranCanvas ownerCanvas) {
		this.owner=ownerCanvas;
		cursorY=prevCursorY=(owner.matchCount>0) ? 0 : -1;
	}
	public final void paint(Graphics g) {
		if (!cursorOnly) {
			int y=0;
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);

			boolean narrow=width <= 128;
			for (int i=0; y<height-15; i++, y+=16) {
				if (i+topIndex >= owner.matchCount)
					break;

				int x=width-(narrow ? 9 : 13);
				if (!narrow) {
					owner.drawGlyph(g, x, y, (short) 194);
					owner.drawGlyph(g, x-8, y, (short) 228);
					owner.drawGlyph(g, x-16, y, (short) 192);
					owner.drawGlyph(g, x-24, y, (short) 179);
					x-=32;
				}
				x=owner.drawWord(g, x, y, owner.matchSoras[i+topIndex]);
				owner.drawNumber(g, x-8, y, owner.matchAyahs[i+topIndex]);
			}

			// With 6 rows and 20 matches, topIndex 6 gives page 1 and topIndex 14 gives page 3,
			// which is the maxValue.
			if (topIndex==0)
				scrollBar.currentValue=0;
			else
				scrollBar.currentValue=((topIndex-1)/(height>>4))+1;

			scrollBar.drawScrollBar(g);

			if (showResults) {
				if (owner.matchCount==100)
					owner.showInfo("Too many matches. The first 100 will be shown..");
				else
					owner.showInfo("Found "+owner.matchCount+(owner.matchCount==1 ? " match." : " matches."));
				showResults=false;
			}
		} else {
			if (prevCursorY > -1) {
				g.setColor(0xffffff);
				g.fillRect(width-8, prevCursorY, 8, 15);
			}
			cursorOnly=false;
			prevCursorY=cursorY;
		}
		if (cursorY > -1) {
			g.drawImage(owner.selectorImage, width-8, cursorY, Graphics.TOP | Graphics.LEFT);
		}
	}
	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
	public final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	private void handleKey(int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP:
				if (cursorY > 0) {
					cursorY-=16;
					cursorOnly=true;
					repaint();
				} else if (topIndex > 0) {
					// From topIndex 4 with 6 rows this gives -2, so the selector moves to row 3
					// and still lands on match 3 once topIndex is clamped to 0.
					topIndex-=height>>4;
					cursorY=prevCursorY=((height>>4)<<4)-16;
					if (topIndex<0)
						cursorY=prevCursorY=((height>>4)<<4)-16+(topIndex<<4);
					if (topIndex < 0)
						topIndex=0;
					cursorOnly=false;
					repaint();
				}
				break;
			case DOWN:
				if ((cursorY>>4)+topIndex < owner.matchCount-1 && (cursorY < ((height>>4)<<4)-16)) {
					cursorY+=16;
					cursorOnly=true;
					repaint();
				} else if (topIndex < owner.matchCount-(height>>4)) {
					topIndex+=height>>4;
					cursorY=prevCursorY=0;
					if (topIndex>owner.matchCount-(height>>4))
						cursorY=prevCursorY=((topIndex-(owner.matchCount-(height>>4)))<<4);
					if (topIndex>owner.matchCount-(height>>4))
						topIndex=owner.matchCount-(height>>4);
					cursorOnly=false;
					repaint();
				}
				break;
			case FIRE:
			case GAME_A:
			case GAME_B:
				selectItem();
				break;
		}
	}
	protected final void pointerPressed(int x, int y) {
		// Taps past the last match, or within 2 pixels of the end of the last full row or below
		// it, are ignored.
		if (y< 0 || ((y>>4)+topIndex) > (owner.matchCount-1) || y >= ((height>>4)<<4)-2)
			return;
		cursorY=prevCursorY=((y>>4)<<4);
		selectItem();
	}
	final void resetLayout(boolean showResults) {
		width=getWidth();
		height=getHeight();
		scrollBar=new ScrollBar(0, 0, 6,  height);

		if (owner.matchCount <= (height>>4))
			scrollBar.maxValue=0;
		else
			scrollBar.maxValue=(owner.matchCount-1)/(height>>4);
		this.showResults=showResults;
		repaint();
	}
	public final void selectItem() {
		if (cursorY > -1) {
			int idx=cursorY>>4;
			owner.jumpToAyah(owner.matchSoras[idx+topIndex], owner.matchOffsets[idx+topIndex]);
		}
	}
}
