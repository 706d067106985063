import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ServerResponse
{
	public int type;
	public boolean success;
	public int errorCode;
	public String errorMessage;
	public String[] fields;
	public int command;
	public byte subType;
	public Vector items;
	public Object attachment;
	public int position;
	public int length;
	
	public ServerResponse() {init(0, null, null); }
	public ServerResponse(int type, Vector items, Object file) { init(type, items, file); }
	
	private void init(int type, Vector items, Object file)
	{
		this.success = true;
		this.errorCode = 0;
		this.errorMessage = "";
		this.type = type;
		this.items = items;
		this.attachment = file;
		this.subType = 0;
	}
	
	private String field(int n, int f)
	{
		try
		{
			String[] fields = MXit.split(this.fields[n], '\u0001');
			return fields[f] ;
		}
		catch (Exception x)
		{
			return "";
		}
	}
	
	private int intField(int n, int f)
	{
		try
		{
			String[] fields = MXit.split(this.fields[n], '\u0001');
			return Integer.parseInt(fields[f]);
		}
		catch (Exception x)
		{
			return 0;
		}
	}
	
	private boolean boolField(int n, int f)
	{
		try { return (field(n, f).equals("1")); } catch (Exception x) { return false; }
	}
	
	public final int getCode()
	{
		return intField(1, 0);
	}
	
	public final String getName()
	{
		String name = field(2, 1);
		if (name.equals(""))
			name = SettingsStore.getSlotLogin();
			
		return name;
	}
	
	public final int getCount()
	{
		int j = intField(2, 5);
		if (j == 0) j = 1;
		
		return j;
	}
	
	public final boolean isEnabled()
	{
		return boolField(3, 0);
	}
	
	public final void applySettings()
	{
		String s = field(1, 0);
		if (!s.equals(""))
			SettingsStore.setSlotNickname(s);
		
		SettingsStore.soundOn = boolField(1, 1);
		SettingsStore.nickname = field(1, 2);
		
		SettingsStore.theme = (byte) intField(1, 3);
	}
	
	public final String loginField(int type, int f)
	{
		try
		{
			for (int i = 4; i < fields.length; i++)
			{
				String[] f2 = MXit.split(fields[i], '\u0001');
				int t;
				if (f2.length < 4)
					t = 2; // default type
				else
					t = Integer.parseInt(f2[3]);
					
				if (t == type)
					switch (f)
					{
					case 2:
						return f2[0];
						
					case 6:
						return f2[1];
						
					case 9:
						return f2[2];
					}
			} // for
			
			return "";
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	public final Vector getContacts()
	{
		Vector contacts = new Vector();
		
		try
		{
			Contact c;
	
			for (int i = 1; i < fields.length; i++)
			{
				if (!fields[i].trim().equals(""))
				{
					String[] f = MXit.split(fields[i], '\u0001');
					c = new Contact(f);
					if (c.valid)
						contacts.addElement(c);
					else
						MXit.log("Invalid c: '" + fields[i] + "'");
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return contacts;
	}
	
	public final MessageItem getMessage()
	{
		MessageItem item = null;
		
		try
		{
			if (fields.length >= 3)
			{
				String[] q = MXit.split(fields[1], '\u0001');
				int len = 0; byte type;
				try
				{
					len = Integer.parseInt(q[1]); // file size
					type = Byte.parseByte(q[2]); // file type
				}
				catch (Exception ignore_v)
				{
					type = 1;
				}
				
				item = new MessageItem(q[0], len, type, fields[2]);
	
				// get optional parameters
				if (q.length >= 5)
				{
					try
					{
						item.messageId = q[3];
						item.mode = Byte.parseByte(q[4]);
					}
					catch (Exception ignore_m)
					{} // ignore mode exceptions
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return item;
	}
	
	public final Vector getGroups()
	{
		Vector groups = new Vector();
		
		try
		{
			Contact g;
	
			for (int i = 1; i < fields.length; i++)
			{
				if (!fields[i].trim().equals(""))
				{
					String[] f = MXit.split(fields[i], '\u0001');
					String groupName = "";
					int members = -1;
					boolean editable = true;
					try
					{ 
						groupName = f[1];
						members = Integer.parseInt(f[2]);
						editable = (Integer.parseInt(f[3]) == 1);
					} 
					catch (Exception ignore) 
					{
					}
					
					g = new Contact("", f[0], groupName, -2, members);
					g.privateNumber = editable;
					groups.addElement(g);
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return groups;
	}

	public final Contact getAttachment()
	{
		if ((attachment != null) && (attachment instanceof Contact))
			return (Contact) attachment;
		else
			return null;
	}
	
	private void setStatus(int code, String message)
	{
		success = (code == 0);
		this.errorCode = code;
		this.errorMessage = message;
	}
	
	private String messageFor(int code)
	{
		String message = "";
		
		switch (code)
		{
		case 0:
			message = "";
			break;
			
		case -1:
		case -2:
			if ((type == 1) || (type == 11))
				message = "Messenger Login / Registration failed: This could be because the Messenger service is unavailable or GPRS service is not set up and available.\nGo to http://forum.messenger.example or http://www.messenger.example/wap from your mobile for more help";
			else
				message = "Unable to complete operation. Take a break and try again later.";
				
			break;

		case 40:
			message = "You have signed in to Messenger on another mobile and cannot continue this session.";
			break;
		}
		
		return message;
	}
	
	public final boolean isLoggedIn()
	{
		return ((type == 11) || (type == 1));
	}

	public final void setResult(int code)
	{
		if (code == 0)
			setStatus(code, "");
		else
		{
			String message = messageFor(code);
			if (message.equals(""))
				message = "Unable to complete operation. Take a break and try again later.";
	
			setStatus(code, message);
		}
	}
	
	//
	// Response Parsing
	//
	
	static private final byte UPDATE = 1;
	static private final byte IMAGE = 2;
	static private final byte SKIP_IMAGE = 3;
	static private final byte FILE_OFFER = 6;
	static private final byte FILE_DATA = 8;
	static private final byte SENT_OK = 10;
	static private final byte FORWARDED_OK = 11;
	static private final byte END_STREAM = (byte) 0x7E;
	
	private void skipBytes(DataInputStream dis, int numBytes) throws IOException
	{
		int r;
		
		while (numBytes > 0)
		{
			r = dis.skipBytes(numBytes);
			position += r;
			if (r <= 0)
				break;
			
			numBytes -= r;
		}
	}

	private void reset(int len)
	{
		position = 0;
		length = len;
	}
	
	private String readString(InputStream in, int terminator) throws IOException
	{   
		StringBuffer buf = new StringBuffer();

        int b;
		while(true)
		{
			b = in.read();
			++position;
			if (b == -1 || b == terminator)
				break;

			buf.append((char) b);
			
			if (position >= length)
				break; // no more data
		}
		
		return buf.toString();
	}
	
	private byte readByte(InputStream in) throws IOException
	{   
		byte data = (byte) in.read();
		position++;
		
		return data;
	}

	private int readInt(DataInputStream in) throws IOException
	{   
		int data = in.readInt();
		position += 4;
		
		return data;
	}

	private long readLong(DataInputStream in) throws IOException
	{   
		long data = in.readLong();
		position += 8;
		
		return data;
	}

	private String readUtf(DataInputStream in) throws IOException
	{   
		String data = in.readUTF();
		position += MXit.encodedLength(data);
		
		return data;
	}

	private void checkLength(int numBytes) throws IOException
	{
		if (numBytes < 0 || numBytes > length - position)
			throw new IOException("Invalid length: " + numBytes);
	}

	private void readBytes(DataInputStream in, byte[] data, int offset, int numBytes) throws IOException
	{   
		in.readFully(data, offset, numBytes);
		position += numBytes;
	}

	private void handleResult(String code)
	{
		String[] f = MXit.split(code, '\u0001');
		int n = Integer.parseInt(f[0]);
		if (f.length > 1)
			setStatus(n, f[1]); // code + error message
		else
			setResult(n); // code only
	}
	
	public final boolean parse(InputStream js, int available, ServerResponse response) // -> true if response matched
	{
		boolean matched = false;

		reset(available);
		setResult(0); // assume success
		
		try
		{
			while (position < length)
			{
				// read command (number)
				command = Integer.parseInt(readString(js, 0));
				if (type == 0)
					type = command;
	
				// check if response means that it matches
				if (!matched && (response != null) && response.matches(this))
				{
					// copy response parameters
					items = response.items;
					attachment = response.attachment;

					matched = true;
				}
	
				if (command == 27)
				{
					handleResult(readString(js, '\0')); // get error code & message
					parseAll(new DataInputStream(js), false);
				}
				else
				{
					String info = null;
					
					// read optional parameters
					if (position < length)
					{
						byte[] bytes = new byte[length - position];
						readBytes(new DataInputStream(js), bytes, 0, bytes.length);
	
						// check if any binary data will follow the text
						int i = 0;
						for (i = 0; i < bytes.length; i++)
						{
							// check for start of binary data
							if (bytes[i] == '\u0002')
								break;
						}
						
						// copy human-readable parameter
						info = new String(bytes, 0, i);
	
						if (++i < bytes.length)
						{
							// continue parsing binary data
							position = 0;
							length = bytes.length - i;
							js = new ByteArrayInputStream(bytes, i, length);
						}
						
						fields = MXit.split(info, '\u0000');
						handleResult(fields[0]);
					}
							
					if (MXit.logResponses || isLoggedIn()) // show server response (field) info
						MXit.log("resp: '" + command + "\n" + ((info!=null)?info:"") + "'");
				}
				
				// callback to the app
				AppController.instance.onResponse(this);
			} // eof
		}
		catch (Exception ex)
		{
			setResult(-1);
		}
		
		return matched;
	}
	
	private void readUpdate(DataInputStream in) throws IOException
	{   
		// address of updated item
		String updName = readUtf(in);
		String updAddr = readUtf(in);
		// read remaining administrative byte
		byte index = readByte(in);
		// load resource list
		Vector names = SettingsStore.loadList();
		// read resource data
		int updLen = readInt(in);
		checkLength(updLen);
		byte[] data = new byte[updLen];
		readBytes(in, data, 0, data.length);
		// update list and store
		String updStatus = "0";
		if (index == 0) // add / change
		{
			RecordStore rms = SettingsStore.openStore(updAddr);
			if (rms != null)
			{
				SettingsStore.writeRecord(rms, data);
				SettingsStore.closeStore(rms);
			}
		}
		else // remove
		{
			SettingsStore.deleteStore(updAddr);
			updStatus = Integer.toString(3);
		}
		// check if item exists in index
		int loc = names.indexOf(updAddr);
		if (loc == -1)
		{
			names.addElement(updName);
			names.addElement(updAddr);
			names.addElement(updStatus);
		}
		else
		{
			names.setElementAt(updName, loc - 1);
			names.setElementAt(updStatus, loc + 1);
		}
		SettingsStore.saveList(names);
		MXit.log("updated res '" + updAddr + "' (" + updName + ")");
		
		// store in RAM
		AppController.resources = names;
	}
	
	private void readImage(AppController mx, DataInputStream in, int subLen) throws IOException
	{
		byte frame = readByte(in); // frame
		byte delay = readByte(in); // delay
		int ticks = readInt(in); // ticks
		int imgLen = subLen - 6;
		checkLength(imgLen);
		byte[] data = new byte[imgLen];
		readBytes(in, data, 0, data.length);
		mx.setFrame(
			mx.currentIndex,
			Image.createImage(data, 0, data.length),
			mx.payloads[mx.currentIndex],
			delay * 1000,
			frame,
			ticks);
	}
	
	private void readFileOffer(DataInputStream in) throws IOException
	{
		if (position >= length)
			return; // no more items

		long id = readLong(in);
		MediaFile mf = new MediaFile();
		mf.messageId = id;
		String uid = readUtf(in);
		mf.contact = Contact.findByAddress(uid);
		if (mf.contact == null)
		{
			mf.contact = new Contact(uid, 0);
			Contact.insertContact(mf.contact, false);
		}
		
		Contact c = mf.contact;
		mf.declaredSize= readInt(in);
		mf.fileName = readUtf(in);
		mf.mimeType = readUtf(in);
		mf.timeMillis = readLong(in);
		mf.caption = readUtf(in);
		mf.description = readUtf(in);
		int flags= readInt(in);
		mf.status = flags;
		ItemList.registerObject(mf, id);
		if ((flags & 2) != 0)
		{
			QueuedCommand cmd = new QueuedCommand(57);
			cmd.data = mf;
			c.getChat().onCommand(cmd);
		}
		else
		{
			c.addMessage(new MessageItem(mf));
		}
	}
	
	private void readFile(DataInputStream in) throws IOException
	{
		if (position >= length)
			return; // no more files
			
		long id = 0;
		MessageItem fileMessage = null;
		MediaFile mf = null;
		int status = 0;
		String errorMessage = "The file could not be downloaded successfully";

		try
		{
			if ((attachment != null) && (attachment instanceof MessageItem))
				fileMessage = (MessageItem) attachment;

			// store file
			id = readLong(in);
			readByte(in);
			int len = readInt(in); // file size
			int dataLen = readInt(in);
			checkLength(len);
			byte[] data = new byte[len];
			readBytes(in, data, 0, data.length);
			mf = (MediaFile) ItemList.getCachedObject(new Long(id));
			if (mf != null && mf.contact != null)
			{
				mf.setData(data);
				if (!mf.isValidFor(dataLen))
				{
					status = 9;
				}
				else
				{
					// open file viewer or add text message fallback
					MessageListScreen chat = mf.contact.getChat();
					int pos = -1;
					if (fileMessage != null)
						pos = chat.removeMessage(fileMessage);

					MessageItem item = new MessageItem(mf);
					chat.insertMessage(mf.contact, item, (byte) 2, pos);
					AppController.instance.refreshAll();

					// try to display immediately
					if (mf.isMedia() && 
						(AppController.instance.getCurrentPage() == chat || mf.getKind() == 2))
					{
						errorMessage = mf.openFor(chat);
						if (errorMessage != null)
							status = 8;
					}
				}
			}
			else
				status = 10;
		}
		catch (OutOfMemoryError ex)
		{
			status = 12;
			errorMessage = "Not enough dynamic memory";
		}
		catch (Throwable ex)
		{
			status = 11;
		}
		
		if (status != 0)
		{
			// remove unpacked file
			ItemList.unregisterObject(id);
			// show appropriate error
			ItemList chat = AppController.instance.defaultScreen;
			if (mf != null && mf.contact != null)
				chat = mf.contact.getChat();
			AppController.instance.refreshAll();
			AppController.showError(errorMessage, chat, false);
		}
		
		AppController.connection.enqueueStatusByte(id, status);
	}
	
	private void handleSent(AppController app)
	{
		MediaFile mf = (MediaFile) attachment;
		if (mf != null && mf.contact != null)
		{
			// show "sent successfully" message in the chat
			String fallback = mf.fileName + " sent successfully";
			if (mf.contact.serviceType == 11)
			{
				// add report to all contacts with the same login name
				Vector contacts = Contact.getContactsByName(mf.contact.loginName);
				for (int ii = 0; ii < contacts.size(); ++ii)
				{
					Contact c = (Contact) contacts.elementAt(ii);
					c.getChat().addTextMessage(mf.contact, fallback, (byte) 4);
				}
			}
			else
				mf.contact.getChat().addTextMessage(mf.contact, fallback, (byte) 4);
		}
		
		if (MXit.supportsVideoCapture)
		if (app.camera != null)
			app.camera.reset();
	}
	
	private void handleForwarded(AppController app)
	{
		MediaFile mf = (MediaFile) attachment;
		if (mf != null && mf.contact != null)
		{
			String fallback = mf.fileName + " forwarded successfully";
			mf.contact.getChat().addTextMessage(mf.contact, fallback, (byte) 4);
		}
		
		if (MXit.supportsVideoCapture)
		if (app.camera != null)
			app.camera.reset();
	}
	
	private void parseAll(DataInputStream in, boolean untilEnd) throws IOException
	{
		boolean done = false;
		int start, used, sublen;
		
		while (position < length && !done)
		{
			byte sub = readByte(in);
			if (!untilEnd)
			{
				// stop at an image sub-item
				if (sub == IMAGE)
				{
					break;
				}
			}
			subType = sub;

			sublen = readInt(in);
			start = position;
			switch (subType)
			{
			case UPDATE:
				readUpdate(in);
				break;
				
			case IMAGE:
				readImage(AppController.instance, in, sublen);
				break;
				
			case SKIP_IMAGE:
				AppController.instance.flags[AppController.instance.currentIndex] = true;
				break;
				
			case FILE_OFFER:
				readFileOffer(in);
				break;
				
			case FILE_DATA:
				readFile(in);
				break;
				
			case SENT_OK:
				handleSent(AppController.instance);
				break;
				
			case FORWARDED_OK:
				handleForwarded(AppController.instance);
				break;
				
			case END_STREAM:
				done = true;
				
			default:
				skipBytes(in, sublen);
				break;
			}
			
			// move to parsing next sub-item
			used = (position - start);
			if (used < sublen)
				skipBytes(in, (sublen - used));
		}
	}
	
	static public void parseBytes(byte[] data) throws IOException
	{
		if (data == null)
			return; // ignore
			
		DataInputStream bais = new DataInputStream(new ByteArrayInputStream(data));
		ServerResponse response = new ServerResponse();
		response.reset(bais.available());
		response.parseAll(bais, true);
	}
	
	private boolean matches(ServerResponse rsp)
	{
		if (type != rsp.type)
		{
			if (!((type == 27 && subType == rsp.subType) ||
				(type == 17 &&
					(rsp.type == 3 || rsp.type == 9 ||
						rsp.type == 51 || rsp.type == 27)
				)))
			{
				return false;
			}
		}
		
		return true;
	}
}
