/*
 * Pushes images as server resources and checks that they are kept, listed, persisted apart from
 * the login settings and drawn as the list's background. It also checks that a malformed sub-item
 * length ends the response parser rather than hanging it.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResourceTest extends AppTestSupport
{
    static final String DAVE = "2778000001";

    /**
     * A 40×30 PNG filled with one colour, so any sampled pixel shows which image is drawn.
     */
    static byte[] png(Color color) throws Exception
    {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the centre pixel of the background and masks off alpha. A solid red logo gives
     * 0xFF0000.
     */
    static int logoColour()
    {
        int[] rgb = new int[1];
        ItemList.background.getRGB(rgb, 0, 1, ItemList.background.getWidth() / 2, ItemList.background.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void resourcesAreStoredListedAndShownWithoutLosingTheSettings() throws Exception
    {
        startServer();
        startAndLogIn(DAVE, 0);

        server.resource(DAVE, "Logo", "logo1", png(Color.red), false);
        poll();
        await("the red logo", () -> ItemList.background != null && logoColour() == 0xFF0000);
        // Each resource adds three entries (name, address, 0), so two resources make six.
        assertEquals("[Logo, logo1, 0]", AppController.resources.toString());
        assertEquals("Logo", app.payloads[0]);

        // a skipped image is left out: the logo stays red
        server.resource(DAVE, "Skip", "logo2", png(Color.green), true);
        poll();
        await("the second resource", () -> AppController.resources.size() == 6);
        // Only the skipped second resource's flag is set, and the red logo drawn from the first
        // stays.
        await("the skipped slot", () -> app.flags.length == 2 && app.flags[1]);
        assertEquals(0xFF0000, logoColour());

        // the list is kept apart from the settings: both are read back at the next start
        SettingsStore.setSlotLogin(0, "");
        SettingsStore.resetDefaults();
        assertEquals(DAVE, SettingsStore.getSlotLogin(0));
        assertEquals("Dave", SettingsStore.getSlotNickname(0));
        assertEquals(AppController.resources, SettingsStore.loadList());
        // Clearing the background before loadResources shows that the red logo is rebuilt from
        // stored data.
        ItemList.background = null;
        app.loadResources();
        assertTrue(ItemList.background != null && logoColour() == 0xFF0000);
    }

    /**
     * The bytes are an END item type with a length of 9 and no data. The timeout fails the test if
     * parsing never returns.
     */
    @Test(timeout = 20000)
    public void aSubItemLongerThanTheDataEndsTheParse() throws Exception
    {
        // an end item that declares nine bytes where none follow
        ServerResponse.parseBytes(new byte[] { 0x7E, 0, 0, 0, 9 });
    }
}
