/**
 * One entry of the item table (/data.bin). kind 0-5 is the equipment slot, then MATERIAL,
 * HP_POTION, MP_POTION, BUFF, GOLD and QUEST_ITEM. stats holds what an equipped item adds:
 * [0] attack, [1] defense, [2] max hp, [3] max mp, [4] crit, [5] dodge.
 */
public final class Drop
{
    /**
     * Kinds below MATERIAL are the equipment slots; code elsewhere tests kind < 6 for equipment.
     */
    public static final int MATERIAL = 6;
    public static final int HP_POTION = 7;
    public static final int MP_POTION = 8;
    public static final int BUFF = 9;
    public static final int GOLD = 10;

    public int id;
    public String name;
    public int iconType;
    public int kind;
    public int value;   // hp or mp restored, or the buff's extra damage
    public int price;
    /**
     * Added only while the item is equipped, in the order listed in the class comment.
     */
    public short[] stats = new short[6];
}
