/**
 * One of the player's five skills: the state it puts the player in (17-21), its mp cost and its
 * level (0 until learned, at most 6).
 */
public final class Skill
{
    public String name;
    /**
     * The player state this skill enters, 17 to 21.
     */
    public byte state;
    public int mpCost;
    public byte level;
}
