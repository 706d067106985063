/*
 * The main canvas and controller. start() sets the client up and shows the login screen; the
 * controller then holds the current page, paints ItemList pages with their soft keys and the
 * status overlay, turns keys into list moves and commands, and, as the default CommandHandler,
 * runs the commands of the pages and the records of the server's responses.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Holds its state in static fields, so the connection thread and other classes reach it through
 * instance. start() must run first, because display, connection and instance stay null until it
 * has run.
 */
public final class AppController extends Canvas implements CommandHandler
{
	public static AppController instance;
	public static Display display;
	public static ChatConnection connection;
	/**
	 * The stored server resources as name, address and status triples.
	 */
	public static Vector resources = new Vector();
	/**
	 * Unread messages over all chats; non-zero shows icon 19 in the titles.
	 */
	public static int unreadTotal;

	/**
	 * Contact field numbers for the three login rows, in form order. Case 16 of onSelect reads
	 * rows 0, 1 and 2 back as login, password and nickname, so this order must match the values
	 * array in buildScreens.
	 */
	private static final int[] loginFields = { 2, 6, 9 };
	/**
	 * Parallel to presenceLevels: entry i labels level i. The level is what is stored in
	 * SettingsStore.presence and sent to the server.
	 */
	private static final String[] presenceNames = { "Online", "Away", "Busy" };
	private static final byte[] presenceLevels = { 1, 2, 4 };
	/**
	 * Indexed by mood number, so the 11 entries give the moods 0 to 10 in the status list; mood 0
	 * has no icon.
	 */
	private static final String[] moodIcons = { null, ":-x", ":-D", ":-{", ":-)", "(U)", "8-)", ":-(", "(H)", ":o(", "(z)" };

	/**
	 * Drawn centred just above the status text while the overlay is visible.
	 */
	public Image progressImage;
	public Page loginPage;
	/**
	 * The contact list, parent of every chat.
	 */
	public ItemList defaultScreen;
	public ItemList mainMenu;
	public ItemList statusList;
	public Page activePage;
	/**
	 * Set by updateCommands for the current ItemList; keyPressed maps -6, -7 and FIRE to them.
	 */
	public QueuedCommand leftCommand, rightCommand, middleCommand;
	/**
	 * The commands behind Options. Case 23 builds its list from whatever the last updateCommands
	 * call left here.
	 */
	private Vector optionCommands = new Vector();
	public boolean overlayVisible;
	private String statusText;
	/**
	 * The one camera screen; camera and forward both use its send form.
	 */
	public CameraCanvas camera;

	/**
	 * currentIndex is the slot that loadResources is reading and ends equal to the slot count. The
	 * three arrays that follow have one entry per stored triple.
	 */
	public int currentIndex;
	public String[] payloads;
	public boolean[] flags;
	private Image[] frames;
	private Vector loadedResources;

	/**
	 * Its command type 16 is handled by case 16 of onSelect; the tests press it directly.
	 */
	final QueuedCommand loginCommand = new QueuedCommand("Log in", Command.OK, 1, (short) 16);

	/**
	 * A second call only shows the remembered page again. setFullScreenMode comes before the
	 * getWidth calls so fonts and resources are sized to the whole screen. An empty stored host
	 * falls back to the Chat-Server-URL application property.
	 */
	public static void start()
	{
		if (instance != null)
		{
			instance.show(instance.activePage);
			return;
		}
		MXit.setup();
		display = Display.getDisplay(MXit.getInstance());
		instance = new AppController();
		Page.setDefaultHandler(instance);
		SettingsStore.resetDefaults();
		if (SettingsStore.serverHost.equals(""))
			SettingsStore.serverHost = MXit.getAppPropertyOr("Chat-Server-URL", "");
		instance.setFullScreenMode(true);
		ItemList.initFonts(instance.getWidth());
		try
		{
			ItemList.initResources(ItemList.getEmoticons(), instance.getWidth(), instance.getHeight());
		}
		catch (IOException e)
		{
			MXit.logError(e);
		}
		connection = new ChatConnection();
		instance.camera = new CameraCanvas(instance);
		instance.buildScreens();
		instance.loadResources();
		instance.show(instance.loginPage);
	}

