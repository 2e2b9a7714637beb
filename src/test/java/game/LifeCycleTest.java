package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saved progress and settings and pausing when hidden, through the headless MIDlet (quitting: MenuTest). */
public class LifeCycleTest {
	/** What the next start reads: the config through loadResources, the player through a new SaveData. */
	private static SaveData restart() throws Exception {
		// Reflection reaches the private loader and constructor, so a restart is played in the
		// same JVM without a second MIDlet.
		Method load = GameState.class.getDeclaredMethod("loadResources");
		load.setAccessible(true);
		load.invoke(Phone.game());
		Constructor<SaveData> fresh = SaveData.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		return fresh.newInstance();
	}

	private static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, hence the null check.
		for (int i = 0; names != null && i < names.length; i++) {
			if (name.equals(names[i])) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void savesPauseAndQuit() throws Exception {
		GameScreen screen = Phone.toMainMenu();
		GameState game = Phone.game();

		// the first run writes the config with its defaults
		assertTrue(storeExists("pfs2_config"));
		RecordStore config = RecordStore.openRecordStore("pfs2_config", false);
		// Six zero bytes are the defaults of a first run.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0 }, config.getRecord(1));
		config.closeRecordStore();

		// unpaid, progress is not written
		SaveData player = SaveData.getInstance();
		player.addMoney(5000);
		player.save();
		assertTrue(!storeExists("pfs2_driver"));

		// paid, progress and config survive a restart
		game.soundMode = 1;
		game.settings[1] = 1;
		game.saveSettings();
		player.cars[3][0] = 1;
		player.cars[3][2] = 4;
		player.unlockedTrack = 2;
		player.currentCar = 3;
		player.tutorialStep = 22;
		player.tutorialDone = true;
		player.save();
		// Cleared in memory, so the asserts below prove that the values came back from the store.
		game.soundMode = 0;
		game.settings[1] = 0;
		SaveData next = restart();
		assertEquals(1, game.soundMode);
		assertEquals(1, game.settings[1]);
		assertEquals(player.money, next.money);
		assertArrayEquals(player.cars[3], next.cars[3]);
		assertEquals(2, next.unlockedTrack);
		assertEquals(3, next.currentCar);
		assertEquals(22, next.tutorialStep);
		assertTrue(next.tutorialDone);

		// music: the level cycles off and three volumes, the player loops at level x 30
		game.settings[0] = 0;
		game.toggleSoundLevel();
		javax.microedition.media.Player music = (javax.microedition.media.Player) Phone.field(game, "musicPlayer");
		assertEquals(javax.microedition.media.Player.STARTED, music.getState());
		game.toggleSoundLevel();
		game.toggleSoundLevel();
		assertEquals(3, game.settings[0]);
		assertEquals("louder without a restart", music, Phone.field(game, "musicPlayer"));
		game.toggleSoundLevel();
		assertEquals(0, game.settings[0]);
		// Back at level 0 the player is dropped.
		assertEquals(null, Phone.field(game, "musicPlayer"));

		// hiding pauses, the right soft key resumes where it was
		AppHost.getInstance().hideNotify();
		assertEquals(2, game.getState());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForState(9, 3000);
		assertEquals(2, screen.state);
		// While suspended is set, hiding leaves the game running. It is cleared again so later
		// hides pause.
		BaseScreen.suspended = true;
		AppHost.getInstance().hideNotify();
		assertEquals(9, game.getState());
		BaseScreen.suspended = false;
	}
}
