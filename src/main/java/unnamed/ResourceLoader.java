/*
 * Installs itself as the GameData instance and reads classpath resources: sounds from /audio,
 * strings from /strings, monster Animations from /monster1 to /monster4, stages from /dungeonN and
 * sprite outfits from two outfit files. I/O errors are swallowed, leaving the affected entries
 * null. Strings and monsters are read once and then reused on later loadAll() calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads game resources.
 * 
 */
public class ResourceLoader extends GameData {
	private Animation[] animations = null;

	private String[] text = null;

	/** Sounds, referenced by index. */
	private final SoundClip[] sounds = new SoundClip[15];

	/**
	 * The constructor is private, so this is the only way to create the loader.
	 */
	public static void install() {
		GameData.instance = new ResourceLoader();
	}

	private ResourceLoader() {
	}

	void reset() {
		DataInputStream in = null;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("/audio"));

			// Load sounds.
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; ++i) {
				// Each sound slot is preceded by a flag; a false flag leaves that slot null. The
				// count must not exceed 15, the array size.
				if (in.readBoolean()) {
					sounds[i] = SoundClip.read(in);
				}
			}
		} catch (IOException e) {

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}

	void loadSprites(Animation2[] bank, int type1, int type2) {
		// Drops the scratch buffer and requests a collection before both outfit files are read
		// into the same bank, freeing memory for the sprites.
		scratchBuffer = null;
		System.gc();
		loadOutfitFile(bank, "/outfits1", type1);
		loadOutfitFile(bank, "/outfits2", type2);
	}

	Animation getAnimation(int mode) {
		return animations[mode];
	}

	String getText(int id) {
		return text[id];
	}

	SoundClip getSound(int id) {
		return sounds[id];
	}

	Stage loadStage(int id, int layer) {
		Stage stage = null;
		DataInputStream in = null;

		try {
			in = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer("/dungeon").append(id).toString()));
			// If reading fails, stage stays null and the caller receives null.
			stage = new Stage(id, layer, in);
		} catch (IOException e) {

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return stage;
	}

	public void loadAll() {
		super.loadAll();

		// Strings load before monsters, so an IOException from /strings also skips loading the
		// monsters.
		try {
			loadStrings();
			loadMonsters();
		} catch (IOException e) {
		}
	}

	private void loadOutfitFile(Animation2[] bank, String filePath, int type) {
		DataInputStream in = null;

		try {
			in = new DataInputStream(getClass().getResourceAsStream(filePath));
			readSprites(bank, in, type);
		} catch (IOException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void loadMonsters() throws IOException {
		if (animations != null) {
			return;
		}

		// Size 5 lets the monster type 1 to 4 serve directly as the index; slot 0 stays null.
		animations = new Animation[5];
		for (int i = 1; i <= 4; ++i) {
			loadMonster(i);
		}
	}

	private void loadMonster(int type) throws IOException {
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer("/monster").append(type).toString()));
			animations[type] = new Animation(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void loadStrings() throws IOException {
		if (text != null) {
			return;
		}

		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/strings"));

			// The leading integer is skipped.
			in.readInt();
			// Keys index the array directly, so each key must be below 44; keys absent from the
			// file stay null.
			text = new String[44];
			int slots = in.readUnsignedShort();
			for (int i = 0; i < slots; ++i) {
				int key = in.readUnsignedShort();
				String value = in.readUTF();
				text[key] = value;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Scratch buffer, released before sprites are loaded. */
	static byte[] scratchBuffer = new byte[80000];
}
