/*
 * Sets a status and then a mood from the status list, checks that both reach another user through
 * the server, and checks the status-bar icons, including the error icon while the server is down.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatusTest extends AppTestSupport
{
    @Test
    public void statusAndMoodReachAnotherUserAndNetworkFailuresShow() throws Exception
    {
        startServer();
        request("2771100001", "1111", "1", "Bob", "info");
        startAndLogIn("2771100003", 1);
        app.show(app.statusList);
        // Away is sent as status 2, with mood still 0.
        app.statusList.selectIndex(app.statusList.indexOfItem("Away"));
        app.keyPressed(-6); // Select
        await("away on the server", () -> server.log.contains("presence of 2771100003: 2, mood 0"));
        // Choosing a mood keeps status 2 and sets mood 4.
        app.statusList.selectIndex(app.statusList.indexOfItem("Happy"));
        app.keyPressed(-6);
        await("the mood on the server", () -> server.log.contains("presence of 2771100003: 2, mood 4"));
        // Bob's poll returns Dave's contact record, whose last fields are status 2, 0 and mood 4.
        assertTrue(request("2771100001", "1111", "9").contains("2771100003\1Dave\1" + "2\1" + "0\1" + "4"));
        Object[] icons = new Object[4];
        // collectIcons fills the array and returns how many icons it placed: the status icon, then
        // the mood icon.
        assertEquals(2, ItemList.collectIcons(icons));
        assertEquals(new Byte(Contact.getIconIndex(0, 2)), icons[0]);
        assertEquals(app.statusList.findItem("Happy").icon, icons[1]);

        // a failed poll shows the error icon until the next one gets through
        server.stop();
        poll();
        await("the error", () -> SettingsStore.networkError);
        // While networkError is set, the last icon collected is cached key 23.
        assertEquals(new Byte((byte) 23), icons[ItemList.collectIcons(icons) - 1]);
        // A fresh server lets the next poll succeed, which clears the error.
        startServer();
        poll();
        await("the error cleared", () -> !SettingsStore.networkError);
    }

}
