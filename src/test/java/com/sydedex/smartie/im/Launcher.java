package com.sydedex.smartie.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The README's start command (kept out of the normal test run; -Dtest=Launcher runs it): starts the
 * server stand-in, launches MainActivity under Robolectric against it, signs in as kim through the
 * ID dialog and prints what the first screen shows: the tabs and the organisation tab's rows.
 */
public class Launcher extends AppTestCase {
	@Test
	public void start() throws Exception {
		System.out.println("[launcher] server stand-in " + server.host() + ":" + server.port() + " (" + server.domain()
				+ "); MainActivity signs in as kim");
		MainActivity main = signIn("kim", "kim1234");
		System.out.println("[launcher] signed in as " + storage.getJID() + " (" + storage.getMyName() + ")");
		// Robolectric's TabHost shadow keeps the tabs' specs; their indicators carry the names.
		List<String> names = new ArrayList<String>();
		for (String tag : new String[] { "organization", "mygroup", "record", "phonebook", "setup" }) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tag));
			texts(spec.getIndicatorAsView(), names);
		}
		System.out.println("[launcher] tabs: " + names + ", current: " + main.getTabHost().getCurrentTabTag());
		final Activity org = openTab(main, "organization");
		final List<String> rows = new ArrayList<String>();
		try {
			waitFor(() -> {
				rows.clear();
				texts(org.getWindow().getDecorView(), rows);
				return rows.size() > 1;
			});
		} catch (AssertionError e) {
			// print what there is
		}
		System.out.println("[launcher] organisation tab shows: " + rows);
	}

	/** The texts of the shown TextViews under v, in layout order. */
	static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
