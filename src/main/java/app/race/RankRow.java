package app.race;

/**
 * One row of the online ranking.
 */
public final class RankRow {
    public int rank;
    public String name;
    /**
     * Second line under the name, e.g. "2 races, 2:15" in the records ranking.
     */
    public String detail;
    public int score;
}
