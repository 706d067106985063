/*
 * Wraps an LCDUI displayable (Form, List, TextBox or Screen) with a page id, a parent link, a
 * command handler and optional help text. Setting a parent adds a back command, and setting help
 * text adds a help command. onCommand handles back and help itself, by showing the parent or a
 * generated help Form, and queues every other command tagged with this page and its id. getValue
 * reads a Form item's value by label and turns text, choice, gauge and date items into strings.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Page
{
	/**
	 * Starts at 1000 and goes up by one per nextId call. Because it is a short, it wraps to
	 * negative values after 32767.
	 */
	private static short idCounter = 1000;
	
	/**
	 * Copied into every page when it is constructed, so it must be set before pages are built to
	 * affect them.
	 */
	static private CommandHandler defaultHandler;
	public CommandHandler handler;
	public Object displayable;
	public short pageId;
	public Page parent;
	private String htmlHelp;
	public Object userData;
	
	public Page(short pageId)
	{
		this.pageId = pageId;
		this.handler = defaultHandler;
	}
	
	public Page(Object displayable, Page parent, CommandHandler commandHandler, short pageId)
	{
		this(pageId);
		setup(displayable, parent, commandHandler);
	}

	public final void setup(Object displayable, Page parent, CommandHandler handler)
	{
		this.displayable = displayable;
		// Back is added only when the parent goes from null to non-null, and removed only when it
		// goes from non-null to null. Switching from one parent to another leaves the existing
		// back command in place.
		setParent(parent); // assign parent, and add back command accordingly
		setHandler(handler); // assign handler
	}
	
	static public void setDefaultHandler(CommandHandler handler)
	{
		Page.defaultHandler = handler;
	}

	static synchronized public short nextId()
	{
		return idCounter++;
	}

	public final Form getForm()
	{
		return (Form) displayable;
	}

	public final List getList()
	{
		return (List) displayable;
	}

	public final TextBox getTextBox()
	{
		return (TextBox) displayable;
	}

	public final Item getItem()
	{
		return (Item) displayable;
	}

	public final Screen getScreen()
	{
		return (Screen) displayable;
	}

	public final void setParent(Page parent)
	{
		// add a back command when a parent is first set, remove it when the parent is cleared
		if (this.parent != parent)
		{
			if (this.parent == null)
				addCommand(QueuedCommand.backCommand);
			else if (parent == null)
				removeCommand(QueuedCommand.backCommand);
		}
		
		this.parent = parent;
	}

	public final void setHelpText(String html)
	{
		this.htmlHelp = html;
		// Setting the help text back to null does not remove a help command added earlier.
		if (htmlHelp != null)
			addCommand(QueuedCommand.helpCommand);
	}

	public final void setHandler(CommandHandler handler)
	{
		this.handler = handler;
		// The Screen's listener is always MXit.getInstance(). The handler is only used when
		// onCommand queues a command.
		if (displayable != null)
		if (displayable instanceof Screen)
			getScreen().setCommandListener(MXit.getInstance());
	}

	public void setTitle(String title)
	{
		if (displayable instanceof Screen)
			getScreen().setTitle(title);
	}

	public void addCommand(QueuedCommand command)
	{
		if (displayable instanceof Screen)
			getScreen().addCommand(command);
	}

	public void removeCommand(QueuedCommand command)
	{
		if (displayable instanceof Screen)
			getScreen().removeCommand(command);
	}

	public final void appendItem(Item item)
	{
		if (displayable instanceof Form)
			getForm().append(item);
	}

	public final void appendText(String line)
	{
		if (displayable instanceof Form)
			getForm().append(line);
	}

	public String getTitle()
	{
		if (displayable instanceof Screen)
			return getScreen().getTitle();

		return "";
	}

	/**
	 * Scans every item, so when several items match, the last one wins. Returns "" when nothing
	 * matches or the displayable is not a Form, and returns null for a matching DateField with no
	 * date.
	 */
	public final String getValue(String label)
	{
		String value = "";
		
		if (displayable instanceof Form)
		{
			for (int ii = 0; ii < getForm().size(); ++ii)
			{
				Item item = getForm().get(ii);
				if (label.equals(item.getLabel()))
				{
					if (item instanceof TextField)
					{
						// get string of text field
						value = ((TextField) item).getString();
					}
					else if (item instanceof StringItem)
					{
						// get text from string item
						value = ((StringItem) item).getText();
					}
					else if (item instanceof ChoiceGroup)
					{
						// check choice group setting (only supports exclusive choices)
						ChoiceGroup cg = ((ChoiceGroup) item);
						int n = cg.getSelectedIndex();
						// getSelectedIndex gives -1 when nothing is selected, and then the value
						// stays "".
						if (n != -1)
							value = cg.getString(n);
					}
					else
					if (item instanceof Gauge)
					{
						value = Integer.toString(((Gauge) item).getValue());
					}
					else
					if (item instanceof DateField)
					{
						DateField df = (DateField) item;
						Date date = df.getDate();
						if (date == null)
							return null;
						
						Calendar c = Calendar.getInstance();
						c.setTime(date);
						value = MXit.formatDateTime(c, df.getInputMode(), true);
					}
				}
			}
		}
		
		return value;
	}

	public void show()
	{
		AppController.instance.show(this);
	}

	public void onCommand(QueuedCommand command)
	{
		if (command == null)
			return; // ignore
			
		switch (command.commandType)
		{
		case 0: // back
			// navigate back to parent page
			parent.show();
			return;

		case 6: // help
			if (htmlHelp != null)
			{
				// show help dialog
				Page helpDialog = new Page(new Form(getTitle() + " " + "Help"), this, null, (short) 19);
				helpDialog.appendItem(new StringItem("", htmlHelp));
				helpDialog.show();
			}
			
			return; // handled
			
		default:
			// queue command at current position
			command.owner = this;
			command.pageId = pageId;
			QueuedCommand.enqueue(command, handler);
			break;
		}
	}
	
	public void clear()
	{
		if (displayable instanceof Form)
		{
			Form form = getForm();
			// Deleting from the end keeps the remaining indices valid.
			while (form.size() > 0)
				form.delete(form.size() - 1);
		}
		else
		if (displayable instanceof List)
		{
			int s = getList().size();
			// Size is read once, and index 0 is deleted that many times, because each delete
			// shifts the later entries down.
			for (int i = 0; i < s; i++)
			{
				getList().delete(0);
			}
		}
	}
}