	/**
	 * Builds the login form from slot 0, the contact list, the menu and the status list. In the
	 * status list, the presence rows carry Byte payloads and the mood rows carry Integer payloads,
	 * which case 12 of onSelect tells apart. The row matching the stored setting is passed to
	 * closeGroup.
	 */
	private void buildScreens()
	{
		Form form = new Form("Log in");
		String[] values = { SettingsStore.getSlotLogin(0), SettingsStore.getSlotPassword(0), SettingsStore.getSlotNickname(0) };
		for (int i = 0; i < loginFields.length; i++)
			form.append(new TextField(Contact.getFieldLabel(0, loginFields[i]), values[i],
					Contact.getFieldSize(0, loginFields[i]), Contact.getFieldFlags(0, loginFields[i])));
		loginPage = new Page(form, null, this, (short) 16);
		loginPage.addCommand(loginCommand);
		loginPage.addCommand(QueuedCommand.exitCommand);

		defaultScreen = new ItemList(null, "Contacts", (short) 1);
		defaultScreen.removeCommand(QueuedCommand.selectCommand);
		defaultScreen.addCommand(QueuedCommand.menuCommand);
		defaultScreen.addCommand(QueuedCommand.chatCommand);
		defaultScreen.layoutItems();

		mainMenu = new ItemList(defaultScreen, "Menu", (short) 15);
		statusList = new ItemList(mainMenu, "Status", (short) 12);
		mainMenu.addSubMenu("Status", statusList);
		mainMenu.addCommandItem("Exit", QueuedCommand.exitCommand);
		mainMenu.layoutItems();

		for (int i = 0; i < presenceNames.length; i++)
		{
			MenuItem item = statusList.addDataItem(new Byte(Contact.getIconIndex(0, presenceLevels[i])), presenceNames[i], new Byte(presenceLevels[i]));
			if (presenceLevels[i] == SettingsStore.presence)
				statusList.closeGroup(item);
		}
		statusList.addTextItem("Mood");
		Contact mood = new Contact();
		// Reuses one Contact as a scratch object, setting its mood so that getMoodText gives each
		// mood's label.
		for (mood.mood = 0; mood.mood < moodIcons.length; mood.mood++)
		{
			MenuItem item = statusList.addDataItem(moodIcons[mood.mood], mood.getMoodText(), new Integer(mood.mood));
			if (mood.mood == SettingsStore.mood)
				statusList.closeGroup(item);
		}
		statusList.layoutItems();
	}

	/**
	 * Writes the settings only when they are marked dirty.
	 */
	public final void pause()
	{
		if (SettingsStore.dirty)
			SettingsStore.save();
		MXit.releaseAllSounds(0);
	}

	public final void shutdown()
	{
		// Logout is posted synchronously, so it completes before pause saves.
		connection.logout();
		pause();
	}

	public final int getUsableHeight()
	{
		return ItemList.areaHeight;
	}

	/**
	 * A Page becomes the current page: an ItemList is painted on this canvas, any other Page shows
	 * its displayable. A Displayable is shown over the current page.
	 */
	public final void show(Object target)
	{
		// select runs first so that activePage and the soft keys are already updated when the
		// canvas repaints. A plain Displayable leaves activePage unchanged.
		select(target);
		display.setCurrent(displayableOf(target));
		repaint();
	}

	private void select(Object target)
	{
		if (target instanceof Page)
		{
			activePage = (Page) target;
			if (activePage instanceof ItemList)
				updateCommands(((ItemList) activePage).commands);
		}
	}

	private Displayable displayableOf(Object target)
	{
		// Every ItemList is drawn on this canvas, so the canvas itself is the displayable.
		if (target instanceof ItemList)
			return this;
		if (target instanceof Page)
			return (Displayable) ((Page) target).displayable;
		return (Displayable) target;
	}

	public final Page getCurrentPage()
	{
		return activePage;
	}

