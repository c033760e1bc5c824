/**
 * GameData — the same statics as Define, under the name the screens use.
 */
public class GameData extends Define {
}
