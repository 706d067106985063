/*
 * Exercises server-driven forms, lists and commands in one service chat. The service's messages go
 * through the test server's queue and a poll. The app's answers come back as replies that the
 * server prints to its log, which the tests wait for. Kind 6 messages open a form or list. Kind 7
 * messages carry inline commands that the server signs for the recipient. The tests share one
 * logged-in user and one chat, so each test starts from whatever the previous one left in that
 * chat.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FormTest extends AppTestSupport
{
    /**
     * DAVE is the logged-in user and QUIZ the service address whose messages make it a service
     * contact.
     */
    static final String DAVE = "2775000001", QUIZ = "quiz";
    static MessageListScreen chat;

    @BeforeClass
    public static void start() throws Exception
    {
        startServer();
        startAndLogIn(DAVE, 0);
        server.message(QUIZ, DAVE, 1, "Welcome");
        poll();
        awaitContactList(1);
        chat = contact(QUIZ).getChat();
    }

    @Before
    public void openChat() throws Exception
    {
        app.show(chat);
    }

    /**
     * Notes the line count before queueing, so the wait can tell when the polled message has
     * arrived.
     */
    static void receive(int kind, String text) throws Exception
    {
        int lines = chat.getItemCount();
        server.message(QUIZ, DAVE, kind, text);
        poll();
        // && binds tighter than ||, so a kind 7 message also counts as delivered once DAVE's queue
        // has been drained, since a command message may add no chat line or may even clear the
        // chat.
        await("the message", () -> chat.getItemCount() > lines || server.users.get(DAVE).records.isEmpty() && kind == 7);
    }

    /**
     * Matches the log line the server prints for a reply sent to an address that is not a user,
     * which includes the reply mode.
     */
    static void awaitReply(String reply) throws Exception
    {
        await("the reply " + reply, () -> server.log.toString().contains("reply from " + DAVE + " to " + QUIZ + " " + reply));
    }

    @Test
    public void aFormWithEveryItemIsAnswered() throws Exception
    {
        // Each line is one op, and "--" ends the spec before the chat text. The form shows five
        // items: text at 0, choice at 1, date at 2, gauge at 3 and the note at 4. The state op
        // takes no slot on screen, yet its value still comes back in the reply.
        receive(6, "op=form|nm=survey|lbl=Survey|elem=Submit\nop=text|nm=name|lbl=Name|txt=Joe|max=20\n"
                + "op=choice|nm=colour|lbl=Colour|elem=Red;Green|init=Green|res=r;g\nop=date|nm=when|lbl=When|mode=1|init=2026-12-16\n"
                + "op=gauge|nm=level|lbl=Level|max=10|init=3\nop=state|nm=session|lbl=s42\nop=string|lbl=Note|txt=Read%20me\n--\nPlease fill in");
        FormElement form = contact(QUIZ).form;
        await("the form on screen", () -> AppController.display.getCurrent() == form.displayable);
        Form f = form.getForm();
        assertEquals("Survey", f.getTitle());
        ((TextField) f.get(0)).setString("Ann \u20ac");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
        ((Gauge) f.get(3)).setValue(7);
        // %20 in the spec is decoded to a space before it is shown.
        assertEquals("Read me", ((StringItem) f.get(4)).getText());
        press(new QueuedCommand("Submit", (short) 33));
        // The reply puts the form's button first, then one nm/res pair per field. The euro sign
        // goes out as its three UTF-8 bytes in percent form. The choice sends its res code r for
        // Red rather than the label, and the untouched date returns its init value.
        awaitReply("(mode 6): nm=survey|res=Submit\nnm=name|res=Ann %e2%82%ac\nnm=colour|res=r\nnm=when|res=2026-12-16");
        assertTrue(server.log.toString().contains("nm=level|res=7\nnm=session|res=s42"));
        // A sent form is cleared from the contact, and the chat comes back on screen.
        await("the chat", () -> app.getCurrentPage() == chat && contact(QUIZ).form == null);
        assertTrue(MessageTest.chatText(chat).contains("You: nm=survey|res=Submit\nnm=name|res=Ann"));
    }

    @Test
    public void aListWithHelp() throws Exception
    {
        // lbl and help are percent-decoded, and res gives the code sent for each element: index 1
        // (B) replies b.
        receive(6, "op=list|nm=pick|lbl=Pick%20one|elem=A;B;C|res=a;b;c|help=Choose%20a%20letter\n--\nPick");
        FormElement list = contact(QUIZ).form;
        await("the list on screen", () -> AppController.display.getCurrent() == list.displayable);
        press(QueuedCommand.helpCommand);
        await("the help page", () -> AppController.display.getCurrent() instanceof Form);
        assertEquals("Choose a letter", ((StringItem) ((Form) AppController.display.getCurrent()).get(0)).getText());
        press(QueuedCommand.backCommand);
        await("the list again", () -> AppController.display.getCurrent() == list.displayable);
        list.getList().setSelectedIndex(1, true);
        // Calls the listener with the list's implicit select command, as a device does when an
        // item of an implicit list is chosen.
        MXit.getInstance().commandAction(List.SELECT_COMMAND, list.getList());
        awaitReply("(mode 6): nm=pick|res=b");
    }

    @Test
    public void secureRepliesThatSucceedAndFail() throws Exception
    {
        // The url is percent-encoded and points at the test server's /secure context. mode=post
        // makes the reply arrive as a POST body, and the server logs it decoded.
        receive(6, "op=form|nm=pay|lbl=Pay|url=http%3A//127.0.0.1%3A8642/secure|mode=post|dest=bank\nop=text|nm=pin|lbl=PIN|txt=|max=8\n--\nPay");
        await("the form", () -> AppController.display.getCurrent() == contact(QUIZ).form.displayable);
        ((TextField) contact(QUIZ).form.getForm().get(0)).setString("1234");
        press(QueuedCommand.sendCommand);
        // The secure reply carries src as the login with @chat.example appended, the dest from the
        // spec, and the form's reply as res.
        await("the secure reply", () -> server.log.toString().contains("secure reply: src=" + DAVE + "@chat.example&dest=bank&res=nm=pay|res=Send\nnm=pin|res=1234"));
        await("the chat", () -> app.getCurrentPage() == chat && !app.overlayVisible);

        // Port 1 is not the test server's port, so the transfer fails. The reply then falls back
        // to the ordinary chat path, with urlres=3 added.
        receive(6, "op=form|nm=pay2|lbl=Pay|url=http%3A//127.0.0.1%3A1/secure|dest=bank\n--\nPay again");
        await("the form", () -> AppController.display.getCurrent() == contact(QUIZ).form.displayable);
        press(QueuedCommand.sendCommand);
        await("the failure", () -> "The secure transfer failed".equals(alertText()));
        awaitReply("(mode 6): nm=pay2|res=Send|urlres=3");
    }

    @Test
    public void signedCommandsRunAndUnsignedOnesAreHidden() throws Exception
    {
        // a link runs its command: clear empties the chat and the reply reports it
        receive(7, "Tap ::op=cmd|type=clear|nm=c1|selmsg=Clear%20chat: to clear");
        // The ::op=cmd...: markup is shown as a link labelled with its decoded selmsg.
        assertEquals("quiz: Tap <Clear chat> to clear", MessageTest.lineText(chat, chat.getItemCount() - 1));
        // FIRE runs the link's command: clear empties the chat and reports err=0.
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        awaitReply("(mode 7): type=clear|nm=c1|err=0");
        await("the chat cleared", () -> chat.getItemCount() == 0);

        // an auto command runs at once; a command with no link reports its error
        receive(7, "::op=cmd|type=reply|nm=r1|auto=true|replymsg=Got%20it: ::op=cmd|type=clear|nm=c2:");
        awaitReply("(mode 7): type=reply|nm=r1|res=Got it|err=0");
        // c2 has neither selmsg nor auto, so nothing can run it: it reports err=9 and is shown as
        // <invalid>.
        awaitReply("(mode 7): type=clear|nm=c2|err=9");
        await("the invalid command shown", () -> MessageTest.chatText(chat).contains("<invalid>"));

        // a platform request that needs no log-out reports success
        receive(7, "::op=cmd|type=platreq|nm=p1|auto=true|dest=tel%3A123:");
        awaitReply("(mode 7): type=platreq|nm=p1|err=0");

        // a command whose signature does not match hides its message
        int lines = chat.getItemCount();
        // Added straight to the queue, so message() never signs it. The id=1 in the text takes the
        // place of the signature and does not match it.
        server.users.get(DAVE).records.add("9\0" + "0\0" + QUIZ + "\1" + 0 + "\1" + 7 + "\1" + 99 + "\1" + 0 + "\0" + "Hidden ::op=cmd|type=clear|nm=x|selmsg=X|id=1:");
        server.message(QUIZ, DAVE, 1, "Visible");
        poll();
        await("the next message", () -> chat.getItemCount() > lines);
        assertTrue(MessageTest.lineText(chat, chat.getItemCount() - 1).endsWith("Visible"));
        // Exactly one new line: the hidden message adds none.
        assertEquals(lines + 1, chat.getItemCount());
    }
}
