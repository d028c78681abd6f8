/**
 * The effect of a buff item: extra damage on every player hit until endTick.
 */
public final class Bonus
{
    private final int damage;
    public final int endTick;

    /**
     * The damage and the tick the bonus stops applying are fixed for its lifetime.
     */
    public Bonus(int damage, int endTick) {
        this.damage = damage;
        this.endTick = endTick;
    }

    public int extraDamage() {
        return damage;
    }
}
