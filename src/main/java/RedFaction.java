/*
 * MIDlet entry point. The first startApp starts a thread whose run builds the CampaignCanvas,
 * prepares the level map, queues state 22 with argument 0 and starts the game; later startApp
 * calls resume it. An exception in run ends the thread silently.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class RedFaction extends MIDlet implements Runnable
{
	public static CampaignCanvas game;

	private static boolean started;

	public final void startApp()
        throws MIDletStateChangeException
	{
		if (RedFaction.started) {
			if (null != RedFaction.game)
				RedFaction.game.resume();
            return;
		}
        RedFaction.started = true;
        new Thread(this).start();
	}

	public final void pauseApp()
	{
		// game is set on the worker thread, so it can still be null here.
		if (null != RedFaction.game)
			RedFaction.game.pauseGame();
	}

	public final void destroyApp(boolean condition)
        throws MIDletStateChangeException
	{
		BaseCanvas.releaseAll();
	}

	public final void run()
    {
		try
		{
            RedFaction.game = new CampaignCanvas(this);
			RedFaction.game.ensureLevelMap();
			RedFaction.game.setPendingState(22, new int[] {
                0
            });
			RedFaction.game.startGame();
			return;
		}
		catch (Exception exception) {
            return;
        }
	}
}
