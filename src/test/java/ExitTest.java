/*
 * Drives a logged-in app through the main menu's Exit item and checks that the MIDlet ends, the
 * server logs the logout, and the login in slot 0 is read back from storage afterwards.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitTest extends AppTestSupport
{
    @Test
    public void exitFromTheMainMenuLogsOutSavesAndEnds() throws Exception
    {
        startServer();
        startAndLogIn("2772000001", 0);

        app.keyPressed(-6); // Menu
        await("the main menu", () -> app.getCurrentPage() == app.mainMenu);
        assertEquals("Exit", app.mainMenu.getItem(1).text);
        // Exit is item 1 of the main menu, so one DOWN then FIRE selects it.
        app.keyPressed(app.getKeyCode(Canvas.DOWN));
        app.keyPressed(app.getKeyCode(Canvas.FIRE));

        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MXit.getInstance());
        assertTrue(server.log.contains("logged out 2772000001"));
        // Blanking slot 0 in memory first means a matching login after resetDefaults can only have
        // come from what was saved at exit.
        SettingsStore.setSlotLogin(0, "");
        SettingsStore.resetDefaults();
        assertEquals("2772000001", SettingsStore.getSlotLogin(0));
    }
}
