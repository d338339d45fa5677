package com.mivenex;

import com.mivenex.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README), not a test: starts the server stand-in, runs the app from
 * DemoApplication and MainActivity, lets the loading screen pass, prints the texts the screen
 * shows and saves it as target/screen.png. Excluded from the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		AppRun.startServer();
		MainActivity act = AppRun.start();
		android.view.View root = act.getWindow().getDecorView();
		System.out.println("=== screen texts ===");
		for (String s : AppRun.texts(root))
			System.out.println(s);
		File png = new File("target/screen.png");
		AppRun.screenshot(root, png);
		System.out.println("=== screenshot: " + png.getAbsolutePath());
	}
}
