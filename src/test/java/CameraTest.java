/*
 * Sets the emulator's capture properties, registers Bob on the server, logs Dave in and opens
 * Bob's chat once for the whole class. Each test then reaches the camera through Options.
 * openCamera shows the chat again first, because camera and chat are shared by all tests. capture
 * stores a quality and size in the camera settings and takes a snapshot up to the "Send image"
 * form; each test then sends or discards it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CameraTest extends AppTestSupport
{
    static final String BOB = "2777000001", DAVE = "2777000002";
    static CameraCanvas camera;
    static MessageListScreen chat;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before the app starts, so the emulated device offers video capture with png and jpeg
        // snapshots.
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        startServer();
        // Bob registers directly on the server with command 1, so Dave's list has exactly one
        // contact.
        request(BOB, "1111", "1", "Bob", "info");
        startAndLogIn(DAVE, 1);
        camera = app.camera;
        chat = contact(BOB).getChat();
        // FIRE on the contact list opens the highlighted contact, who is Bob.
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        await("Bob's chat", () -> app.getCurrentPage() == chat);
    }

    static void openCamera() throws Exception
    {
        app.show(chat);
        // The chat has several other commands, so the left soft key holds Options, a list with
        // page id 23.
        app.keyPressed(-6); // Options
        await("the options", () -> app.getCurrentPage().pageId == 23);
        // One step down from the first row reaches Camera, as the assert checks.
        app.keyPressed(app.getKeyCode(Canvas.DOWN));
        assertEquals("Camera", ((ItemList) app.getCurrentPage()).getCurrentItem().text);
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        await("the camera", () -> AppController.display.getCurrent() == camera && app.getCurrentPage() == camera.menuScreen);
    }

    /** Chooses a row of the camera's settings, which are open. */
    static void choose(String row) throws Exception
    {
        ItemList settings = camera.settingsMenu;
        // Row labels, leading spaces included, must match the settings list exactly.
        settings.selectIndex(settings.indexOfItem(row));
        app.keyPressed(-6); // Select
    }

    static void capture(String quality, String size) throws Exception
    {
        openCamera();
        camera.keyPressed(-6); // Settings
        await("the settings", () -> app.getCurrentPage() == camera.settingsMenu);
        choose(quality);
        choose(size);
        // High is stored as png; any other quality is stored as jpg.
        await("the choice stored", () -> SettingsStore.imageQuality.equals(quality.trim().equals("High") ? "png" : "jpg"));
        app.keyPressed(-7); // Back
        await("the camera", () -> AppController.display.getCurrent() == camera);
        camera.keyPressed(camera.getKeyCode(Canvas.FIRE)); // Capture
        await("the send form", () -> AppController.display.getCurrent() instanceof Form && ((Form) AppController.display.getCurrent()).getTitle().equals("Send image"));
    }

    @Test
    public void settingsChangeTheSnapshotAndTheSizeLimitHolds() throws Exception
    {
        // A 320 x 240 png is expected to exceed the 150000-byte limit, so sending is refused and
        // the captured image dropped.
        capture("   High", "   320 x 240 pixels");
        assertEquals("image/png", camera.capturedImage.mimeType);
        assertTrue(camera.capturedImage.fileName.matches("Image\\d{3}\\.png"));
        String size = ((StringItem) ((Form) AppController.display.getCurrent()).get(2)).getText();
        assertTrue(size, size.startsWith("320x240 - "));
        assertTrue(camera.capturedImage.getSize() > 150000);
        press(camera.sendCommand);
        await("the refusal", () -> "The file could not be sent because it is bigger than the max size of 150k".equals(alertText()));
        assertEquals(null, camera.capturedImage);
    }

    @Test
    public void captureAndSendReachesTheOtherUser() throws Exception
    {
        capture("   Normal", "   160 x 120 pixels");
        assertEquals("image/jpeg", camera.capturedImage.mimeType);
        String name = camera.capturedImage.fileName;
        assertTrue(name.endsWith(".jpg"));
        press(camera.sendCommand);
        // The first send asks for confirmation; row 0 of its choice group ticks "Don't show
        // again".
        await("the warning", () -> ((Form) AppController.display.getCurrent()).getTitle().equals("Confirm"));
        ((ChoiceGroup) ((Form) AppController.display.getCurrent()).get(1)).setSelectedIndex(0, true); // Don't show again
        press(QueuedCommand.okCommand);
        // The server's log shows the offer arrived, and Bob's own poll (command 9) must list the
        // file.
        await("the offer to Bob", () -> server.log.contains("offered file 1 " + name + " from " + DAVE + " to " + BOB));
        await("the report", () -> MessageTest.chatText(chat).contains(name + " sent successfully"));
        assertEquals(null, camera.capturedImage);
        assertTrue(request(BOB, "1111", "9").contains(name));

        // the choices and the warning's answer are kept after a restart
        assertFalse(SettingsStore.showCostWarning);
        // Clearing the fields and then calling resetDefaults shows the values come back from
        // storage, not from memory.
        SettingsStore.imageSize = SettingsStore.imageQuality = "";
        SettingsStore.showCostWarning = true;
        SettingsStore.resetDefaults();
        assertFalse(SettingsStore.showCostWarning);
        assertEquals("jpg", SettingsStore.imageQuality);
        assertEquals("encoding=jpeg&width=160&height=120", SettingsStore.imageSize);
    }

    @Test
    public void aPlayerLeftWithoutItsVideoControlIsBuiltAgain() throws Exception
    {
        // as startPlayer leaves it when the video control cannot be had
        camera.player = Manager.createPlayer("capture://video");
        camera.videoControl = null;
        // The next capture succeeding shows that a working player is built again.
        camera.stopCapture();
        capture("   Normal", "   160 x 120 pixels");
        // Discarding the snapshot returns to the chat.
        press(QueuedCommand.discardCommand);
        await("the chat", () -> app.getCurrentPage() == chat);
    }
}
