/**
 * Plain data holder with thirty-one public int fields and two public boolean flags and no methods,
 * so a new instance starts at zero and false and any limits, such as a value staying below its
 * maximum, are kept by the code that uses it.
 */
public final class ActorStats {
   public int maxHealth;
   public int attackPower;
   public int coins;
   public int experience;
   public int experienceToNext;
   public int armor;
   public int speed;
   public int agility;
   public int luck;
   public int magic;
   public int level;
   public int defense;
   public int stamina;
   public int maxMagic;
   public int critChance;
   public int gold;
   public int energy;
   public int maxEnergy;
   public int strength;
   public int intellect;
   public int wisdom;
   public int charisma;
   public int resistance;
   public int maxStamina;
   public int accuracy;
   public int evasion;
   public int regen;
   public int shield;
   public int potions;
   public int keys;
   public int bonusPoints;
   public boolean isAlive;
   public boolean isBoss;
}
