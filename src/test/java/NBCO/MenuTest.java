package NBCO;

import static NBCO.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MenuTest {

	@Test
	public void bootShowsTheLoadingPercentageThenTheTitleThenTheMenu() throws Exception {
		start("NBCO");
		List<Integer> percents = new ArrayList<Integer>();
		waitUntil(() -> {
			if (state() == 0) {
				int percent = getInt("loadPercent");
				if (percents.isEmpty() || percents.get(percents.size() - 1) != percent) {
					percents.add(percent);
				}
			}
			return state() == 1 && layer() == 267 && getInt("stateFrames") > 6;
		}, 60000);
		assertTrue(percents.toString(), percents.size() > 3 && percents.get(percents.size() - 1) == 100);
		key(FIRE);
		assertEquals(1, layer());
		assertEquals(4, focus());
	}

	@Test
	public void menuItemsOpenWhatTheyName() throws Exception {
		toMenu(false);
		select(8); // options
		assertEquals(20, layer());
		key(RIGHT_SOFT);
		assertEquals(1, layer());
		select(9); // help
		assertEquals(40, layer());
		key(FIRE);
		assertEquals(1, layer());
		select(10); // about, with the suite's version put into its text
		assertEquals(1050, layer());
		assertTrue(new String(((byte[][][]) get("mapLayers"))[25][0]).contains("1.0.0"));
		key(FIRE);
		assertEquals(1, layer());
		// the full version's link: the wrapper refuses it, and the application ends as after the link
		while (focus() != 11) {
			key(DOWN);
		}
		press(FIRE);
		waitUntil(suite.Phone::ended, LIMIT);
		toMenu(true);
		while (focus() != 12) { // exit
			key(DOWN);
		}
		press(FIRE);
		waitUntil(suite.Phone::ended, LIMIT);
	}

	@Test
	public void optionsAreStoredAndStillSetAfterARestart() throws Exception {
		toMenu(false);
		select(8);
		assertEquals(23, focus()); // sound on, as the wrapper's default
		key(FIRE);
		assertEquals(0, ((int[]) get("configValues"))[0]);
		key(DOWN); // messages: on by default, now off
		key(FIRE);
		assertEquals(0, ((int[]) get("configValues"))[4]);
		key(RIGHT_SOFT); // back stores them
		toMenu(true);
		assertEquals(0, ((int[]) get("configValues"))[0]);
		assertEquals(0, ((int[]) get("configValues"))[4]);
		select(8);
		assertEquals(24, focus()); // sound off is the value shown
	}
}
