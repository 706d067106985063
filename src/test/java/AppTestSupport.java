/*
 * Starts the stand-in server in-process and the MIDlet headless in MicroEmulator, as the README's
 * command does, and waits for what the app shows.
 */
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

public abstract class AppTestSupport
{
    static final int PORT = 8642;
    static ChatServer server;
    static AppController app;

    static void startServer() throws Exception
    {
        server = new ChatServer();
        server.start(PORT);
    }

    static void startApp() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/main/resources/chat.jad",
                "--impl", "org.microemu.cldc.file.FileSystem", "MXit" });
        await("the login screen", () -> AppController.instance != null && AppController.instance.activePage == AppController.instance.loginPage
                && AppController.display.getCurrent() == AppController.instance.loginPage.displayable);
        app = AppController.instance;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            assertTrue("timed out waiting for " + what + " (on screen: " + (AppController.display == null ? null : AppController.display.getCurrent()) + ")", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Wakes the connection's thread, which polls when nothing is queued. */
    static void poll()
    {
        synchronized (AppController.connection.queue)
        {
            AppController.connection.queue.notify();
        }
    }

    static void logIn(String login, String pin, String nickname) throws Exception
    {
        Form form = app.loginPage.getForm();
        ((TextField) form.get(0)).setString(login);
        ((TextField) form.get(1)).setString(pin);
        ((TextField) form.get(2)).setString(nickname);
        press(app.loginCommand);
    }

    /** A command of the LCDUI page on screen, as MicroEmulator hands it to the MIDlet. */
    static void press(QueuedCommand command)
    {
        MXit.getInstance().commandAction(command, AppController.display.getCurrent());
    }

    /** A request of another user's client, made on the server directly. */
    static String request(String login, String pin, String command, String... fields) throws Exception
    {
        StringBuilder sb = new StringBuilder(command + "\0" + login + "\1" + pin);
        for (String field : fields)
            sb.append('\0').append(field);
        return new String(server.handle(sb.toString().getBytes("UTF-8")), "UTF-8");
    }

    /** Starts the app and logs Dave in with this login; he sees this many contacts. */
    static void startAndLogIn(String login, int contacts) throws Exception
    {
        startApp();
        logIn(login, "2222", "Dave");
        awaitContactList(contacts);
    }

    static void awaitContactList(int count) throws Exception
    {
        await("the contact list", () -> app.getCurrentPage() == app.defaultScreen && app.defaultScreen.getItemCount() == count
                && (count == 0 || app.defaultScreen.getCurrentItem() != null && app.defaultScreen.getItem(count - 1).payload != null));
    }

    static Contact contact(String address)
    {
        return Contact.findByAddress(address);
    }

    static String alertText()
    {
        return AppController.display.getCurrent() instanceof Alert ? ((Alert) AppController.display.getCurrent()).getString() : null;
    }
}
