// Player statistics (static holder): saved and shown by GameController, counted by the match code.
public final class Stats
{
    public static int matchesLost;
    public static int matchesWon;
    public static int draws;
    public static int totalScore;
    public static int scoreCount;
    public static int bestScore;
    public static int playTimeSeconds;
    public static int bestRankEasy = 100;
    public static int bestRankNormal = 100;
    public static int bestRankHard = 100;
    public static boolean interrupted;
    public static int playTimeMillis;
    public static boolean firstTick = true;
    public static long lastTick;

    public static void reset()
    {
        matchesLost = 0;
        matchesWon = 0;
        draws = 0;
        totalScore = 0;
        scoreCount = 0;
        bestScore = 0;
        playTimeSeconds = 0;
        bestRankEasy = 100;
        bestRankNormal = 100;
        bestRankHard = 100;
        interrupted = false;
        playTimeMillis = 0;
    }

    // Restart the play-time clock for a new stretch of play (paused time is not counted).
    public static void tick()
    {
        firstTick = true;
        playTimeMillis = 0;
    }

    // rank is 0 for first place; the best (lowest) place per tournament tier is kept, 1-based for display.
    public static void recordResult(int level, int rank)
    {
        rank++;
        switch (level)
        {
        case 0:
            if (rank < bestRankEasy)
                bestRankEasy = rank;
            break;
        case 1:
            if (rank < bestRankNormal)
                bestRankNormal = rank;
            break;
        case 2:
            if (rank < bestRankHard)
                bestRankHard = rank;
            break;
        }
    }
}