	/**
	 * BACK-typed commands go to the right soft key, an OK command of priority 1 to the middle, one
	 * other command to the left and several behind Options.
	 */
	public final void updateCommands(Vector commands)
	{
		// Example: Back, Chat (OK, priority 1) and Menu give right = Back, middle = Chat and left
		// = Menu. With two or more other commands, the left key becomes Options. A later BACK or
		// OK-priority-1 command replaces an earlier one. Null commands clear every key.
		leftCommand = rightCommand = middleCommand = null;
		optionCommands = new Vector();
		for (int i = 0; commands != null && i < commands.size(); i++)
		{
			QueuedCommand c = (QueuedCommand) commands.elementAt(i);
			if (c.getCommandType() == Command.BACK)
				rightCommand = c;
			else if (c.getCommandType() == Command.OK && c.getPriority() == 1)
				middleCommand = c;
			else
				optionCommands.addElement(c);
		}
		if (optionCommands.size() == 1)
			leftCommand = (QueuedCommand) optionCommands.firstElement();
		else if (optionCommands.size() > 1)
			leftCommand = QueuedCommand.optionsCommand;
		repaint();
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		if (activePage instanceof ItemList)
			((ItemList) activePage).paint(g, 0, true);
		if (overlayVisible)
		{
			// The clip is reset again because the list's paint may have narrowed it.
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(progressImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0);
			g.setFont(ItemList.labelFont);
			g.drawString(statusText, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void keyPressed(int key)
	{
		// Pages that are not ItemLists take their keys through LCDUI instead.
		if (!(activePage instanceof ItemList))
			return;
		ItemList list = (ItemList) activePage;
		QueuedCommand command = null;
		// -6 and -7 are handled as the left and right soft keys.
		if (key == -6)
			command = leftCommand;
		else if (key == -7)
			command = rightCommand;
		else
		{
			switch (getGameAction(key))
			{
			case UP: list.selectPreviousRow(); break;
			case DOWN: list.selectNextRow(); break;
			case LEFT: list.pageUp(); break;
			case RIGHT: list.pageDown(); break;
			// FIRE falls back to the select command when the page has no middle command.
			case FIRE: command = (middleCommand != null) ? middleCommand : QueuedCommand.selectCommand; break;
			}
		}
		if (command != null)
			list.onCommand(command);
		repaint();
	}

	public final void notifyShown()
	{
		repaint();
	}

	/**
	 * A null page keeps the current page under the overlay.
	 */
	public final void showWithStatus(String text, Page page)
	{
		if (page != null)
			show(page);
		statusText = text;
		overlayVisible = true;
		repaint();
	}

	public final void clearStatus()
	{
		overlayVisible = false;
		repaint();
	}

	/**
	 * The page is selected at once, so activePage and the soft keys change before the alert shows.
	 * The alert then returns to that page's displayable, or to the current screen when page is
	 * null.
	 */
	public static void showError(String message, Page page, boolean flag)
	{
		final Alert alert = new Alert(null, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		instance.select(page);
		final Displayable next = (page != null) ? instance.displayableOf(page) : display.getCurrent();
		// after the screens that are still waiting to be shown
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert, next);
			}
		});
	}

	/**
	 * Synchronized because the count can change from the connection thread as well as the UI.
	 */
	public static synchronized void adjustTotal(int count)
	{
		unreadTotal += count;
	}

	/**
	 * Flags 0 to 3 pick a sound from soundNames; 4 and above stay silent.
	 */
	public final void applyFlag(int flag)
	{
		if (flag < 4 && SettingsStore.soundOn)
			MXit.playSound(MXit.soundNames[flag], 1, 100);
	}

