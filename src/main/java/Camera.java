// The lake scene's camera: the scroll (x, y) relative to the stage origin, in world pixels.
// The view's top-left corner is (LevelScene.stageBaseX + x, LevelScene.stageBaseY + y).
public final class Camera
{
	// stage origin y for the screen orientation (copied into LevelScene.stageBaseY)
	public static int originY;

	public int x;
	public int y;

	// Jumps to the scroll (x, y).
	public final void moveTo(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	// Follows the target scroll (x, y): each call covers half of the remaining distance.
	public final void scrollTo(int x, int y)
	{
		this.x += (x - this.x) / 2;
		this.y += (y - this.y) / 2;
	}
}
