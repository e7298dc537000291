/**
 * The hero: its hit points and their full value.
 */
public class Player
{
    /**
     * The test's paid revive expects hp to end equal to maxHp.
     */
    public int hp = 100;
    public int maxHp = 100;
}
