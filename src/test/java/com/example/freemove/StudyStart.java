package com.example.freemove;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Starts the training screen under Robolectric, its host here, with the server replacement.
 * mvn -q test -Dtest=StudyStart -Dtyp=plan -Dplanid=1 -Dplantyp=0 -Dclassid=2 -Dsex=M -Dtaps=bt_start
 * Taps each view named in -Dtaps in turn, lets -Dwait seconds run after each, and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class StudyStart {
	@Test
	public void start() throws Exception {
		Host.serve();
		Intent intent = Host.intent(System.getProperty("typ", "plan"));
		for (String extra : new String[] { "planid", "classid" }) {
			if (Integer.getInteger(extra) != null) {
				intent.putExtra(extra, Integer.getInteger(extra));
			}
		}
		StudyActivity activity = Host.launch(intent.putExtra("plantyp", System.getProperty("plantyp", "0")),
				System.getProperty("sex", "M")).get();
		double wait = Double.parseDouble(System.getProperty("wait", "15"));
		Host.waitFor(() -> false, 2);
		System.out.println("== started\n" + Host.show(activity));
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty() && !activity.isFinishing()) {
				Host.find(activity, tap).performClick();
				Host.waitFor(activity::isFinishing, wait);
				System.out.println("== tapped " + tap + "\n" + Host.show(activity));
			}
		}
	}
}
