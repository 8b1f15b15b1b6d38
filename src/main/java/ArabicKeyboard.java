/*
 * Shows an on-screen keyboard for typing search text into a zero-terminated byte buffer. Arrow
 * keys move a red cursor over 12 columns by 3 rows of keys drawn from an image. Fire keys and
 * pointer taps both go through pressKey, which maps a position to a key and appends or deletes
 * bytes. The state field tells the next paint which regions to redraw, and each paint except the
 * searching one resets it to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArabicKeyboard extends Canvas {
	private QuranCanvas owner=null;
	int height, width;
	
	private Image keyboardImage=null;

	/**
	 * Holds at most 30 bytes plus the zero that paint stops at, so every edit re-terminates right
	 * after the last byte.
	 */
	byte[] textBuffer=new byte[31];
	private int length=0;
	
	int offsetX=0, maxLength=29;
	private int cursorCol, cursorRow;
	
	/**
	 * Tells paint what to redraw: 0 everything, 1 only the text area, 2 only the keyboard and
	 * cursor, 3 only a searching message.
	 */
	short state=0;
	public boolean searchAll=true;

	public ArabicKeyboard(QuranCanvas creator, boolean searchAll) {
		owner=creator;
		this.searchAll=searchAll;
		textBuffer[0]=0;
		cursorCol=1;
		cursorRow=1;
		try {
			keyboardImage=Image.createImage("/images/akybd.png");
		} catch (Exception ex) {
			keyboardImage=null;
		}
	}
	public final void paint(Graphics g) {
		if (state==3) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			
			g.setColor(0);
			g.drawString("Searching..", width/2, 8, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		if (state==0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
		}

		if (state != 2) {
			// renders text area
			{
				g.setColor(0xffffff);
				g.fillRect(1, 1, width-2, 18);

				int x=width-4;
				for (int n=0; textBuffer[n] != 0; n++) {
					owner.drawGlyph(g, x, 2, owner.resolveByteForm(n, textBuffer, null));
					x-=8;
				}

				g.setColor(0x000000);
				g.drawRect(0, 0, width-1, 20);
			}
		}

		if (state != 1) {
			// renders keyboard image
			if (keyboardImage!=null)
				g.drawImage(keyboardImage, offsetX, 21, Graphics.TOP | Graphics.LEFT);
			
			// draws cursor
			g.setColor(0xff0000);
			g.drawRect(cursorCol+offsetX, cursorRow+20, 13, 16);
			g.drawRect(cursorCol+offsetX+1, cursorRow+21, 11, 14);
			g.setColor(0x000000);
		}

	    state=0;
	}
	public final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}
	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
	private void handleKey(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			// Cursor rows are 1, 19 and 37, and columns run from 1 to 144 in steps of 13; moving
			// past either end wraps around.
			cursorRow=(cursorRow>1) ? cursorRow-18 : 37;
			state=2;
			repaint();
			break;
		case LEFT:
			cursorCol=(cursorCol>1) ? cursorCol-13 : 144;
			state=2;
			repaint();
			break;
		case RIGHT:
			cursorCol=(cursorCol<144) ? cursorCol+13 : 1;
			state=2;
			repaint();
			break;
		case DOWN:
			cursorRow=(cursorRow<37) ? cursorRow+18 : 1;
			state=2;
			repaint();
			break;
		case FIRE:
		case GAME_A:
		case GAME_B:
			pressKey(cursorCol, cursorRow);
			break;
		}
	}
	/**
	 * x and y are offsets from the keyboard image's corner: x/13 gives the key column and the y
	 * bands 0-16, 18-34 and 36-52 give the row. Column 11 of the middle row deletes the last byte
	 * when there is one. With an empty buffer it falls to the default case and does nothing.
	 */
	private void pressKey(int x, int y) {
		if (length>0 && y >=18 && y <=34 && x/13==11) {
			textBuffer[--length]=0;
			state=1;
			repaint();
		} else if (length>maxLength) {
			return;
		} else if (y >= 0 && y <= 16){
			switch (x/13) {
			case 0:
				textBuffer[length]=(byte) 201;
				break;
			case 1:
				textBuffer[length]=(byte) 199;
				break;
			case 2:
				textBuffer[length]=(byte) 183;
				break;
			case 3:
				textBuffer[length]=(byte) 216;
				break;
			case 4:
				textBuffer[length]=(byte) 214;
				break;
			case 5:
				textBuffer[length]=(byte) 209;
				break;
			case 6:
				textBuffer[length]=(byte) 205;
				break;
			case 7:
				textBuffer[length]=(byte) 226;
				break;
			case 8:
	    			textBuffer[length]=(byte) 189;
				break;
			case 9:
				textBuffer[length]=(byte) 187;
				break;
			case 10:
				textBuffer[length]=(byte) 185;
				break;
			case 11:
				textBuffer[length]=(byte) 190;
				break;
			default:
				return;
			}
			textBuffer[++length]=0;
			state=1;
			repaint();
		} else if (y >= 18 && y <= 34) {
			switch (x/13) {
			case 0:
				textBuffer[length]=(byte) 197;
				break;
			case 1:
				textBuffer[length]=(byte) 195;
				break;
			case 2:
				textBuffer[length]=(byte) 232;
				break;
			case 3:
				textBuffer[length]=(byte) 178;
				break;
			case 4:
				textBuffer[length]=(byte) 220;
				break;
			case 5:
				textBuffer[length]=(byte) 175;
				break;
			case 6:
				textBuffer[length]=(byte) 181;
				break;
			case 7:
				textBuffer[length]=(byte) 224;
				break;
			case 8:
				textBuffer[length]=(byte) 222;
				break;
			case 9:
				textBuffer[length]=(byte) 218;
				break;
			case 10:
				textBuffer[length]=(byte) 202;
				break;
			default:
				return;
			}
			textBuffer[++length]=0;
			state=1;
			repaint();
		} else if (y >= 36 && y <= 52) {
			switch (x/13) {
			case 0:
				textBuffer[length]=(byte) 191;
				break;
			case 1:
				textBuffer[length]=(byte) 173;
				break;
			case 2:
				textBuffer[length]=(byte) 164;
				break;
			case 3:
				textBuffer[length]=(byte) 169;
				break;
			case 4:
				textBuffer[length]=(byte) 192;
				break;
			case 5:
				// this key enters two bytes while there is room
				textBuffer[length]=(byte) 220;
				// At length 28 both bytes fit before the terminator at 30; at 29 only the first is
				// written.
				if (length<maxLength)
					textBuffer[++length]=(byte) 175;
				break;
			case 6:
				textBuffer[length]=(byte) 229;
				break;
			case 7:
				textBuffer[length]=(byte) 179;
				break;
			case 8:
				textBuffer[length]=(byte) 228;
				break;
			case 9:
				textBuffer[length]=(byte) 193;
				break;
			case 10:
				textBuffer[length]=(byte) 203;
				break;
			case 11:
				textBuffer[length]=(byte) 32;
				break;
			default:
				return;
			}
			textBuffer[++length]=0;
			state=1;
			repaint();
		}
    }
    /**
     * The image is drawn at offsetX, 21, so subtracting both gives the coordinates pressKey
     * expects; taps left of the image are ignored.
     */
    protected final void pointerPressed(int x, int y) {
    		if (x< offsetX)
    			return;
    		x-=offsetX;
    		pressKey(x, y-21);
    }
}
