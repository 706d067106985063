/*
 * Seeds two users on the test server, then runs one login session through a refused PIN, a
 * successful registration, the saved login fields, a presence change and chat navigation.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestSupport
{
    @BeforeClass
    public static void start() throws Exception
    {
        startServer();
        request("2771000001", "1111", "1", "Bob", "info");
        request("2771000002", "2222", "1", "Carol", "info");
        startApp();
    }

    @Test
    public void logInRefusalContactsAndPresence() throws Exception
    {
        // a known login with another PIN is refused with the server's message
        logIn("2771000001", "9999", "Mallory");
        // The alert text is the server's own refusal message, and the app stays logged out on the
        // login page.
        await("the refusal", () -> alertText() != null);
        assertEquals("Wrong PIN for 2771000001", alertText());
        assertFalse(SettingsStore.loggedIn);
        assertEquals(app.loginPage, app.getCurrentPage());

        // An unknown login registers under the given nickname. The roster then lists both seeded
        // users, Bob first and Carol second.
        logIn("2771000003", "3333", "Dave");
        awaitContactList(2);
        assertTrue(SettingsStore.loggedIn);
        assertEquals("Dave", SettingsStore.nickname);
        assertEquals("Bob", app.defaultScreen.getItem(0).text);
        assertEquals("Carol", app.defaultScreen.getItem(1).text);

        // the saved login fields are read back at the next start
        SettingsStore.setSlotLogin(0, "");
        SettingsStore.resetDefaults();
        assertEquals("2771000003", SettingsStore.getSlotLogin(0));
        assertEquals("3333", SettingsStore.getSlotPassword(0));
        assertEquals("Dave", SettingsStore.getSlotNickname(0));

        // Bob goes busy: his row shows it after the next poll
        request("2771000001", "1111", "32", "4", "0");
        // Bob's status change is queued as a contact update on the server and only reaches the app
        // with this poll.
        poll();
        await("Bob busy", () -> contact("2771000001").status == 4);
        // The row's icon is the cached frame for the busy status; findIconKey recovers its cache
        // key so it can be compared with the computed index.
        assertEquals(new Byte(Contact.getIconIndex(0, 4)), findIconKey(app.defaultScreen.findItem("Bob").icon));

        // a row opens the contact's chat, Back returns to the list
        app.defaultScreen.selectIndex(1);
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        await("Carol's chat", () -> app.getCurrentPage() == contact("2771000002").chat);
        // Key -7 acts as Back from the chat.
        app.keyPressed(-7);
        await("the contact list", () -> app.getCurrentPage() == app.defaultScreen);
    }

    /**
     * Scans the cached keys 0 to 24 for the frame that is the very same object (==) as the given
     * icon. It returns that key, or null when none matches.
     */
    static Object findIconKey(ImageFrame frame)
    {
        for (byte i = 0; i < 25; i++)
            if (ItemList.getCachedObject(new Byte(i)) == frame)
                return new Byte(i);
        return null;
    }
}
