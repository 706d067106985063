/*
 * Turns a text form definition into a tree of FormElement objects that wrap LCDUI widgets, and
 * sends the user's answers back. parseForm splits the definition into lines and hands each to
 * parseElement, which reads '|'-separated key=value fields through the shared static symbol table.
 * The one container line becomes the root, and every item or command line is attached as its
 * child. When the user picks a form command, onSelect walks the tree through appendValue and sends
 * the result over the chat connection, or over HTTP via sendSecure when a url attribute is set. A
 * command element instead runs handleAction, whose reply comes from buildReply.
 */
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FormElement extends Page implements CommandHandler {
	/**
	 * Symbol code of the element's kind, taken from the first field of its line; it stays 0 when
	 * the kind word is not in the symbol table.
	 */
	public short elementType;
	/**
	 * Only set for command elements, from the symbol code of their type field; it selects the
	 * branch taken in handleAction.
	 */
	public short actionCode;
	public String name;
	
	/**
	 * Stays null until the first addChild, and only container elements ever fill it; the order
	 * follows the item lines in the definition.
	 */
	public Vector children;
	/**
	 * Keyed by Short symbol codes, so lookups must box the code the same way getAttribute does; it
	 * is created on the first putAttribute.
	 */
	public Hashtable attributes;
	public Contact owner;
	
	// Element types
	private static final short textBox = 1;
	private static final short stringItem = 2;
	private static final short choiceGroup = 3;
	private static final short dateField = 4;
	private static final short gauge = 5;
	private static final short list = 6;
	private static final short state = 7;
	private static final short form = 8;
	private static final short popup = 9;
	private static final short command = 10;

	// Element kinds
	private static final short containerKind = 1;
	private static final short itemKind = 2;
	private static final short commandKind = 3;

	// Parser symbols
	private static final short op  = 100;
	/**
	 * Field keys use codes 100 and up, so they never clash with element type codes in the shared
	 * table; code 0 is reserved to mean an unknown symbol.
	 */
	private static final short nm  = 101;
	private static final short lbl  = 102;
	private static final short txt  = 103;
	private static final short max  = 104;
	private static final short constr  = 105;
	private static final short elem  = 106;
	private static final short mode  = 107;
	private static final short init  = 108;
	private static final short type  = 109;
	private static final short res  = 110;
	private static final short help  = 111;
	private static final short displaymsg = 112;
	private static final short url = 113;
	private static final short urlres = 114;
	private static final short clear  = 200;
	private static final short platreq = 203;
	private static final short err  = 302;
	private static final short dest = 303;
	private static final short id = 305;
	private static final short replymsg = 308;

	private static final short initialsend  = 204;

	// Symbol table
	private static final Hashtable symbolTable = new Hashtable();

	/**
	 * Because unknown symbols read as 0, a second registration of the same word is caught here and
	 * aborts class initialisation.
	 */
	private static void registerSymbol(String sym, short code) {
		if (symbolCode(sym) != 0)
			throw new RuntimeException("Adding duplicate symbol('" + sym + "', " + code + ")");
		symbolTable.put(sym, new Short(code));
	}

	static {
		// Element kind words and field key words share one table, so a word can only mean one code
		// in either position.
		registerSymbol("text", textBox);
		registerSymbol("string", stringItem);
		registerSymbol("choice", choiceGroup);
		registerSymbol("date", dateField);
		registerSymbol("gauge", gauge);
		registerSymbol("list", list);
		registerSymbol("state", state);
		registerSymbol("form", form);
		registerSymbol("popup", popup);
		registerSymbol("cmd", command);
		registerSymbol("op", op);
		registerSymbol("nm", nm);
		registerSymbol("type", type);
		registerSymbol("displaymsg", displaymsg);
		registerSymbol("res", res);
		registerSymbol("lbl", lbl);
		registerSymbol("txt", txt);
		registerSymbol("max", max);
		registerSymbol("constr", constr);
		registerSymbol("elem", elem);
		registerSymbol("mode", mode);
		registerSymbol("init", init);
		registerSymbol("help", help);
		registerSymbol("url", url);
		registerSymbol("urlres", urlres);
		registerSymbol("clear", clear);
		registerSymbol("reply", (short) 202);
		registerSymbol("platreq", platreq);
		registerSymbol("initialsend", initialsend);
		registerSymbol("clearmsgscreen", (short) 300);
		registerSymbol("auto", (short) 301);
		registerSymbol("noshow", (short) 309);
		registerSymbol("err", err);
		registerSymbol("dest", dest);
		registerSymbol("msg", (short) 304);
		registerSymbol("id", id);
		registerSymbol("enabled", (short) 306);
		registerSymbol("selmsg", (short) 307);
		registerSymbol("replymsg", replymsg);
		registerSymbol("true", (short) 401);
		registerSymbol("false", (short) 402);
	}

	/**
	 * Never returns null: an unknown word yields code 0, which no switch in this class treats as a
	 * real symbol.
	 */
	private static Short lookupSymbol(String sym) {
		Short code;
		if ((code = (Short) symbolTable.get(sym)) != null)
			return code;
		return new Short((short) 0);
	}

	private static short symbolCode(String sym) {
		return lookupSymbol(sym).shortValue();
	}

	/**
	 * The element registers itself as its own command handler, so command selections on its screen
	 * arrive in onSelect.
	 */
	private FormElement(int type) {
		super((short) 2);
		setHandler(this);
		elementType = (short)type;
	}

	/**
	 * Only null counts as unnamed here, so an empty name still makes handleAction send with mode 7
	 * and build a structured reply.
	 */
	private boolean isUnnamed() {
		return name == null;
	}

	/**
	 * Unlike isUnnamed, an empty name also counts as no name, which makes appendField write bare
	 * untagged values.
	 */
	private boolean hasName() {
		return name != null && !name.equals("");
	}

	/**
	 * Returns 0 for any unknown type, which parseForm logs and drops.
	 */
	private int elementKind() {
		switch (elementType) {
			case textBox: case stringItem: case choiceGroup:
			case dateField: case gauge: case state:
				return itemKind;
				
			case list: case form: case popup:
				return containerKind;
				
			case command:
				return commandKind;
				
			default:
				return 0;
		}
	}

	/**
	 * Items added to a form are also appended to its LCDUI Form right away, provided their widget
	 * is an Item. Children of list or popup containers are only stored, for appendValue to walk.
	 */
	private void addChild(FormElement child) {
		// Only containers take children
		if (elementKind() != containerKind) return;
		if (children == null) children = new Vector();
		children.addElement(child);
		if (elementType == form && child.displayable instanceof Item)
			appendItem(child.getItem());
	}

	/**
	 * The map is created even when the value is null, but a null value is never stored, so the key
	 * stays absent.
	 */
	private void putAttribute(Short key, String val) {
		if (attributes == null)
			attributes = new Hashtable();
		if (val != null)
			attributes.put(key, val);
	}

	public final String getAttribute(short k) {
		return attributes != null ? (String)attributes.get(new Short(k)) : null;
	}

	/**
	 * Only the exact text "true" gives true; a missing attribute, "TRUE" or "1" give false.
	 */
	public final boolean getBooleanAttribute(short k) {
		String val = getAttribute(k);
		return val != null ? val.equals("true") : false;
	}

	/**
	 * Any failure gives null, for example a missing attribute or an index past the last ';' entry.
	 * Callers then fall back to the visible text.
	 */
	private static String splitField(String text, int field) {
		try {
			return MXit.split(text, ';')[field];
		} catch (Exception e) {
			return null;
		}
	}

	public final boolean verifySignature(String tail) {
		// Extract and check signature
		boolean ok = false;
		// The signed text ends one character before "id=", dropping the separator. For tail
		// "op=cmd|nm=x|id=123", indexOf gives 12, idPos is 11 and the signed text is
		// "op=cmd|nm=x". When "id=" is missing or at the very start, idPos is negative and the
		// result is false.
		int idPos = tail.indexOf("id=") - 1;
		if (idPos >= 0) {
			try {
				// The id attribute must already hold a decimal number; a null or non-numeric value
				// throws, and the catch leaves ok false.
				long sig = Long.parseLong(getAttribute(id));

				// Verify signature
				String seed = MXit.getKeySuffix() + tail.substring(0, idPos) + SettingsStore.getSlotLogin();
				byte[] buf = seed.getBytes();
				long crc32 = MXit.crc32Range(buf, 0, buf.length);

				ok = (crc32 == sig);
			} catch (Exception e) {}
		}
		return ok;
	}

	public final void setError(int n) {
		putAttribute(new Short(err), Integer.toString(n));
	}

	public final boolean hasError() {
		return getAttribute(err) != null;
	}
	
	private void showLogoutPrompt() {
		// The Yes command carries type 42, which onSelect turns into the application's exit
		// command. Removing the select command leaves Yes as the only way forward.
		ItemList form = new ItemList(owner.getChat(), "Confirm exit", (short) 44);
		
		form.addTextItem("You need to log out of MXit before this command can be executed.\nDo you want to log out now?");

		form.addCommand(new QueuedCommand("Yes", Command.OK, 3, (short) 42));
		form.removeCommand(QueuedCommand.selectCommand);
		
		form.layoutItems();
		form.setHandler(this); 
		AppController.instance.show(form);
	}

	/**
	 * Only command elements act. A user passed in replaces the owner; with null, the element keeps
	 * the owner it was parsed with. A reply is sent even when an earlier error skipped the action
	 * itself.
	 */
	public final boolean handleAction(Contact user) {
		boolean ok = false;
		if (elementType != command) return false;
		if (user != null) owner = user;

		MessageListScreen chat = owner.getChat();
		if (!hasError()) {
			switch (actionCode) {
				// Code 202 ("reply") does nothing here; buildReply copies its replymsg into the
				// res field instead.
				case clear: chat.clear(); break;
				case 202: break;
				// platformRequest returns true when the request can only run after the MIDlet
				// exits, so that case asks the user to log out. A thrown exception is recorded as
				// error 6, and any other action code as error 8.
				case platreq:
					try { 
						if (MXit.getInstance().platformRequest(getAttribute(dest))) { 
							showLogoutPrompt(); 
							ok = true;
						}
					} catch (Exception e) { 
						setError(6);
					} 
					break;
					
				default: setError(8);
				// Not Supported
					break;
			}
		}

		// Send reply	
		String reply = buildReply();
		// Unnamed commands send only their raw replymsg, while named ones send the structured
		// type/nm/res/err reply.
		int mode = isUnnamed() ? 1 : 7;
		AppController.connection.send(owner.address, reply, mode);

		// Display response message
		String resMsg;
		// Both messages may appear: replymsg as a plain text line, displaymsg as a formatted
		// message.
		if ((resMsg = getAttribute(replymsg)) != null) chat.addTextMessage(owner, resMsg, (byte) 1);
		if ((resMsg = getAttribute(displaymsg)) != null)
			chat.addFormattedMessage(owner, new MessageItem(owner.address, resMsg), (byte) 4);
		return ok;
	}

	/**
	 * Each non-empty line is parsed on its own, and a line that fails to parse is skipped. When
	 * several container lines appear, the last one wins. Any exception, such as a null user, is
	 * logged, and the method returns whatever frm holds at that point.
	 */
	public static FormElement parseForm(Contact user, String formDef) {
		if (formDef == null) return null;
		FormElement frm = null;
		
		try {
			// Parse block
			Vector items = new Vector();
			String[] formElements = MXit.split(formDef, '\n');
			for (int i = 0; i < formElements.length; i++) {
				if (formElements[i].equals("")) continue;
				FormElement e = parseElement(formElements[i]);
		
				// Parse result
				if (e != null) {
					switch (e.elementKind()) {
						case containerKind: frm = e; break;
						case itemKind: case commandKind: items.addElement(e); break;
						default: MXit.log("Invalid custom form type: " + e.elementKind()); break;
					}				
				}
			}
			
			// Setup form details
			if (frm == null) {
				if (items.size() == 0)
					frm = parseElement("op=form|nm=BrokenForm|elem=Send");
				else
					frm = parseElement("op=form|nm=DefaultForm|elem=Send");
			}
			frm.owner = user;
			frm.setParent(user.getChat());
			// A form with no lbl field takes the contact's nickname as its title, while an
			// explicit empty lbl removes the title.
			if (frm.getTitle() == null)
				frm.setTitle(user.nickname);
			else if (frm.getTitle().equals(""))
				frm.setTitle(null);
			
			// Add items
			Enumeration it = items.elements();
			while (it.hasMoreElements())
				frm.addChild((FormElement) it.nextElement());
			
			// The contact keeps the parsed form until onSelect clears it after sending.
			user.form = frm;
		} catch (Exception e) { MXit.logErrorWithContext("DC.b", e); }
		
		return frm;
	}

	/**
	 * Example: "op=text|nm=age|lbl=Age|max=3" gives a textBox named "age". The first field's key
	 * is ignored and only its value picks the kind. Any exception during parsing, including a
	 * field whose split has no second part, makes the whole line yield null.
	 */
	public static FormElement parseElement(String text) {
		FormElement elem;
		try {
			String[] fields = MXit.split(text, '|');
			short tag = symbolCode(MXit.split(fields[0], '=')[1]);
			elem = new FormElement(tag);
			if (tag == command) elem.parseCmdField(fields, 1);
			else elem.parseFields(fields, 1);
		}  catch (Exception e) {
			elem = null;
		}
		return elem;
	}

	/**
	 * Unknown keys are ignored. Each field's value is the second part of its '=' split.
	 */
	private void parseTextField(String[] fields, int start) {
		String label = null;
		String text = null;
		// max stays 0 when absent. TextField rejects a maximum size of zero, so a text line
		// without a positive max ends as null from parseElement.
		int maxSize = 0;
		int flags = 0;

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			short key = symbolCode(fieldParts[0]);
			switch (key) {
				case nm: name = part; break;
				case lbl: label = MXit.urlDecode(part); break;
				case txt: text = MXit.urlDecode(part); break;
				case max: maxSize = MXit.parseIntOr(part, 0); break;
				case constr:
					// Low nibble holds the constraint, the rest moves to the modifier bits
					int rflags = MXit.parseIntOr(part, 0);
					// Example: constr=17 is 0x11, so the low nibble gives constraint 1 and the
					// upper part gives 1 << 16. The flags become 0x10001, the TextField constraint
					// 1 plus modifier bit 0x10000.
					int cmode = rflags >> 4;
					flags = (rflags & 0x0F) + (cmode << 16);
					break;
				default: break;
			}
		}

		// Build form
		displayable = new TextField(label, MXit.truncate(text, maxSize), maxSize, flags);
	}

	/**
	 * A StringItem only shows text; hasValue makes it contribute nothing to the reply.
	 */
	private void parseStringField(String[] fields, int start) {
		String label = null;
		String text = null;

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			switch (symbolCode(fieldParts[0])) {
				case nm: name = part; break;
				case lbl: label = MXit.urlDecode(part); break;
				case txt: text = MXit.urlDecode(part); break;
				default: break;
			}
		}

		// Build form
		displayable = new StringItem(label, text);
	}

	/**
	 * The title, help text and the mode, url and dest attributes are URL-decoded, but displaymsg
	 * is stored as received.
	 */
	private void parseFormField(String[] fields, int start) {
		String title = null;
		String helpText = null;
		String[] cmdBar = null;

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			Short key = lookupSymbol(fieldParts[0]);
			switch (key.shortValue()) {
				case nm: name = part; break;
				case lbl: title = MXit.urlDecode(part); break;
				case elem: cmdBar = MXit.split(part, ';'); break;

				case displaymsg: putAttribute(key, part); break;
				case help: helpText = MXit.urlDecode(part); break;
				
				case mode: case url: case dest:
					putAttribute(key, MXit.urlDecode(part));
					break;
				default: break;
			}
		}

		// Build form
		Form frm = new Form(title);
		// Each ';'-separated label in elem becomes its own command of type 33. Without elem, the
		// shared send command is used.
		if (cmdBar != null) {
			for (int i = 0; i < cmdBar.length; i++)
				frm.addCommand(new QueuedCommand(MXit.urlDecode(cmdBar[i]), (short) 33));
		} else
			frm.addCommand(QueuedCommand.sendCommand);
		setup(frm, null, this);
		setHelpText(helpText);
	}

	/* This method processes the following fields:
	 * <pre>
	 *   name    - NM   - The choice field name
	 *   label   - LBL  - The choice field label
	 *   choices - ELEM - A semi-colon separated list of values to display as the choices
	 *   initial – INIT – The initial user response
	 *   results – RES  - A semi-colon separated list of values to return as the choices
	 * </pre>
	 * 
	 * @param fields the <code>String[]</code> containing each name value pair, split on the '|' character
	 * @param start the starting index of <code>fields</code> that hold the choice field name value pairs
	 */
	private void parseChoiceField(String[] fields, int start) {
		// values starts empty, so a line without elem builds a choice group with no entries.
		String title = null;
		String[] values = new String[0];
		String initialResponse = "";

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String value = fieldParts[1];
			Short key = lookupSymbol(fieldParts[0]);
			switch (key.shortValue()) {
				case nm: name = value; break;
				case lbl: title = MXit.urlDecode(value); break;
				case elem: values = MXit.split(value, ';'); break;
				case init: initialResponse = MXit.urlDecode(value); break;

				// The result list stays encoded here; appendValue splits it and decodes only the
				// selected entry.
				case res: putAttribute(key, value); break;
				default: break;
			}
		}
		
		// Build list
		ChoiceGroup choice = new ChoiceGroup(title, ChoiceGroup.EXCLUSIVE);
		// Entries are decoded in place before being compared with init, so init must match the
		// decoded text. When nothing matches, the ChoiceGroup keeps its own default selection.
		for (int i = 0; i < values.length; i++) {
			values[i] = MXit.urlDecode(values[i]);
			choice.append(values[i], null);
			if (values[i].equals(initialResponse)) choice.setSelectedIndex(i, true);
		}
		displayable = choice;
	}

	/**
	 * mode must be a valid DateField mode number, otherwise the DateField constructor throws and
	 * parseElement returns null.
	 */
	private void parseDateField(String[] fields, int start) {
		String label = null;
		String text = null;
		int flags = DateField.DATE;

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			switch (symbolCode(fieldParts[0])) {
				case nm: name = part; break;
				case lbl: label = MXit.urlDecode(part); break;
				case mode: flags = MXit.parseIntOr(part, DateField.DATE); break;
				case init: text = MXit.urlDecode(part); break;
				default: break;
			}
		}

		// Build form
		DateField date = new DateField(label, flags);
		// A date that fails to parse is ignored, leaving the field without a date, so appendValue
		// later reports an empty result.
		if (text != null) {
			try {
				Calendar cal = MXit.parseDateTime(text, flags);
				date.setDate(cal.getTime());
			} catch (Exception e) {}
		}
		displayable = date;
	}

	/**
	 * The gauge is interactive, and an interactive Gauge needs a positive maximum; a missing or
	 * zero max makes construction fail.
	 */
	private void parseGaugeField(String[] fields, int start) {
		String label = null;
		int maxValue = 0;
		int initial = 0;

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			switch (symbolCode(fieldParts[0])) {
				case nm: name = part; break;
				case lbl: label = MXit.urlDecode(part); break;
				case max: maxValue = MXit.parseIntOr(part, 0); break;
				case init: initial = MXit.parseIntOr(part, 0); break;
				default: break;
			}
		}

		displayable = new Gauge(label, true, maxValue, initial);
	}

	private void parseListField(String[] fields, int start) {
		String label = null;
		String helpText = null;
		String[] choices = new String[0];
		int listType = List.IMPLICIT;
		String selection = "";

		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String val = fieldParts[1];
			Short key = lookupSymbol(fieldParts[0]);
			switch (key.shortValue()) {
				case nm: name = val; break;
				case lbl: label = MXit.urlDecode(val); break;
				case elem: choices = MXit.split(val, ';'); break;
	
				case type: listType = MXit.parseIntOr(val, listType); break;
				case init: selection = MXit.urlDecode(val); break;
				case help: helpText = MXit.urlDecode(val); break;
				case res: putAttribute(key, val); break;
				case displaymsg: putAttribute(key, val); break;
				default: break;
			}
		}

		// Build list
		if (label != null && label.trim().equals(""))
			label = null;
		// type is read as a raw List type number, defaulting to IMPLICIT when missing or not
		// numeric.
		List list = new List(label, listType);
		
		for (int i = 0; i < choices.length; i++) {
			choices[i] = MXit.urlDecode(choices[i]);
			list.append(choices[i], null);
			// The selection is matched against decoded entries; res and displaymsg stay encoded as
			// attributes.
			if (choices[i].equals(selection)) list.setSelectedIndex(i, true);
		}
		list.addCommand(QueuedCommand.selectCommand);
		list.addCommand(QueuedCommand.backCommand);
		setup(list, null, this);
		setHelpText(helpText);
	}

	/**
	 * A state element has no widget; its value is the decoded lbl attribute, reported as-is by
	 * appendValue.
	 */
	private void parseStateField(String[] fields, int start) {
		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			Short key = lookupSymbol(fieldParts[0]);
			switch (key.shortValue()) {
				case nm: name = part; break;
				case lbl: putAttribute(key, MXit.urlDecode(part)); break;
				default: break;
			}
		}
	}

	/**
	 * Keys outside the symbol table (code 0) are dropped; any other key, including id, dest,
	 * replymsg and err, is stored URL-decoded.
	 */
	private void parseCmdField(String[] fields, int start) {
		for (int i = start; i < fields.length; i++) {
			String[] fieldParts = MXit.split(fields[i], '=');
			String part = fieldParts[1];
			Short key = lookupSymbol(fieldParts[0]);
			switch (key.shortValue()) {
				case nm: name = part; break;
				// This case falls through on purpose, so the type word is kept both as actionCode
				// and as an attribute for buildReply.
				case type: actionCode = lookupSymbol(part);
				// The type is also kept as an attribute
				default: if (key.shortValue() != 0) putAttribute(key, MXit.urlDecode(part));
			}
		}
	}

	/**
	 * Popup and unknown types build nothing here, and commands never reach this switch because
	 * parseElement sends them to parseCmdField.
	 */
	private void parseFields(String[] fields, int start) {
		switch (elementType) {
			case textBox: parseTextField(fields, start); break;
			case stringItem: parseStringField(fields, start); break;
			case form: parseFormField(fields, start); break;
			case list: parseListField(fields, start); break;
			case choiceGroup: parseChoiceField(fields, start); break;
			case dateField: parseDateField(fields, start); break;
			case gauge: parseGaugeField(fields, start); break;
			case state: parseStateField(fields, start); break;
		}
	}

	private void appendField(StringBuffer buf, String field, String value) {
		if (value != null) {
			// Named elements and commands write key=value pairs joined by '|'. Others write bare
			// values joined by spaces. No separator is added at the start of the buffer or right
			// after a newline, so each element starts its own line cleanly.
			boolean tagged = hasName() || (elementType == command);
			if (buf.length() != 0 && buf.charAt(buf.length() - 1) != '\n')
				buf.append(tagged ? '|' : ' ');
			if (tagged)
				buf.append(field).append('=');
			buf.append(MXit.encodeExcept(value, 0, "\n|=;%"));
		}
	}

	/**
	 * Decides whether appendValue writes a line for this element at all; a state without lbl or an
	 * unnamed command is skipped.
	 */
	private boolean hasValue() {
		switch (elementType) {
			case stringItem: return false;
			case command: return name != null;
			case state: return getAttribute(lbl) != null;
			default: return displayable != null;
		}
	}

	private String buildReply() {
		StringBuffer reply = new StringBuffer();
		// Non-command elements always yield an empty reply.
		if (elementType == command) {
			if (actionCode == 202)
				putAttribute(new Short(res), getAttribute(replymsg));

			if (isUnnamed()) {
				String msg = getAttribute(replymsg);
				if (msg != null) reply.append(msg);
			} else {
				// Named replies always carry an err field, defaulting to "0". Example: a command
				// named "go" of type clear with no res gives "type=clear|nm=go|err=0".
				if (getAttribute(err) == null)  putAttribute(new Short(err), Integer.toString(0));
				appendField(reply, "type", getAttribute(type));
				appendField(reply, "nm", name);
				appendField(reply, "res", getAttribute(res));
				appendField(reply, "err", getAttribute(err));
			}
		}
		
		return reply.toString();
	}

	/**
	 * Only the root gets a real command; children are called with null, and only the form case
	 * reads it. Example: form "f" with text child "age" holding 30, sent by "Send", gives
	 * "nm=f|res=Send\nnm=age|res=30".
	 */
	private void appendValue(StringBuffer reply, QueuedCommand cmd) {
		if (!hasValue()) return;
		if (reply.length() != 0) reply.append('\n');
		appendField(reply, "nm", name);

		String result = "";
		switch (elementType) {
			case textBox:
				result = ((TextField) displayable).getString();
				break;
			case choiceGroup:
				ChoiceGroup c = ((ChoiceGroup) displayable);
				int choice = c.getSelectedIndex();
				// A selected index maps to the same position in the res list. With elem=Red;Green
				// and res=r;g, picking Green sends "g", and without res it sends "Green".
				if (choice != -1) {
					result = MXit.urlDecode(splitField(getAttribute(res), choice));
					if (result == null) result = c.getString(choice);
				} 
				break;
			case dateField:
				Date date = ((DateField) displayable).getDate();
				if (date != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// Seconds and milliseconds are zeroed so the formatted value depends only on
					// the fields the user can edit.
					cal.set(Calendar.MILLISECOND, 0);
					cal.set(Calendar.SECOND, 0);
					result = MXit.formatDateTime(cal, 3, true);
				}
				break;
			case gauge:
				result = Integer.toString(((Gauge) displayable).getValue());
				break;
			case list:
				List l = getList();
				choice = l.getSelectedIndex();
				if (choice != -1) {
					result = MXit.urlDecode(splitField(getAttribute(res), choice));
					if (result == null) result = l.getString(choice);
				} 
				break;
			case state:
				result = getAttribute(lbl);
				break;
			case form:
				result = cmd.getLabel();
				break;
			default:
				// Other element types report no result
				result = null;
				break;
		}

		appendField(reply, "res", result);
		
		// Children are written depth-first in the order they were added, each starting on a new
		// line.
		if (elementKind() == containerKind && children != null) {
			Enumeration it = children.elements();
			while (it.hasMoreElements())
				((FormElement) it.nextElement()).appendValue(reply, null);
		}
	}

	private String buildValue(QueuedCommand cmd) {
		// Extract the header information
		StringBuffer buf = new StringBuffer();
		appendValue(buf, cmd);
		
		return buf.toString();
	}

	public final void onSelect(QueuedCommand cmd) {
		// Type 42 comes from the logout prompt's Yes and exits the application; type 31 runs this
		// element's action instead of sending form values.
		if (cmd.commandType == 42) { AppController.instance.onSelect(QueuedCommand.exitCommand); return; }
		if (cmd.commandType == 31) { handleAction(null); return; }
		// The parent screen is shown before sending, and the handler is detached so later commands
		// no longer reach this form.
		AppController.instance.show(parent);
		// Control has been given to the parent now
		setHandler(null);

		// Reply
		boolean sendPlain = true;
		String msg = buildValue(cmd);
		String url;
		if ((url = getAttribute(FormElement.url)) != null) {
			int err = sendSecure(url, msg);
			// On HTTP failure a short notice with the form name, the chosen command label and the
			// sendSecure code goes over the chat connection. Nothing is then recorded in the chat
			// history.
			if (err != 0) {
				sendPlain = false;
				StringBuffer fail = new StringBuffer();
				appendField(fail, "nm", name);
				appendField(fail, "res", cmd.getLabel());
				appendField(fail, "urlres", Integer.toString(err));
				AppController.connection.send(owner.address, fail.toString(), 6);
			}
		} else {
			AppController.connection.send(owner.address, msg, 6);
		}

		// Keep record of sent message in chat
		if (sendPlain) {
			owner.getChat().text = owner.nickname;
			String notice;
			if ((notice = getAttribute(displaymsg)) == null)
				owner.getChat().addTextMessage(owner, msg, (byte) 1);
			else
				owner.getChat().addTextMessage(owner, notice, (byte) 4);
		}
		// Clearing the contact's form leaves this form as a single answer; it is not reused once
		// sent.
		owner.form = null;
	}
	
	
    /**
     * Returns 0 on HTTP 200, 4 for any other status, and 3 when anything throws. The status screen
     * is cleared in finally on every path, and any failure also shows an error page.
     */
    private int sendSecure(String url, String res) {
		HttpConnection conn = null;
		OutputStream os = null;
		AppController app = AppController.instance;
		int err = 0;

		try {
			StringBuffer qs = new StringBuffer();
			MXit.appendUrlParam("src", SettingsStore.getSlotLogin() + '@' + "chat.example", qs);
			MXit.appendUrlParam("dest", getAttribute(dest), qs);
			MXit.appendUrlParam("res", res, qs);
			
			String method;
			String modeStr = getAttribute(mode);
			// Only the exact mode "post" sends the parameters as a form body; any other or missing
			// mode appends them to the URL as a GET query.
			if (modeStr != null && modeStr.equals("post"))
				method = "POST";
			else {
				method = "GET";
				url += "?" + qs.toString();
			}
			
			conn = (HttpConnection) Connector.open(url);
			app.showWithStatus("Secure reply", owner.getChat());
			conn.setRequestMethod(method);
			
			// Both sides are the same string literal, so the identity comparison holds whenever
			// POST was chosen above.
			if (method == "POST") {
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("content-length", Integer.toString(qs.toString().length()));

				os = conn.openOutputStream();
				os.write(qs.toString().getBytes());
				os.flush();
			}

			// 200 = Ok
			int code;
			if ((code = conn.getResponseCode()) != HttpConnection.HTTP_OK) {
				err = 4;
				MXit.log("1.DC.sHFC: " + code);
			}
		} catch (Exception e) {
			err = 3;
		} finally {
			try {
				if (os != null) os.close();
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
			app.clearStatus();
		}

		if (err != 0)
			AppController.showError("The secure transfer failed", app.getCurrentPage(), false);
		return err;
	}
}
