import game.world.Actor;
import game.world.MapView;

/**
 * The view on the map. It follows one unit of a layer (GameScreen's focus, the hero unless a
 * script points it elsewhere) and sets MapView's view; its public fields are the focus effect's.
 */
public class Camera {
    public int x;
    public int y;
    public int scaleX;
    public int scaleY;
    public byte tintStart;
    public byte tintEnd;
    public byte defaultTint;
    private final MainCanvas game;

    public Camera(MainCanvas game) {
        this.game = game;
    }

    /** Centres the view on a tile at once. */
    public void centerOn(int tileX, int tileY, int tileSize) {
        MapView.setView(tileX * tileSize + tileSize / 2 - MainCanvas.screenWidth / 2,
                tileY * tileSize + tileSize / 2 - MainCanvas.screenHeight / 2,
                MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Moves the view towards unit index of layer, so that the unit stands at (anchorX, anchorY)
     * on the screen; each call covers 1/speed of the remaining distance.
     */
    public void update(int layer, int index, int anchorX, int anchorY, int speedX, int speedY) {
        Actor actor = layer == 3 ? (Actor) game.hudLayer : layer == 1 ? (Actor) game.unitTable
                : layer == 0 ? (Actor) game.itemTable : layer == 4 ? (Actor) game.statusBar : null;
        if (actor == null || actor.isEmpty(index)) {
            return;
        }
        int viewX = MapView.getViewX();
        int viewY = MapView.getViewY();
        MapView.setView(viewX + (actor.getX(index) - anchorX - viewX) / speedX,
                viewY + (actor.getY(index) - anchorY - viewY) / speedY,
                MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
}
