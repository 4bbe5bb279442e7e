package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of actors, indexed by their slot byte.
 */
public class ActorList extends GameObjectList {
	/**
	 * Creates an ActorList that stores no more than 64 actors.
	 */
	public ActorList() {
		super(64);
	}

	public void render(Graphics g, int pass) {
		switch (pass) {
		case 2:
			super.render(g, pass);
			break;
		}
	}

	public void storeIndex(Actor actor) {
		// add() returns an index 0..63; subtracting 128 stores it as a byte in -128..-65. removeActor
		// and getActor add 128 back.
		actor.setSlot((byte) (add(actor) - 128));
	}

	public void removeActor(Actor actor) {
		removeAt(actor.getSlot() - -128);
	}

	public Actor getActor(byte slot) {
		return (Actor) get(slot - -128);
	}
}
