/*
 * The client side of the chat protocol. Requests are queued and posted in order by one thread to
 * the HTTP URL in SettingsStore.serverHost; each response is handed to ServerResponse.parse with
 * the request's context. While logged in the same thread polls for what waits on the server.
 *
 * A request is "<command>\0<login>\1<pin>" followed by "\0<field>" for each field; a multimedia
 * request (27) is followed instead by binary sub-items: a type byte, an int length and the payload.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ChatConnection implements Runnable
{
	private static final int LOGIN = 1, LOGOUT = 2, RECEIPT = 5, POLL = 9, MESSAGE = 10, PRESENCE = 32, MULTIMEDIA = 27;
	private static final byte GET_FILE = 8, FILE_STATUS = 9, SEND_FILE = 10, FORWARD_FILE = 11;

	/**
	 * Queued requests as { body, context } pairs.
	 */
	final Vector queue = new Vector();

	public ChatConnection()
	{
		new Thread(this).start();
	}

	public final void login(String nickname, String info)
	{
		enqueue(LOGIN, new String[] { nickname, info }, null);
	}

	/**
	 * Posted at once, so that the server hears of it before the MIDlet ends.
	 */
	public final void logout()
	{
		if (SettingsStore.loggedIn)
		{
			SettingsStore.loggedIn = false;
			post(build(LOGOUT, new String[0]), new ServerResponse(LOGOUT, null, null));
		}
	}

	public final void send(String address, String text, int mode)
	{
		enqueue(MESSAGE, new String[] { address, text, Integer.toString(mode) }, null);
	}

	/**
	 * A receipt for a message id: 2 delivered, 4 read.
	 */
	public final void sendReceipt(String address, String messageId, int flags)
	{
		enqueue(RECEIPT, new String[] { address, messageId, Integer.toString(flags) }, null);
	}

	public final void setPresence(int presence, int mood)
	{
		enqueue(PRESENCE, new String[] { Integer.toString(presence), Integer.toString(mood) }, null);
	}

	public final void download(MediaFile file)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			new DataOutputStream(b).writeLong(file.messageId);
		}
		catch (IOException e) { }
		enqueueMultimedia(GET_FILE, b, MessageItem.findByFile(file));
	}

	public final void enqueueStatusByte(long id, int status)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(b);
			out.writeLong(id);
			out.writeByte(status);
		}
		catch (IOException e) { }
		enqueueMultimedia(FILE_STATUS, b, null);
	}

	/**
	 * Sends a new file to the contact, or forwards a file that the server holds (one with a message
	 * id) to it.
	 */
	public final void send(MediaFile file, Contact contact)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte type = (file.messageId == -1) ? SEND_FILE : FORWARD_FILE;
		try
		{
			DataOutputStream out = new DataOutputStream(b);
			if (type == SEND_FILE)
			{
				out.writeUTF(contact.address);
				out.writeUTF(file.fileName);
				out.writeUTF(file.mimeType);
				out.writeInt(file.data.length);
				out.write(file.data);
			}
			else
			{
				out.writeLong(file.messageId);
				out.writeUTF(contact.address);
			}
		}
		catch (IOException e) { }
		enqueueMultimedia(type, b, file);
	}

	private void enqueueMultimedia(byte type, ByteArrayOutputStream payload, Object context)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(b);
			out.write(build(MULTIMEDIA, new String[] { "" }));
			out.writeByte(type);
			out.writeInt(payload.size());
			out.write(payload.toByteArray());
		}
		catch (IOException e) { }
		queue(b.toByteArray(), new ServerResponse(MULTIMEDIA, null, context));
	}

	private void enqueue(int command, String[] fields, Object context)
	{
		queue(build(command, fields), new ServerResponse(command, null, context));
	}

	private void queue(byte[] body, ServerResponse context)
	{
		synchronized (queue)
		{
			queue.addElement(new Object[] { body, context });
			queue.notify();
		}
	}

	private static byte[] build(int command, String[] fields)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command).append('\0').append(SettingsStore.getSlotLogin()).append('\1').append(SettingsStore.getSlotPassword());
		for (int i = 0; i < fields.length; i++)
			sb.append('\0').append(fields[i]);
		try
		{
			return sb.toString().getBytes("UTF-8");
		}
		catch (IOException e)
		{
			return sb.toString().getBytes();
		}
	}

	/**
	 * Posts the queued requests in order; while logged in and nothing is queued, polls after the
	 * delay, which in the increasing mode grows while polls bring nothing.
	 */
	public final void run()
	{
		int delay = SettingsStore.getPollTimeout();
		while (true)
		{
			Object[] request = null;
			synchronized (queue)
			{
				try
				{
					if (queue.isEmpty())
						queue.wait((SettingsStore.loggedIn && delay > 0) ? delay : 0);
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (!queue.isEmpty())
				{
					request = (Object[]) queue.firstElement();
					queue.removeElementAt(0);
				}
			}
			if (request != null)
				post((byte[]) request[0], (ServerResponse) request[1]);
			else if (SettingsStore.loggedIn && delay > 0)
			{
				int received = post(build(POLL, new String[0]), new ServerResponse(POLL, null, null));
				// a poll that finds nothing is answered with "9\0" and the code "0"
				delay = (received > 3) ? SettingsStore.getPollTimeout() : SettingsStore.scaleDelay(delay);
			}
			else
				delay = SettingsStore.getPollTimeout();
		}
	}

	/**
	 * Returns the length of the response, or -1 when the network failed; a failure is also handed
	 * to the controller as a response with code -1.
	 */
	private synchronized int post(byte[] body, ServerResponse context)
	{
		HttpConnection c = null;
		try
		{
			c = (HttpConnection) Connector.open(SettingsStore.serverHost);
			c.setRequestMethod(HttpConnection.POST);
			OutputStream out = c.openOutputStream();
			out.write(body);
			out.close();
			InputStream in = c.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
				data.write(buffer, 0, n);
			in.close();
			SettingsStore.networkError = false;
			new ServerResponse().parse(new ByteArrayInputStream(data.toByteArray()), data.size(), context);
			return data.size();
		}
		catch (Exception e)
		{
			MXit.logError(e);
			SettingsStore.networkError = true;
			context.setResult(-1);
			context.command = context.type;
			AppController.instance.onResponse(context);
			return -1;
		}
		finally
		{
			try
			{
				if (c != null)
					c.close();
			}
			catch (IOException e) { }
			AppController.instance.repaint();
		}
	}
}
