package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

public class LauncherActivityTest extends AppTestSupport {

    @Test
    public void launchShowsVersionWithItsThemeAndRunsTheChain() {
        LauncherActivity launcher = launch();
        assertEquals(R.style.AppTheme_LauncherActivity, (int) Shadows.shadowOf(launcher).callGetThemeResId());
        assertEquals(null, launcher.getSupportActionBar());
        assertEquals("Version 3.4.34 (3075)", ((TextView) launcher.findViewById(R.id.textGameVersion)).getText().toString());
        assertFalse(((Button) launcher.findViewById(R.id.startGameButton)).isEnabled());
        waitFor(() -> served("/commit_head.json") == 1);
    }

    @Test
    public void routeCalculationMakesTheLauncherReady() {
        LauncherActivity launcher = launchReady();
        assertEquals("Ready to play", ((TextView) launcher.findViewById(R.id.currentStage)).getText().toString());
        for (int id : new int[] {R.id.authenticationButton, R.id.startGameButton, R.id.repairButton, R.id.routeButton}) {
            assertTrue(((Button) launcher.findViewById(id)).isEnabled());
        }
    }
}
