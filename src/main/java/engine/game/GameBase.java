package engine.game;

/** Base of the game's static helper class; it holds no state of its own. */
public class GameBase {
}
