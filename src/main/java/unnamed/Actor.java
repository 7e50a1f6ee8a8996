package unnamed;

/** A player (type 1 home, 2 away; ids 1-11, 1 the keeper) or the ball (type 10) in the match. */
public final class Actor {
    // Set by TileMap.load for the pitch: 8.8 factors for the ball's rolling friction and bounce.
    public static int friction;
    public static int bounce;

    public int type;
    public int id;
    public int flags;
    // The spot in the formation, 8.8, pixels from the centre spot.
    public int offsetX;
    public int offsetY;
    public Vec3 position = new Vec3();
    public Vec3 velocity = new Vec3();

    public Actor(int type, int id) {
        this.type = type;
        this.id = id;
    }

    /** The live player of this side and id, or null. */
    public static Actor fromTable(int type, int id) {
        Actor[] players = GameState.players;
        // GameState.players is null before a match starts and after it ends, so the loop then runs
        // zero times. The first match wins, and the ball at index 22 has type 10.
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i].type == type && players[i].id == id) return players[i];
        }
        return null;
    }
}
