import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileTest extends AppTestSupport
{
    static final String BOB = "2776000001", DAVE = "2776000002", SHOP = "shop";
    static boolean corrupt;
    static MessageListScreen chat;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new ChatServer()
        {
            byte[] handle(byte[] body) throws java.io.IOException
            {
                byte[] answer = super.handle(body);
                if (corrupt && new String(body, 0, 3).equals("27\0") && body.length > 5 && body[body.length - 13] == 8)
                    answer[answer.length - 6] ^= 1; // the last byte of the file's data
                return answer;
            }
        };
        server.start(PORT);
        request(BOB, "1111", "1", "Bob", "info");
        startAndLogIn(DAVE, 1);
        server.message(SHOP, DAVE, 1, "Hello");
        poll();
        awaitContactList(2);
        chat = contact(SHOP).getChat();
    }

    @Before
    public void openChat() throws Exception
    {
        corrupt = false;
        app.show(app.defaultScreen);
        // the shop sorts after Bob
        app.defaultScreen.selectIndex(1);
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        await("the shop's chat", () -> app.getCurrentPage() == chat);
    }

    static byte[] png() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static long offer(String name, int flags) throws Exception
    {
        return offer(name, png(), flags);
    }

    static long offer(String name, byte[] data, int flags) throws Exception
    {
        long id = server.offer(SHOP, DAVE, name, data, flags);
        poll();
        await("the offer", () -> text().contains(" " + name));
        return id;
    }

    static long download(String name, byte[] data) throws Exception
    {
        long id = offer(name, data, 5);
        click("Download");
        awaitLog("file " + id + " status from " + DAVE + ": received");
        return id;
    }

    /** Selects the latest link with this label in the chat and presses fire. */
    static void click(String label) throws Exception
    {
        app.show(chat);
        for (int line = chat.getItemCount() - 1; line >= 0; line--)
        {
            java.util.Vector segments = (java.util.Vector) chat.items.elementAt(line);
            for (int i = 0; i < segments.size(); i++)
            {
                char[] link = (char[]) segments.elementAt(i);
                if (link[0] == '\u0004' && new String(link, 4, link.length - 4).equals(label))
                {
                    chat.selectIndex(line);
                    chat.selectedItem = link;
                    chat.updateSoftKeys();
                    app.keyPressed(app.getKeyCode(Canvas.FIRE));
                    return;
                }
            }
        }
        org.junit.Assert.fail("no link " + label);
    }

    /** The chat's lines joined. */
    static String text()
    {
        return MessageTest.chatText(chat).replace("\n", "");
    }

    static void awaitLog(String line) throws Exception
    {
        await(line, () -> server.log.contains(line));
    }

    @Test
    public void downloadOpensTheImageAndFetchesAtOnce() throws Exception
    {
        long id = offer("pic.png", 5);
        assertTrue(text().contains("Wants to send: pic.png (1<Download> <Reject>"));
        click("Download");
        await("the image", () -> AppController.display.getCurrent() instanceof Form
                && ((Form) AppController.display.getCurrent()).get(0) instanceof ImageItem);
        assertTrue(text().contains("Has sent: pic.png <Open> <Forward> <Save>"));
        awaitLog("file " + id + " status from " + DAVE + ": received");

        long auto = offer("auto.png", 2);
        awaitLog("file " + auto + " status from " + DAVE + ": received");
        assertTrue(text(), text().contains("Has sent: auto.png <Open>"));
        assertFalse(text().contains("auto.png <Open> <Forward>"));
    }

    @Test
    public void openShowsImagesAndExplainsOtherTypes() throws Exception
    {
        download("open.png", png());
        app.show(chat);
        await("the chat", () -> AppController.display.getCurrent() == app);
        click("Open");
        await("the image", () -> AppController.display.getCurrent() instanceof Form
                && ((Form) AppController.display.getCurrent()).getTitle().equals("open.png"));

        download("notes.txt", "some notes".getBytes());
        click("Open");
        await("the message", () -> alertText() != null && alertText().startsWith("This type of file cannot be opened"));
    }

    @Test
    public void aBadChecksumShowsTheError() throws Exception
    {
        long id = offer("bad.png", 5);
        corrupt = true;
        click("Download");
        await("the error", () -> "The file could not be downloaded successfully".equals(alertText()));
        awaitLog("file " + id + " status from " + DAVE + ": dropped (9)");
    }

    @Test
    public void rejectDropsTheOffer() throws Exception
    {
        long id = offer("no.png", 5);
        click("Reject");
        awaitLog("file " + id + " status from " + DAVE + ": dropped (1)");
        assertFalse(server.files.containsKey(id));
        assertFalse(text().contains("no.png"));
    }

    @Test
    public void forwardReachesTheOtherUserAndSaveWritesTheBytes() throws Exception
    {
        long id = download("fwd.png", png());

        click("Forward");
        await("the contacts to pick", () -> app.getCurrentPage() instanceof ItemList && ((ItemList) app.getCurrentPage()).text.equals("Forward to"));
        assertEquals("Bob", ((ItemList) app.getCurrentPage()).getCurrentItem().text);
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        await("the send form", () -> AppController.display.getCurrent() instanceof Form && ((Form) AppController.display.getCurrent()).getTitle().equals("Send image"));
        press(app.camera.sendCommand);
        await("the warning", () -> ((Form) AppController.display.getCurrent()).getTitle().equals("Confirm"));
        press(QueuedCommand.okCommand);
        awaitLog("offered file " + id + " fwd.png from " + SHOP + " to " + BOB);
        assertTrue(text().contains("fwd.png forwarded to Bob"));
        await("the forward reported", () -> MessageTest.chatText(contact(BOB).getChat()).contains("fwd.png forwarded successfully"));
        assertTrue(request(BOB, "1111", "9").contains("fwd.png"));

        click("Save");
        await("the saved note", () -> text().contains("fwd.png saved to "));
        String text = text();
        String url = text.substring(text.indexOf("saved to ") + 9, text.indexOf("fwd.png", text.indexOf("saved to ")) + 7);
        FileConnection fc = (FileConnection) Connector.open(url);
        InputStream in = fc.openInputStream();
        byte[] saved = new byte[(int) fc.fileSize()];
        new java.io.DataInputStream(in).readFully(saved);
        in.close();
        fc.close();
        assertArrayEquals(png(), saved);
    }
}
