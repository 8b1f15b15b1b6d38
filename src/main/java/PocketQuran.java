/*
 * Starts the application: the MIDlet builds a single QuranCanvas, attaches all menu commands to it
 * and registers itself as their listener. startApp makes the canvas current and then asks it to
 * lay out its screen. commandAction matches the chosen command by identity and forwards it to the
 * corresponding canvas method. Each new command therefore needs both an addCommand call and a
 * branch there.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
*	Tells the Qur'an application (PQ) to start up.
*/
public class PocketQuran extends MIDlet implements CommandListener {
	// main components
	private Display display;
	private QuranCanvas browser=null;
	
	// commands
	private Command
		exitCommand,
		indexCommand=new Command("Index", Command.SCREEN, 2),
		searchCommand=new Command("Search..", Command.SCREEN, 3),
		searchSoraCommand=new Command("Search this Sora..", Command.SCREEN, 4),

		lastResultsCommand=new Command("Last Search Results..", Command.SCREEN, 5),
		
		bookmark1Command=new Command("Goto Bookmark 1", Command.SCREEN, 6),
		bookmark2Command=new Command("Goto Bookmark 2", Command.SCREEN, 7),
		bookmark3Command=new Command("Goto Bookmark 3", Command.SCREEN, 8),
		
		saveBookmark1Command=new Command("Save Bookmark 1", Command.SCREEN, 9),
		saveBookmark2Command=new Command("Save Bookmark 2", Command.SCREEN, 10),
		saveBookmark3Command=new Command("Save Bookmark 3", Command.SCREEN, 11),
		
		startCommand=new Command("Goto Start", Command.SCREEN, 12),
		endCommand=new Command("Goto End", Command.SCREEN, 13),
		
		gotoAyaCommand=new Command("Goto Aya..", Command.SCREEN, 14),
        
		aboutCommand=new Command("About", Command.HELP, 30);

/**
* Creates a Qur'an browser.
*/
	public PocketQuran() {
		// The Display is kept so startApp can switch to the browser canvas.
		display=Display.getDisplay(this);
		
    	// initialize application components
		browser=new QuranCanvas(display);

		// adds commands
		exitCommand=new Command("Exit", Command.EXIT, 99);
		// Commands are attached to the canvas, so they appear only while it is the current screen;
		// Exit has priority 99, the least important of all here.
		browser.addCommand(exitCommand);
		
		browser.addCommand(indexCommand);
		browser.addCommand(searchCommand);
		browser.addCommand(searchSoraCommand);
		
		browser.addCommand(lastResultsCommand);
		
		browser.addCommand(bookmark1Command);
		browser.addCommand(bookmark2Command);
		browser.addCommand(bookmark3Command);

		browser.addCommand(saveBookmark1Command);
		browser.addCommand(saveBookmark2Command);
		browser.addCommand(saveBookmark3Command);
		
		browser.addCommand(startCommand);
		browser.addCommand(endCommand);
		browser.addCommand(gotoAyaCommand);
		
		browser.addCommand(aboutCommand);
		
		// Routes every command on the canvas to commandAction below.
		browser.setCommandListener(this);
	}
/**
* Initiates this application.
*/
	public void startApp() {
    	// startApp can run again after pauseApp, so the canvas is re-shown and laid out again on
    	// each resume.
    	display.setCurrent(browser);
		browser.layoutScreen();
	}
/**
* Pauses this application.
*/
	public void pauseApp() {
	}
/**
* Destroys this application.
*/
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
/**
* Handles user input.
*/
	public void commandAction(Command c, Displayable d) {
		// Exit calls destroyApp(false) first; if that throws MIDletStateChangeException,
		// notifyDestroyed is skipped and the application keeps running.
		if (c==exitCommand) {
			try {
				destroyApp(false);
				notifyDestroyed();
			} catch (MIDletStateChangeException ex) {
			}
		} else if (c==indexCommand) {
			if (browser!=null)
				browser.openSelected();
		} else if (c==startCommand) {
			if (browser!=null)
				browser.goStart();
		} else if (c==endCommand) {
			if (browser!=null)
				browser.goEnd();
		} else if (c==bookmark1Command) {
			// Bookmark slots are numbered 1 to 3, both for loading and for saving.
			if (browser!=null)
				browser.loadBookmark(1);
		} else if (c==bookmark2Command) {
			if (browser!=null)
				browser.loadBookmark(2);
		} else if (c==bookmark3Command) {
			if (browser!=null)
				browser.loadBookmark(3);
		} else if (c==saveBookmark1Command) {
			if (browser!=null)
				browser.saveBookmark(1);
		} else if (c==saveBookmark2Command) {
			if (browser!=null)
				browser.saveBookmark(2);
		} else if (c==saveBookmark3Command) {
			if (browser!=null)
				browser.saveBookmark(3);
		} else if (c==aboutCommand) {
			if (browser!=null)
				browser.showAbout();
		} else if (c==gotoAyaCommand) {
			if (browser!=null)
				browser.showGoto();
		} else if (c==searchCommand || c==searchSoraCommand) {
			if (browser!=null)
				browser.showSearch(c==searchCommand);
		} else if (c==lastResultsCommand) {
			if (browser!=null)
				browser.showResults();
		}
	}
}
