/**
 * Links the game's tuning to BaseConfig; the constants themselves are held by GameConfig2.
 */
public abstract class GameConfig extends BaseConfig {
}
