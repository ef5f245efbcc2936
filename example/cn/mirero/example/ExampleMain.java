/*
 * Runs the example end to end inside a Robolectric test. It starts the StubGateway server and
 * builds ExampleActivity, whose onCreate calls pay. It then builds LPFragmentActivity from the
 * intent that pay started and prints the started component, the paramStr extra, the fragment on
 * show and the app's text.
 */
package cn.mirero.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import cn.mirero.gateway.StubGateway;
import cn.mirero.lianpay.LPFragmentActivity;
import cn.mirero.lianpay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric with the stand-in gateway started:
 * {@code mvn test -Dtest=ExampleMain}. It starts ExampleActivity, hands the intent it started to
 * LPFragmentActivity (the host's part) and prints what opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

	@Test
	public void run() throws Exception {
		StubGateway.start(RuntimeEnvironment.getApplication());
		try {
			ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			// pay must already have started an activity during setup; if it has not, Robolectric
			// returns null here and the lines after it throw.
			Intent started = shadowOf(app).getNextStartedActivity();
			LPFragmentActivity payScreen = Robolectric.buildActivity(LPFragmentActivity.class, started).setup().get();
			Fragment screen = payScreen.getFragmentManager().findFragmentById(R.id.fragment_lian_pay);
			System.out.println("ExampleActivity started " + started.getComponent().getClassName()
					+ " with paramStr " + started.getStringExtra("paramStr"));
			System.out.println("opened: " + payScreen.getClass().getSimpleName() + " showing "
					+ screen.getClass().getSimpleName() + "; the app shows \"" + app.resultView.getText() + "\"");
		} finally {
			// Stopped in finally so that the server's socket is released even when a step throws.
			StubGateway.stop();
		}
	}
}