	/**
	 * Rebuilds the contact list's rows from Contact.contacts; contacts with unread messages carry
	 * the unread icon.
	 */
	public final void refreshAll()
	{
		// Sorting happens before the rows are rebuilt so the list follows the sorted order. Each
		// row's payload is its Contact, which getCurrentContact and case 13 read back. State 19
		// marks unread rows.
		Contact.sortIfNeeded();
		defaultScreen.clear();
		// Contact.contacts is locked while it is walked, since responses change it from the
		// connection thread.
		synchronized (Contact.contacts)
		{
			for (int i = 0; i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact) Contact.contacts.elementAt(i);
				if (!c.ready)
					continue;
				MenuItem item = defaultScreen.addCommandItem(c.nickname, QueuedCommand.chatCommand);
				item.payload = c;
				item.setIcon(c.getIconIndex());
				if (c.hasUnread())
					item.state = 19;
			}
		}
		defaultScreen.layoutItems();
		repaint();
	}

	public final Contact getCurrentContact()
	{
		// Outside a chat this returns the contact list's highlighted row even if another page is
		// shown, and null when the list is empty.
		if (activePage instanceof MessageListScreen)
			return ((MessageListScreen) activePage).contact;
		MenuItem item = defaultScreen.getCurrentItem();
		return (item != null) ? (Contact) item.payload : null;
	}

	public final void sendFile(MessageListScreen chat, MediaFile file)
	{
		// The "Sending" overlay stays up until a multimedia response (case 27) clears it.
		showWithStatus("Sending", chat);
		connection.send(file, chat.contact);
	}

	/**
	 * Reads every listed resource back, one slot each, and makes the latest image that is not
	 * skipped the logo of the page background.
	 */
	public final void loadResources()
	{
		// loadedResources is set to the same Vector, so case 27 can tell when resources has been
		// replaced. count is resources.size() / 3: for example, 7 elements give 2 slots and the
		// extra element is ignored.
		loadedResources = resources = SettingsStore.loadList();
		int count = resources.size() / 3;
		payloads = new String[count];
		flags = new boolean[count];
		frames = new Image[count];
		for (currentIndex = 0; currentIndex < count; currentIndex++)
		{
			payloads[currentIndex] = (String) resources.elementAt(currentIndex * 3);
			// A removed slot keeps its name but its frame stays null, so it can never become the
			// background.
			if (resources.elementAt(currentIndex * 3 + 2).equals("3"))
				continue; // removed
			RecordStore store = SettingsStore.openStore((String) resources.elementAt(currentIndex * 3 + 1));
			try
			{
				// A failing record is logged and its store is still closed, so the remaining slots
				// still load.
				ServerResponse.parseBytes(SettingsStore.readFirstRecord(store));
			}
			catch (Exception e)
			{
				MXit.logError(e);
			}
			SettingsStore.closeStore(store);
		}
		// Walks down from the highest slot, so the latest slot with a frame and a false flag wins.
		for (int i = count - 1; i >= 0; i--)
		{
			if (frames[i] != null && !flags[i])
			{
				ItemList.background = Image.createImage(getWidth(), getHeight());
				ItemList.drawFrame(ItemList.background.getGraphics(), getWidth(), getHeight(), frames[i]);
				break;
			}
		}
		repaint();
	}

	/**
	 * Only the image is kept. index must be below the slot count of the last loadResources call.
	 */
	public final void setFrame(int index, Image image, String payload, int delay, int frame, int ticks)
	{
		frames[index] = image;
	}

	public final void onResponse(ServerResponse response)
	{
		switch (response.command)
		{
		case 1:
			// A failed login shows its error over the login page and goes no further.
			if (!response.success)
			{
				showError(response.errorMessage, loginPage, false);
				return;
			}
			// loggedIn being true lets the connection thread start polling.
			SettingsStore.loggedIn = true;
			response.applySettings();
			SettingsStore.save();
			show(defaultScreen);
			break;
		case 3:
			// Contacts are merged by address: unknown ones are inserted, known ones are updated in
			// place.
			Vector contacts = response.getContacts();
			for (int i = 0; i < contacts.size(); i++)
			{
				Contact c = (Contact) contacts.elementAt(i);
				Contact known = Contact.findByAddress(c.address);
				if (known == null)
					Contact.insertContact(c, true);
				else
				{
					known.copyFrom(c);
					Contact.updateContact(known);
				}
			}
			refreshAll();
			break;
		case 9:
			MessageItem message = response.getMessage();
			if (message == null)
				break;
			Contact sender = Contact.findByAddress(message.name);
			if (sender == null)
			{
				// A message from an unknown address creates a contact for it.
				sender = new Contact(message.name, 0);
				Contact.insertContact(sender, false);
			}
			sender.addMessage(message);
			applyFlag(SettingsStore.getFlag(0));
			// The sender's form is shown only when that sender's chat is the current page.
			if (sender.form != null && activePage == sender.chat)
				show(sender.form);
			refreshAll();
			break;
		case 27:
			// Every multimedia response clears the "Sending" overlay.
			clearStatus();
			if (resources != loadedResources)
				loadResources();
			// falls through to report a failure
		default:
			// This also covers network failures, which ChatConnection.post reports with code -1
			// and the request's own command.
			if (!response.success)
				showError(response.errorMessage, activePage, false);
			break;
		}
	}

	public final void onSelect(QueuedCommand command)
	{
		Page page = command.owner;
		if (page != null && page.pageId == 23 && page.parent != null)
		{
			// a command chosen from the Options list runs on the page that offered it
			show(page.parent);
			page.parent.onCommand(command);
			return;
		}
		// chat is null unless the command came from a chat page. Cases 9, 10, 30, 61, 62 and 64
		// expect to be invoked from one.
		MessageListScreen chat = (page instanceof MessageListScreen) ? (MessageListScreen) page : null;
		MediaFile file = (command.data instanceof MediaFile) ? (MediaFile) command.data : null;
		switch (command.commandType)
		{
		case 1: // exit
			shutdown();
			SettingsStore.save();
			MXit.getInstance().notifyDestroyed();
			break;
		case 9: // write
			// The text box's parent is the chat and its userData is the contact; case 11 reads
			// both back.
			Page box = new Page(new TextBox(chat.contact.nickname, "", 1000, TextField.ANY), chat, this, (short) 9);
			box.addCommand(QueuedCommand.sendCommand);
			box.userData = chat.contact;
			show(box);
			break;
		case 10: // camera
			camera.open(chat, chat.contact);
			break;
		case 11: // send
			Contact to = (Contact) page.userData;
			String text = page.getTextBox().getString();
			connection.send(to.address, text, 1);
			// The sent text is echoed into the local chat as type 1 without waiting for the
			// server.
			to.getChat().addTextMessage(to, text, (byte) 1);
			show(to.getChat());
			break;
		case 12: // presence or mood chosen
			Object choice = command.item.payload;
			if (choice instanceof Byte)
				SettingsStore.presence = ((Byte) choice).byteValue();
			else
				SettingsStore.mood = ((Integer) choice).byteValue();
			// Presence and mood are always sent together, whichever of the two changed.
			connection.setPresence(SettingsStore.presence, SettingsStore.mood);
			repaint();
			break;
		case 13: // chat
			// There is no item when the contact list is empty.
			if (command.item == null)
				break;
			Contact contact = (Contact) command.item.payload;
			// The chat becomes the current page first; any form is then shown on top of it.
			show(contact.getChat());
			if (contact.form != null)
				show(contact.form);
			break;
		case 15: // menu
			show(mainMenu);
			break;
		case 16: // log in
			Form form = loginPage.getForm();
			SettingsStore.setSlotLogin(((TextField) form.get(0)).getString());
			SettingsStore.setSlotPassword(((TextField) form.get(1)).getString());
			SettingsStore.setSlotNickname(((TextField) form.get(2)).getString());
			connection.login(SettingsStore.getSlotNickname(), MXit.buildInfoString());
			break;
		case 23: // options
			// The rows reuse the page's own command objects. Choosing one sends it back through
			// onSelect, where the pageId 23 branch runs it on this list's parent.
			ItemList options = new ItemList(page, "Options", (short) 23);
			for (int i = 0; i < optionCommands.size(); i++)
			{
				QueuedCommand c = (QueuedCommand) optionCommands.elementAt(i);
				options.addCommandItem(c.getLabel(), c);
			}
			options.layoutItems();
			show(options);
			break;
		case 30: // signed command or reply link
			// data is either a FormElement with its own action or reply text, which is sent and
			// echoed.
			if (command.data instanceof FormElement)
				((FormElement) command.data).handleAction(chat.contact);
			else
			{
				connection.send(chat.contact.address, (String) command.data, 1);
				chat.addTextMessage(chat.contact, (String) command.data, (byte) 1);
			}
			break;
		case 57: // fetch at once
		case 60: // download
			connection.download(file);
			break;
		case 61: // reject
			// Status 1 is reported for the file's message id before the message leaves the chat.
			connection.enqueueStatusByte(file.messageId, 1);
			chat.removeMessage(MessageItem.findByFile(file));
			break;
		case 62: // open
			String error = file.openFor(chat);
			if (error != null)
				showError(error, chat, false);
			break;
		case 63: // forward: pick a contact
			ItemList pick = new ItemList(chat, "Forward to", (short) 63);
			// One command is shared by every row; each row's payload carries the target contact.
			// All contacts are listed, including those not ready.
			QueuedCommand forward = new QueuedCommand("Forward", (short) 65);
			forward.data = file;
			for (int i = 0; i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact) Contact.contacts.elementAt(i);
				pick.addCommandItem(c.nickname, forward).payload = c;
			}
			pick.layoutItems();
			show(pick);
			break;
		case 65: // forward to the chosen contact
			Contact chosen = (Contact) command.item.payload;
			// A copy is addressed to the target, so the original file stays unchanged. page.parent
			// is the chat that opened the pick list.
			MediaFile copy = file.copy();
			copy.contact = chosen;
			camera.capturedImage = copy;
			camera.open(page.parent, chosen);
			break;
		case 64: // save
			saveFile(chat, file);
			break;
		}
	}

	private void saveFile(MessageListScreen chat, MediaFile file)
	{
		try
		{
			// Writes to the first file system root under the file's name, creating the file if
			// absent.
			String root = (String) FileSystemRegistry.listRoots().nextElement();
			FileConnection fc = (FileConnection) Connector.open("file:///" + root + file.fileName);
			if (!fc.exists())
				fc.create();
			OutputStream out = fc.openOutputStream();
			out.write(file.data);
			out.close();
			chat.addTextMessage(chat.contact, file.fileName + " saved to " + fc.getURL(), (byte) 4);
			fc.close();
		}
		catch (Exception e)
		{
			// Any failure, from listing roots to writing, gives this one message.
			showError("The file could not be saved", chat, false);
		}
	}
}
