/*
 * MIDlet entry point: the first startApp builds a GameCanvas and starts its thread, and later
 * calls only show the game on the display. shutdown saves sound and stops the thread, except on
 * deviceType 3, then reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet{
	public static GameCanvas game;
	public static Display display;

	public static iApp instance;
	protected void startApp()throws MIDletStateChangeException
	{
		if (launchCount == 0)
		{
			GameCanvas gameCanvas = new GameCanvas(this);
			gameCanvas.startThread();
			launchCount++;
		}else
		{
			showGame();
		}
	}
	 
	public static int launchCount = 0;
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
		if (unconditional)
		{
			if (GameCanvas.deviceType != 3){
				game.saveSound();
				game.stopThread();
			}
		}
	}
	public static void shutdown()
	{
		if (GameCanvas.deviceType != 3){
			game.saveSound();
			game.stopThread();
		}
		// With false, destroyApp skips its own save and stop, so that work is not repeated.
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}
	public void initialize()
	{
		instance = this;
		game = new GameCanvas();
		display = Display.getDisplay(this);
	}
	public void showGame()throws MIDletStateChangeException
	{
		display.setCurrent(game);
	}
	public void restart()
	{
		initialize();
	}
	public void resumeGame()throws MIDletStateChangeException
	{
		showGame();
	}
    
}
