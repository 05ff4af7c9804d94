/**
 * Scores of the computer-played pairings of a tournament round, per level (easy, normal, hard):
 * GameController gives each such angler baseScores[level] +- scoreSpread[level] grams.
 */
public final class OpponentStats
{
	public static final int[] baseScores = { 6000, 9000, 12000 };
	public static final int[] scoreSpread = { 3000, 4000, 5000 };
}
