/**
 * Loading of a match (screens 33 and 41). The match's sprites and scene are loaded with
 * resource group 2 (GameScreen.loadStage 0-13); what is left to load when a match starts is
 * the round's level, LevelScene.loadLevel, which has the single step 0.
 */
public final class GameLoader
{
	public static int getStepCount()
	{
		return 1;
	}
}
