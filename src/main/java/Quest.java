/**
 * A quest from /data.bin: its giver (an actor id), a goal of defeating goalCount actors of
 * goalType, and a reward of gold and one item. killsAtStart is killCounts[goalType] when accepted.
 */
public final class Quest
{
    public int id;
    public String name;
    public String text;
    public int giver;
    public int goalType;
    public int goalCount;
    public int rewardGold;
    public int rewardItem;
    public boolean accepted;
    public boolean completed;
    public boolean reported;
    public boolean tracked;
    public int killsAtStart;

    public int progress() {
        // Only kills since acceptance count, capped at goalCount: with 12 at accept, 20 now and a
        // goal of 5, progress is 5.
        return Math.min(goalCount, Actor.world.killCounts[goalType] - killsAtStart);
    }
}
