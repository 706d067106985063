import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageTest extends AppTestSupport
{
    static final String BOB = "2774000001", DAVE = "2774000002";

    @BeforeClass
    public static void start() throws Exception
    {
        startServer();
        request(BOB, "1111", "1", "Bob", "info");
        startAndLogIn(DAVE, 1);
    }

    @Test
    public void writeSendReceiveUnreadAndReceipts() throws Exception
    {
        // open Bob's chat and write to him
        MessageListScreen chat = contact(BOB).getChat();
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        await("Bob's chat", () -> app.getCurrentPage() == chat);
        app.keyPressed(-6); // Write
        await("the text box", () -> AppController.display.getCurrent() instanceof TextBox);
        ((TextBox) AppController.display.getCurrent()).setString("Hi Bob");
        press(QueuedCommand.sendCommand);
        await("the chat again", () -> app.getCurrentPage() == chat && chat.hasMessages());
        assertEquals("You: Hi Bob", lineText(chat, chat.getItemCount() - 1));
        await("the message on the server", () -> request(BOB, "1111", "9").contains(DAVE + "\1"));

        // Bob answers with an emoticon while Dave is at the contact list
        app.keyPressed(-7);
        await("the contact list", () -> app.getCurrentPage() == app.defaultScreen);
        request(BOB, "1111", "10", DAVE, "Hello :-) there", "1");
        poll();
        await("Bob's message", () -> chat.getItemCount() == 2);
        String line = lineText(chat, 1);
        assertTrue(line, line.matches("Bob \\(\\d\\d:\\d\\d\\) Hello \\[:-\\)\\] there"));
        assertEquals(1, AppController.unreadTotal);
        assertTrue(contact(BOB).hasUnread());
        await("the unread mark", () -> app.defaultScreen.getItem(0).state == 19);
        await("the delivered receipt", () -> server.log.toString().matches("(?s).*receipt from " + DAVE + " to " + BOB + " for message \\d+: delivered.*"));

        // opening the chat paints it: the unread count clears and the read receipt goes out
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        await("Bob's chat", () -> app.getCurrentPage() == chat);
        app.paint(javax.microedition.lcdui.Image.createImage(app.getWidth(), app.getHeight()).getGraphics());
        assertEquals(0, AppController.unreadTotal);
        assertEquals(0, contact(BOB).getUnreadCount());
        await("the read receipt", () -> server.log.toString().matches("(?s).*for message \\d+: read.*"));

        // with no zone offset the time is shown two hours later: 23:30 on 10 March is 01:30 on the 11th
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server.users.get(DAVE).records.add("9\0" + "0\0" + BOB + "\1" + 1773185400 + "\1" + 1 + "\1" + 98 + "\1" + 0 + "\0" + "Late");
        await("the late message", () -> { poll(); return chat.getItemCount() == 3; });
        assertEquals("Bob (3/11 01:30) Late", lineText(chat, 2));
    }

    static String chatText(MessageListScreen chat)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chat.getItemCount(); i++)
            sb.append(lineText(chat, i)).append('\n');
        return sb.toString();
    }

    /** A chat line as text, with sprites shown as [name]. */
    static String lineText(MessageListScreen chat, int index)
    {
        StringBuilder sb = new StringBuilder();
        Vector segments = (Vector) chat.items.elementAt(index);
        for (int i = 0; i < segments.size(); i++)
        {
            char[] s = (char[]) segments.elementAt(i);
            if (s[0] == '\u0002')
                sb.append(s, 2, s.length - 2);
            else if (s[0] == '\u0003')
                sb.append('[').append(s, 2, s.length - 2).append(']');
            else if (s[0] == '\u0004')
                sb.append('<').append(s, 4, s.length - 4).append('>');
        }
        return sb.toString();
    }
}
