import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageListScreen extends ItemList {

	public int unreadCount;

	public int leftMargin;
	public int rightBound;

	public boolean isEmpty;
	public boolean hasPlaceholder;

	public Vector selectableItems;
	public Object selectedItem;

	public Contact contact;

	public Vector[] visibleLines;

	public MessageListScreen(Page prev, String title, short id, Contact contact) {
		super(prev, title, (byte) 3, id);
		initialize();

		this.contact = contact;
	}

	public MessageListScreen(Page prev, String title, short id) {
		super(prev, title, (byte) 3, id);
		initialize();
	}

	private void initialize() {

		removeCommand(QueuedCommand.selectCommand);

		selectableItems = new Vector();

		padding++;
		addPlaceholder();
		isEmpty = true;
		measure();
		layoutItems();
	}

	private static Hashtable itemRegistry = new Hashtable();
	private static int nextItemId = 1;

	/**
	 * Given an item, register it with a new identifier.
	 * @param item item to register
	 * @return the identifier assigned to the item
	 */
	private final static int registerItem(QueuedCommand item) {
		int id = nextItemId++;
		itemRegistry.put(new Integer(id), item);
		return id;
	}

	/**
	 * Retrieve an item by the id.
	 * @param id input id to look up
	 * @return associated item with input id
	 */
	private final static QueuedCommand lookupItem(int id) {
		return (QueuedCommand)itemRegistry.get(new Integer(id));
	}

	/**
	 * Remove registered item from the registry by its id.
	 * @param id identifier of the item to remove
	 */
	private static void unregisterItem(int id) {
		itemRegistry.remove(new Integer(id));
	}

	public final void measure() {

		font = menuFont;
		lineHeight = (short)(font.getHeight() - 1);
	}

	public final void layoutItems() {

		measure();

		visibleCount = (short)Math.min(areaHeight / lineHeight, getItemCount());
		leftMargin = 1;
		rightBound = originX + areaWidth - 1 - 5;
	}

	public final void clear() {
		super.clear();

		selectedIndex = 0;
		firstVisible = 0;

		// clear all item positions and selectables
		selectableItems.removeAllElements();
		selectedItem = null;

		removeSelectLabels();
		updateSoftKeys();
	}

	private synchronized final void addUnread(int count) {
		unreadCount += count;
		AppController.adjustTotal(count);
	}

	public final int getInsertPosition() {
		return getItemCount();
	}

	public final boolean hasMessages() {
		return !isEmpty && items.size() > 0;
	}

	public final synchronized void clearUnread() {
		AppController.adjustTotal(-unreadCount);
		unreadCount = 0;
	}

	public final void activateCurrent() {
		QueuedCommand item;
		if (selectedItem != null && ((item = getSelectedItem()) != null))
			onCommand(item);
	}

	public final MenuItem getCurrentItem() {
		return null;
	}

	/**
	 * Given the time in Unix format, format this in the form:
	 * (<month>/<date> <hour>:<minute>) (ex. (3/13 07:14)); the date part
	 * is left out for today.
	 * @param time time to format
	 * @return a printable date value
	 */
	private static String formatTime(int time) {
		Calendar today = Calendar.getInstance();
		StringBuffer d = new StringBuffer();
		String s = "";
		Calendar cal;
		Date date;

		try {
			date = new Date();
			date.setTime(time * 1000L);
			cal = Calendar.getInstance();
			cal.setTime(date);

			// with no time zone offset, shift the time by two hours
			if (cal.getTimeZone().getRawOffset() == 0) {
				int hours = cal.get(Calendar.HOUR_OF_DAY);
				if ((hours + 2) >= 24)
					cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
				cal.set(Calendar.HOUR_OF_DAY, (hours + 2) % 24);
			}

			d.append("(");

			if (cal.get(Calendar.DATE) != today.get(Calendar.DATE) || cal.get(Calendar.MONTH) != today.get(Calendar.MONTH)
					|| cal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
				d.append(cal.get(Calendar.MONTH) + 1);
				d.append("/");
				d.append(cal.get(Calendar.DATE));
				d.append(" ");
			}

			d.append(MXit.padLeft(Integer.toString(
					cal.get(Calendar.HOUR_OF_DAY)), 2, '0'));
			d.append(":");
			d.append(MXit.padLeft(Integer.toString(
					cal.get(Calendar.MINUTE)), 2, '0'));
			d.append(")");

			s = d.toString();

		} catch (Exception e) {}

		return s;
	}

	private void removePlaceholder() {

		if (hasPlaceholder && items.size() > 0) {
			items.removeElementAt(0);
			hasPlaceholder = false;
		}
	}

	private void addPlaceholder() {
		isEmpty = true;
		hasPlaceholder = true;

		Vector segments = new Vector();
		parseText("<empty>", 0, segments);
		items.addElement(segments);
	}

	private static void applyFormat(Contact contact, MessageItem item) {

		if (item.kind == 6) {
			FormElement.parseForm(contact, item.extractFooter());

			if (item.text.trim().equals("")) return;

		} else contact.form = null;
	}

	public final void insertText(String string, int position) {

		if (position < 0 || position > getItemCount()) return;

		if (isEmpty)
			removePlaceholder();

		position = Math.min(getItemCount(), position);
		MessageItem item = new MessageItem("", string);
		Vector segs = new Vector();
		addColorSegment(0x555555, segs);
		item.layout(null, segs);

		Vector wrapped = wrapSegments(segs, font, rightBound - leftMargin);
		synchronized(this) {
			for (int i = 0; i < wrapped.size(); i++) {
				items.insertElementAt(wrapped.elementAt(i), position + i);
			}
		}
		layoutItems();
	}

	/**
	 * Add a text message to this listscreen.
	 * @param text input text to add
	 */
	public final void addMessage(String text) {
		addTextMessage(null, text, (byte) 0);
	}

	/**
	 * Add a text message to this listscreen.
	 * @param contact owner of message
	 * @param text input text to add
	 * @param mode mode of insertion
	 */
	public final void addTextMessage(Contact contact, String text, byte mode) {
		insertMessage(contact, new MessageItem(
				contact == null ? "" : contact.address,
				text), mode, getItemCount());
	}

	/**
	 * Add a formatted message to this listscreen.
	 * @param contact owner of message
	 * @param item input formatted message to add
	 * @param mode mode of insertion
	 */
	public final void addFormattedMessage(Contact contact,
			MessageItem item, byte mode) {
		insertMessage(contact, item, mode, getItemCount());
	}

	/**
	 * Insert message to specified index.
	 * @param contact owner of message
	 * @param item input formatted message to add
	 * @param mode mode of insertion
	 * @param index index at which to insert message
	 */
	public final void insertMessage(Contact contact, MessageItem item,
			byte mode, int index) {

		Vector segs;
		String text = "";
		boolean ok = true;

		if (mode == 2 && contact != null)
			applyFormat(contact, item);

		segs = new Vector();

		// set any flags that we need for this message
		if ((item.mode & 2) != 0)
			AppController.connection.sendReceipt(item.name,
					item.messageId, (byte) 2);

		// add a receipt segment, sent when the line is first painted
		if ((item.mode & 4) != 0)
			addReceiptSegment((byte) 4, item.messageId, 0, segs);

		switch (mode) {
			case 1:
				// actual message text
				addColorSegment(0xff, segs);
				text = "You: ";
				break;
			case 2:
				if (contact != null) {

					// show the nickname followed by the time
					boolean show = contact.serviceType != 8 &&
								   contact.serviceType != 9;

					addColorSegment(0xcc0000, segs);

					if ((text = item.extractHeader(contact)) == null) {

						text = contact.nickname.substring(0,
								Math.min(contact.nickname.length(), 12));

						if (text.length() < contact.nickname.length()) {
							String shortened = text.substring(0, text.length() - 2) + "..";
							this.text = shortened;
							text = shortened + " ";
						} else {
							this.text = text;
						}
					}

					if (!show)
						text += ": ";

					if (show && item != null) {

						ok = parseMarkup(contact, text.toCharArray(),
								font, item.kind, segs);

						addColorSegment(0x777777, segs);
						text = " " + formatTime(item.time) + " ";
					}
				}
				break;
			case 4:
				addColorSegment(0x555555, segs);
				break;
			default:
				addColorSegment(0x000000, segs);
				break;
		}

		if (ok && !text.equals("")) {
			ok = parseMarkup(contact, text.toCharArray(), font, item.kind, segs);
			addColorSegment(0x000000, segs);
		}

		// on a boolean error, return without
		// adding the message to the view
		if (!(ok && item.layout(contact, segs)))
			return;

		if (isEmpty) {
			removePlaceholder();
			if (mode != 4)
				isEmpty = false;
		}

		appendLines(contact, item, segs, mode, index);

		if (mode == 2)
			addUnread(1);
	}

	/**
	 * Wrap the given segments and insert the lines into this item screen.
	 * @param segs input segments to append
	 */
	private void appendLines(Contact contact, MessageItem item,
			Vector segs, byte mode, int index) {

		Vector wrapped = wrapSegments(segs, font, rightBound - leftMargin);

		// only messages with a contact are handed the wrapped lines
		if (contact != null)
			item.enqueue(this, wrapped);

		synchronized(items) {
			if (index < 0 || index > getItemCount())
				index = getItemCount();

			for (int i = 0; i < wrapped.size(); i++) {
				items.insertElementAt(wrapped.elementAt(i), index + i);
			}
		}
		layoutItems();

		if (wrapped.size() < visibleCount) {
			if (firstVisible + visibleCount < getItemCount()) {
				selectIndex(getItemCount() - visibleCount + 1);
			} else {
				selectIndex(selectedIndex);
			}
		} else selectIndex(getItemCount() - wrapped.size());
	}

	/**
	 * Remove the lines of this message from the collection of messages.
	 * @param item input item to remove
	 * @return position of the message's first line, or -1 if not found
	 */
	public final int removeMessage(MessageItem item) {
		return removeMessages(item.head, item.count);
	}

	/**
	 * Remove the specified range of messages from the collection.
	 * @param node start node to remove from
	 * @param count number of nodes (and their lines) to remove
	 * @return position of the node removed from, -1 if not found
	 */
	public final int removeMessages(Object node, short count) {

		Vector line;
		QueuedCommand item;
		char[] seg;
		int id;
		int position = -1;

		if (node == null || count <= 0)
			return position;

		if ((position = items.indexOf(node)) != -1) {
			synchronized(items) {
				// release the registered link items of the removed lines
				for (int i = 0; i < count; i++) {
					line = (Vector)items.elementAt(position);
					for (int j = 0; j < line.size(); j++) {
						if ((seg = (char[])line.elementAt(j))[0] ==
								'\u0004') {
							if ((item = lookupItem((id =
									(seg[2] << 16) + seg[3]))) != null) {
								if (item.data instanceof MediaFile)
									unregisterObject(((MediaFile)item.data).messageId);
								unregisterItem(id);
							}
						}
					}
					items.removeElementAt(position);
				}
			}
			selectIndex(firstVisible - count);
		}
		return position;
	}

	private void rebuildVisibleItems() {

		char[] line;
		Vector segs;

		selectableItems.removeAllElements();
		for (int i = 0; (i < visibleCount) &&
				((firstVisible + i) < getItemCount()); i++) {
			segs = (Vector)items.elementAt(firstVisible + i);

			for (int j = 0; j < segs.size(); j++) {
				if ((line = (char[])segs.elementAt(j))[0] ==
						'\u0004') {
					selectableItems.addElement(line);
				}
			}
		}
	}

	private void moveSelection(int direction) {

		int i = selectableItems.indexOf(selectedItem);

		if (selectableItems.size() > 1) {

			if (i == -1) {
				selectedItem = selectableItems.elementAt(
						(direction == 1 ? selectableItems.size() - 1 : 0));
			} else if (direction == -1) {
				selectedItem = selectableItems.elementAt(Math.max(0, i + direction));
			} else selectedItem = selectableItems.elementAt(Math.min(
							selectableItems.size() - 1, i + direction));

		} else if (selectableItems.size() == 1 && i == -1) {
			selectedItem = selectableItems.firstElement();
		} else {
			if (selectableItems.size() == 0)
				selectedItem = null;
		}
	}

	public final boolean selectIndex(int position) {

		char[] lastItem = null;

		if (position >= 0 && position < getItemCount())
			selectedIndex = (short)position;
		else {
			if (getItemCount() <= 0) return false;

			selectedIndex = 0;
		}
		firstVisible = selectedIndex;

		if (selectableItems.size() > 0) {
			lastItem = (char[])selectableItems.lastElement();
		}

		rebuildVisibleItems();

		if (selectedItem == null) {
			moveSelection(-1);
		} else if (lastItem != null) {

			// we had a previously selectable item
			// now check where it ended up
			int index = selectableItems.indexOf(lastItem);

			if (index == -1) {
				moveSelection(-1);
			} else if (index < selectableItems.size() - 1) {
				selectedItem = selectableItems.elementAt(index + 1);
			}
		}
		updateSoftKeys();

		return true;
	}

	public final void selectNextRow() {

		// move down into visible screen space
		if (selectableItems.size() > 1 &&
				selectableItems.indexOf(selectedItem) < selectableItems.size() - 1) {
			selectedItem = selectableItems.elementAt(
					selectableItems.indexOf(selectedItem) + 1);
		} else {
			if (firstVisible < getItemCount() - 1) {
				// scroll down one line
				firstVisible++;
			}
			selectedIndex = firstVisible;
			rebuildVisibleItems();
			moveSelection(1);
		}
		updateSoftKeys();
	}

	public final void selectPreviousRow() {

		if (selectableItems.size() > 1 && selectableItems.indexOf(selectedItem) > 0) {
			selectedItem = selectableItems.elementAt(
					selectableItems.indexOf(selectedItem) - 1);
		} else {
			selectableItems.removeAllElements();
			if (firstVisible > 0) {
				// scroll up one line
				firstVisible--;
			}
			selectedIndex = firstVisible;
			rebuildVisibleItems();
			moveSelection(-1);
		}
		updateSoftKeys();
	}

	public final void pageDown() {

		if (getItemCount() > 0) {
			firstVisible = (short)Math.min(getItemCount() - 1,
					firstVisible + visibleCount - 1);
		}
		selectedIndex = firstVisible;
		rebuildVisibleItems();
		moveSelection(1);
		updateSoftKeys();
	}

	public final void pageUp() {

		firstVisible = (short)Math.max(0, firstVisible - visibleCount + 1);
		selectedIndex = firstVisible;
		rebuildVisibleItems();
		moveSelection(-1);
		updateSoftKeys();
	}

	private synchronized void removeSelectLabels() {

		removeCommand(QueuedCommand.emptyCommand);

		if (commands == null) return;

		for (int i = 0; i < commands.size(); i++) {
			QueuedCommand item;
			if ((item = (QueuedCommand)commands.elementAt(i)).getLabel() == "Select")
				commands.removeElementAt(i--);
		}
	}

	public final void updateSoftKeys() {

		int oldSize = commands.size();

		boolean changed = false;

		removeSelectLabels();

		if (selectedItem != null) {
			addCommand(getSelectedItem());
			changed = true;
		}

		int newSize = commands.size();

		if (AppController.instance.getCurrentPage() == this &&
				(changed || oldSize != newSize)) {

			if (oldSize != newSize) {
				AppController.instance.show(this);
			} else {
				AppController.instance.updateCommands(commands);
			}
		}
	}

	public final void refreshMenu() {
		AppController.instance.show(this);
		updateSoftKeys();
	}

	public final QueuedCommand getSelectedItem() {

		char[] item;

		if (selectedItem == null ||
				(item = (char[])selectedItem)[0] != '\u0004')
			return null;

		return lookupItem((item[2] << 16) + item[3]);
	}

	/**
	 * Render this list view onto the canvas.
	 * @param canvas input canvas to draw on
	 * @param yOffset vertical offset added to the sprite positions
	 * @param isActive whether the frame is drawn as active
	 */
	public final void paint(Graphics canvas, int yOffset, boolean isActive) {

		int x = 0;
		int lineCount = 0;
		Vector segments;

		clearUnread();
		paintFrame(canvas, isActive);

		canvas.clipRect(leftMargin, originY - 3,
				rightBound - leftMargin,
				areaHeight + 3);
		
		canvas.setFont(font);
		canvas.setColor(0);

		int size = 0;
		int imageTextOffset = yOffset + originY + padding +
				font.getBaselinePosition() + 2;
		int offset;

		synchronized(items) {
			// cache the lines to be drawn
			size = Math.min(firstVisible + visibleCount,
					getItemCount() - 1);

			lineCount = (size - firstVisible) + 1;
			if (visibleLines == null || visibleLines.length < lineCount) {
				visibleLines = new Vector[lineCount];
			}

			for (int i = firstVisible; i <= size; i++) {
				visibleLines[i - firstVisible] =
						(Vector)items.elementAt(i);
			}
		}

		for (int i = 0; i < lineCount; i++) {
			x = leftMargin;

			segments = visibleLines[i];
			offset = originY + padding + (i * lineHeight);

			for (int j = 0; j < segments.size(); j++) {
				char[] segment;
				switch ((segment = (char[])segments.elementAt(j))[0]) {

					case '\u0002':
						canvas.drawChars(segment, 2, segment.length - 2,
								x, offset, Graphics.LEFT | Graphics.TOP);
						x += segment[1];
						break;

					case '\u0001':
						canvas.setColor(segment[2] & 0xff,
								(segment[3] & 0xff00) >> 8,
								segment[3] & 0xff);
						break;

					case '\u0003':
						drawSprite(new String(segment, 2, segment.length - 2),
								canvas, x, imageTextOffset + (i * lineHeight),
								Graphics.LEFT | Graphics.BOTTOM, true);
						x += segment[1];
						break;

					case '\u0004':
						int color = canvas.getColor();

						if (segment == selectedItem) {
							canvas.setColor(0xff);
							canvas.fillRect(x - 1, offset - padding,
									segment[1] + 2, getLineHeight(font));
							canvas.setColor(0xffffff);
						} else canvas.setColor(0xff);

						canvas.drawChars(segment, 4, segment.length - 4,
								x, offset, Graphics.LEFT | Graphics.TOP);
						x += segment[1];
						canvas.setColor(color);
						break;

					case '\u0005':
						segments.removeElementAt(j--);
						
						AppController.connection.sendReceipt(contact.address,
								new String(segment, 3, segment.length - 3),
								(byte)segment[2]);
						break;
				}
			}
		}
	}

	private static final void addSegment(char[] message, int start,
			int length, int offset, Vector segments) {

		if (length <= 0)
			return;

		char[] segment = new char[length + 2];
		segment[0] = '\u0002';
		segment[1] = (char)offset;

		System.arraycopy(message, start, segment, 2, length);
		segments.addElement(segment);
	}

	public static final void parseText(String text, int start, Vector segments) {

		addSegment(text.toCharArray(), 0, text.length(), start, segments);
	}

	private static void addSpriteSegment(String sprite, Vector segments) {

		int width;

		if ((width = getSpriteWidth(sprite)) == 0)
			return;

		char[] segment = new char[sprite.length() + 2];
		segment[0] = '\u0003';
		segment[1] = (char)width;

		System.arraycopy(sprite.toCharArray(), 0, segment, 2, sprite.length());
		segments.addElement(segment);
	}


	public static final void addColorSegment(int rgb, Vector segments) {

		char[] segment = new char[4];
		segment[0] = '\u0001';
		segment[1] = 0;
		segment[2] = (char)((rgb & 0xff0000) >> 16);
		segment[3] = (char)(rgb & 0xffff);

		segments.addElement(segment);
	}

	public static final void addLinkSegment(String string,
			short id, Object data, Font font, Vector segments) {

		QueuedCommand item = new QueuedCommand("Select", Command.OK, 1, id);
		item.data = data;

		addItemSegment(item, font.stringWidth(string), string, segments);
	}

	private static void addItemSegment(QueuedCommand item,
			int width, String text, Vector segments) {

		char[] segment = new char[4 + text.length()];
		segment[0] = '\u0004';
		segment[1] = (char)width;

		// register this item so it can be looked up by its id
		int id = registerItem(item);

		segment[2] = (char)(id >>> 16);
		segment[3] = (char)(id & 0xffff);

		System.arraycopy(text.toCharArray(), 0,
				segment, 4, text.length());

		segments.addElement(segment);
	}

	private static void addReceiptSegment(byte type,
			String text, int width, Vector segments) {

		char[] segment =
			new char[3 + text.length()];

		segment[0] = '\u0005';
		segment[1] = (char)width;
		segment[2] = (char)type;

		System.arraycopy(text.toCharArray(), 0,
				segment, 3, text.length());

		segments.addElement(segment);
	}

	public static final boolean parseMarkup(Contact contact,
			char[] message, Font font, int kind, Vector segments) {

		StringBuffer b = new StringBuffer();
		boolean readingTag = false;
		String snippet;
		int s = 0;
		int j;
		FormElement element = null;

		for (int i = 0; i < message.length; i++) {

			char ch = message[i];

			if (readingTag) {
				b.append(ch);

				if ((j = getSpriteWidth(b.toString())) != 0) {
					// we have an image on our hands, add the textual sprite
					addSegment(message, s,
							i - s - b.length() + 1, 0, segments);
					addSpriteSegment(b.toString(), segments);
					s = i + 1;
					readingTag = false;
					b.delete(0, b.length());
					continue;
				}

				if (b.toString().equals("::") &&
						kind == 7) {

					// read this special field to the end
					for (j = i + 1; j < message.length; j++) {
						if (message[j] == ':') break;
					}

					// an empty field is left as it is
					if (i + 1 == j) {
						continue;
					}

					snippet = new String(message, i + 1, j - (i + 1));
					element = FormElement.parseElement(snippet);
					boolean command = false;

					if (element != null) {
						if (element.actionCode == 202 ||
								element.verifySignature(snippet)) {

							element.owner = contact;
							addSegment(message, s,
									i - s - b.length() + 1, 0, segments);

							// a hidden field becomes a command
							// instead of a link on the canvas
							if (element.getBooleanAttribute((short) 301)) {
								element.onCommand(new QueuedCommand(31));
								command = true;

								if (element.getBooleanAttribute((short) 309))
									return false;

							} else if ((snippet = element.getAttribute(
									(short) 307)) != null) {

								addLinkSegment(snippet, (short) 30,
										element.actionCode == 202 && element.name == null ?
											element.getAttribute(
											(short) 308) : element, font, segments);
								command = true;
							} else {
								element.setError(9);
							}

						// we have an unverified field
						} else return false;
					}

					if (!(command) || (element != null && element.hasError())) {
						// bad things got passed to us
						addColorSegment(0xff, segments);
						parseText("<invalid>", 0, segments);
						addColorSegment(0, segments);

						if (element != null && element.hasError()) {
							element.onCommand(new QueuedCommand(31));
						}
					}
					s = j + 1;
					i = j;
					readingTag = false;
					b.delete(0, b.length());
					continue;
				}

				if (b.length() >= 3) {
					// false alarm
					i -= b.length() - 1;
					readingTag = false;
					b.delete(0, b.length());
				}

			} else {

				switch (ch) {
					case '8':
					case ';':
					case ':':
					case 'P':
					case '(':
						// possible start of a sprite or field tag
						b.append(ch);
						readingTag = true;
						break;

					case '\t':
						message[i] = ' ';
						break;
				}
			}
		}
		addSegment(message, s, message.length - s, 0, segments);
		return true;
	}

	public static final String[] wrapText(String text, Font font, int width) {
		Vector wrapped = new Vector();
		Vector vectorLine;
		char[] segment;
		String stringLine;

		parseText(text, 0, wrapped);
		wrapped = wrapSegments(wrapped, font, width);

		String[] lines = new String[(wrapped.size())];

		for (int i = 0; i < wrapped.size(); i++) {

			if ((vectorLine = ((Vector)wrapped.elementAt(i))).size() >= 1) {
				segment = ((char[])vectorLine.elementAt(0));
				stringLine = new String(segment, 2, segment.length - 2);
			} else stringLine = "";

			lines[i] = stringLine;
		}
		return lines;
	}

	private static Vector wrapSegments(Vector segments, Font font, int width) {

		int cursor = 0;
		int spaceCursor = 0;
		int lastOffset = Integer.MAX_VALUE;
		int startOffset = 2;
		char[] segment;
		Vector wrapped = new Vector();
		Vector current = new Vector();

		for (int i = 0; i < segments.size(); i++) {

			segment = (char[])segments.elementAt(i);

			if (segment[0] == '\u0002') {
				int segmentCursor = cursor;
				int oldSize = wrapped.size();

				for (int index = 2; index < segment.length; index++) {
					char ch = segment[index];
					int charWidth = font.charWidth(ch);
					cursor += charWidth;

					if (ch == '\n') {
						addSegment(segment, startOffset, index - startOffset,
								cursor - charWidth, current);
						startOffset = index + 1;
						cursor = 0;
						lastOffset = Integer.MAX_VALUE;
						wrapped.addElement(current);
						current = new Vector();

					} else if (cursor >= width) {

						if (lastOffset == Integer.MAX_VALUE) {
							// no place to break, split inside the word
							index--;
							addSegment(segment, startOffset, index - startOffset,
									cursor - charWidth, current);
							startOffset = index;
							cursor = charWidth;

						} else { // we can make a cleaner separation
							cursor -= spaceCursor;

							addSegment(segment, startOffset, lastOffset - startOffset,
									cursor - charWidth, current);
							startOffset = lastOffset + 1;
							lastOffset = Integer.MAX_VALUE;
						}
						wrapped.addElement(current);
						current = new Vector();

					} else if (ch == ' ') { // in between words
						lastOffset = index;
						spaceCursor = cursor;
					}
				}

				// add the remaining text of this segment
				addSegment(segment, startOffset,
						segment.length - startOffset, oldSize == wrapped.size() ?
							cursor - segmentCursor : cursor, current);
			} else {
				// other segments are kept whole on a line
				char segmentWidth = segment[1];
				if (cursor + segmentWidth >= width) {
					wrapped.addElement(current);
					current = new Vector();
					cursor = segmentWidth;
				} else {
					cursor += segmentWidth;
				}
				current.addElement(segment);
			}
			startOffset = 2;
			// allow a break at the start of the next segment
			lastOffset = 1;
			spaceCursor = cursor;
		}

		wrapped.addElement(current);
		return wrapped;
	}
}
