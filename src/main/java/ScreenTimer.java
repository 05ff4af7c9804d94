/**
 * Time in milliseconds spent on the current screen: GameController.enterScreen resets it and
 * GameController.update advances it every frame.
 */
public final class ScreenTimer
{
	public static int time;
}
