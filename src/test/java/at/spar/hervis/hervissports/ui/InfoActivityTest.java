/*
 * Checks that tapping the info button on an opened store's screen starts the info screen, which
 * shows that store's own header and message text.
 */
package at.spar.hervis.hervissports.ui;

import static org.junit.Assert.assertEquals;

import at.spar.hervis.hervissports.AppTest;
import at.spar.hervis.hervissports.R;

import org.junit.Test;

import stubs.Device;

public class InfoActivityTest extends AppTest {

	@Test
	public void showsTheStoresHeaderAndMessage() {
		MainActivity_ main = openStore(0);
		main.findViewById(R.id.btnInfo).performClick();
		InfoActivity_ info = Device.startNext(main);
		assertEquals("Welcome to Mariahilf", info.mTvHeader.getText().toString());
		assertEquals("Running shoes 20% off today.", info.mTvMessage.getText().toString());
	}
}
