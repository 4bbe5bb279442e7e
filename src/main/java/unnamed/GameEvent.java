package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A short effect on the overlay list: it counts its frames, draws as the given kind of effect at
 * a point or over an actor it follows, and asks to be released once its lifetime is over.
 */
class GameEvent extends Pickup {
    private final int kind;
    private final int lifetime;
    private final int x, y;
    private final Actor actor;
    /** 1 draws over the actors, 0 with them. */
    private final int layer;
    private int frame = 0;

    GameEvent(int kind, int lifetime, int value, int x, int y, int layer) {
        this(kind, lifetime, value, x, y, null, layer);
    }

    GameEvent(int kind, int lifetime, int value, Actor actor, int layer) {
        this(kind, lifetime, value, 0, 0, actor, layer);
    }

    private GameEvent(int kind, int lifetime, int value, int x, int y, Actor actor, int layer) {
        super(value);
        this.kind = kind;
        this.lifetime = lifetime;
        this.x = x;
        this.y = y;
        this.actor = actor;
        this.layer = layer;
    }

    public boolean think() {
        // The effect ends on the think that brings frame up to lifetime. With lifetime 30 it
        // survives 29 thinks and is dropped on the 30th. A lifetime of 0 or 1 ends on the first
        // think.
        return ++frame < lifetime;
    }

    public void render(Graphics g, int pass) {
        // Layer 0 draws in pass 2 and layer 1 in pass 3.
        if (pass != 2 + layer) return;
        // An effect that follows an actor ignores its own x and y.
        if (actor != null) {
            MenuScreen.getInstance().drawEffect(g, kind, actor.getX(), actor.getY(), frame);
        } else {
            MenuScreen.getInstance().drawEffect(g, kind, x, y, frame);
        }
    }
}
