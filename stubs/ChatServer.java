/*
 * Stand-in for the chat server, which cannot be had: a Java SE program on the JDK's HTTP server,
 * state in memory, speaking the client's protocol (ChatConnection builds the requests,
 * ServerResponse.parse reads the answers). It registers and logs in users, keeps their presence,
 * mood and roster, queues messages, contact changes, file offers and resources until the user
 * polls, stores files sent and forwarded (those for a service are printed as received by it), and
 * answers the secure-reply URL of server forms.
 * Its console stands for the services that talk to users:
 *   msg <from> <to> <kind> <text>    a message from a service ("\n" is a new line)
 *   file <from> <to> <path> [flags]  offers a file from disk (flags default 5: save and forward)
 *   res <to> <name> <address> <png path> [skip]   pushes a resource (skip sends SKIP_IMAGE)
 * Usage: java ChatServer <port>
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChatServer
{
    static final byte UPDATE = 1, IMAGE = 2, SKIP_IMAGE = 3, OFFER = 6, FILE_DATA = 8, SENT_OK = 10, FORWARDED_OK = 11, END = 0x7E;
    static final byte GET_FILE = 8, FILE_STATUS = 9, SEND_FILE = 10, FORWARD_FILE = 11;
    static final String SERVICE_TYPE = "8";
    /** Key of the kind-7 signatures: the JAD sets none, so it is empty. */
    static final String KEY_SUFFIX = "";

    static class User
    {
        String pin, nickname;
        int status, mood;
        final Set<String> services = new LinkedHashSet<String>();
        final List<String> records = new ArrayList<String>();
        final ByteArrayOutputStream items = new ByteArrayOutputStream();
    }

    static class StoredFile
    {
        String from, name, type;
        byte[] data;
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<Long, StoredFile> files = new LinkedHashMap<Long, StoredFile>();
    /** Everything printed on the console, for the tests. */
    public final List<String> log = new ArrayList<String>();
    private long nextId = 1;
    private HttpServer http;

    public static void main(String[] args) throws IOException
    {
        ChatServer server = new ChatServer();
        server.start(Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            try
            {
                server.command(line);
            }
            catch (Exception e)
            {
                server.print("error: " + e);
            }
        }
    }

    public void start(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/chat", ex -> {
            try
            {
                answer(ex, handle(readAll(ex.getRequestBody())));
            }
            catch (Exception e)
            {
                print("error: " + e);
                ex.sendResponseHeaders(500, -1);
            }
        });
        http.createContext("/secure", ex -> {
            String query = ex.getRequestMethod().equals("POST") ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
            print("secure reply: " + URLDecoder.decode(String.valueOf(query), "UTF-8"));
            answer(ex, new byte[0]);
        });
        http.start();
        print("chat server on port " + port);
    }

    public void stop()
    {
        http.stop(0);
    }

    synchronized void print(String line)
    {
        log.add(line);
        System.out.println(line);
    }

    /** Runs one console command. */
    public synchronized void command(String line) throws IOException
    {
        String[] w = line.trim().split(" ", 5);
        if (w[0].equals("msg") && w.length == 5)
            message(w[1], w[2], Integer.parseInt(w[3]), w[4].replace("\\n", "\n"));
        else if (w[0].equals("file") && w.length >= 4)
            offer(w[1], w[2], Paths.get(w[3]).getFileName().toString(), Files.readAllBytes(Paths.get(w[3])),
                    w.length > 4 ? Integer.parseInt(w[4]) : 5);
        else if (w[0].equals("res") && w.length == 5)
        {
            String[] p = w[4].split(" ");
            resource(w[1], w[2], w[3], Files.readAllBytes(Paths.get(p[0])), p.length > 1 && p[1].equals("skip"));
        }
        else
            print("commands: msg <from> <to> <kind> <text> | file <from> <to> <path> [flags] | res <to> <name> <address> <png> [skip]");
    }

    /** A message from a service address; kind 7 commands are signed for the recipient. */
    public synchronized void message(String from, String to, int kind, String text)
    {
        User user = users.get(to);
        if (user == null)
        {
            print("no user " + to);
            return;
        }
        if (!users.containsKey(from) && user.services.add(from))
            user.records.add("3\0" + "0\0" + contact(to, from));
        if (kind == 7)
            text = sign(text, to);
        queueMessage(from, user, kind, text);
    }

    static String sign(String text, String login)
    {
        StringBuilder sb = new StringBuilder();
        int at = 0;
        for (int start; (start = text.indexOf("::", at)) >= 0; )
        {
            int end = text.indexOf(':', start + 2);
            if (end < 0)
                break;
            String command = text.substring(start + 2, end);
            CRC32 crc = new CRC32();
            crc.update((KEY_SUFFIX + command + login).getBytes());
            sb.append(text, at, end).append("|id=").append(crc.getValue());
            at = end;
        }
        return sb.append(text.substring(at)).toString();
    }

    private void queueMessage(String from, User to, int kind, String text)
    {
        long id = nextId++;
        to.records.add("9\0" + "0\0" + from + "\1" + System.currentTimeMillis() / 1000 + "\1" + kind + "\1" + id + "\1" + 6 + "\0" + text);
    }

    /** Stores a file and offers it to the user. */
    public synchronized long offer(String from, String to, String name, byte[] data, int flags) throws IOException
    {
        StoredFile f = new StoredFile();
        f.from = from;
        f.name = name;
        f.data = data;
        f.type = name.toLowerCase().endsWith(".png") ? "image/png" : name.toLowerCase().matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        long id = nextId++;
        files.put(id, f);
        offerStored(id, from, to, flags);
        return id;
    }

    /** Offers a stored file to a user; a user's file to an address that is no user goes to that service. */
    private void offerStored(long id, String sender, String to, int flags) throws IOException
    {
        User user = users.get(to);
        StoredFile f = files.get(id);
        if (user == null && f != null && users.containsKey(sender))
        {
            print("service " + to + " received file " + id + " " + f.name + " (" + f.data.length + " bytes) from " + sender);
            return;
        }
        if (user == null || f == null)
            throw new IOException("no user " + to + " or file " + id);
        if (!users.containsKey(f.from) && user.services.add(f.from))
            user.records.add("3\0" + "0\0" + contact(to, f.from));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeLong(id);
        out.writeUTF(f.from);
        out.writeInt(f.data.length);
        out.writeUTF(f.name);
        out.writeUTF(f.type);
        out.writeLong(System.currentTimeMillis());
        out.writeUTF("");
        out.writeUTF("");
        out.writeInt(flags);
        item(user.items, OFFER, b.toByteArray());
        print("offered file " + id + " " + f.name + " from " + f.from + " to " + to);
    }

    /** Queues a resource update whose data is an IMAGE (or SKIP_IMAGE) sub-item stream. */
    public synchronized void resource(String to, String name, String address, byte[] png, boolean skip) throws IOException
    {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        if (skip)
            item(image, SKIP_IMAGE, new byte[0]);
        else
        {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeByte(0);
            f.writeByte(0);
            f.writeInt(0);
            f.write(png);
            item(image, IMAGE, frame.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream u = new DataOutputStream(b);
        u.writeUTF(name);
        u.writeUTF(address);
        u.writeByte(0);
        u.writeInt(image.size());
        u.write(image.toByteArray());
        item(users.get(to).items, UPDATE, b.toByteArray());
        print("resource " + address + " queued for " + to);
    }

    static void item(ByteArrayOutputStream to, byte type, byte[] payload) throws IOException
    {
        DataOutputStream out = new DataOutputStream(to);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
    }

    private String contact(String owner, String address)
    {
        User u = users.get(address);
        if (u == null)
            return owner + "\1" + address + "\1" + address + "\1" + 1 + "\1" + SERVICE_TYPE + "\1" + 0;
        return owner + "\1" + address + "\1" + u.nickname + "\1" + u.status + "\1" + 0 + "\1" + u.mood;
    }

    private void presenceChanged(String login)
    {
        for (Map.Entry<String, User> e : users.entrySet())
            if (!e.getKey().equals(login))
                e.getValue().records.add("3\0" + "0\0" + contact(e.getKey(), login));
    }

    synchronized byte[] handle(byte[] body) throws IOException
    {
        int a = indexOf(body, 0, 0), b = indexOf(body, a + 1, 0);
        String command = new String(body, 0, a, StandardCharsets.UTF_8);
        String[] credentials = new String(body, a + 1, b - a - 1, StandardCharsets.UTF_8).split("\1", -1);
        String login = credentials[0], pin = credentials.length > 1 ? credentials[1] : "";
        User user = users.get(login);
        if (command.equals("27"))
            return user != null && user.pin.equals(pin) ? multimedia(login, user, new DataInputStream(new ByteArrayInputStream(body, b + 1, body.length - b - 1)))
                    : bytes("27\0" + "2\1Not logged in\0");
        int start = Math.min(b + 1, body.length);
        String[] f = new String(body, start, body.length - start, StandardCharsets.UTF_8).split("\0", -1);
        if (command.equals("1"))
        {
            if (login.equals(""))
                return bytes("1\0" + "3\1Please enter your phone number");
            if (user != null && !user.pin.equals(pin))
                return bytes("1\0" + "3\1Wrong PIN for " + login);
            if (user == null)
            {
                user = new User();
                user.pin = pin;
                user.nickname = f[0].equals("") ? login : f[0];
                users.put(login, user);
                print("registered " + login + " (" + user.nickname + ")");
            }
            user.status = 1;
            print("logged in " + login + ": " + (f.length > 1 ? f[1] : ""));
            presenceChanged(login);
            return bytes("1\0" + "0\0" + user.nickname + "\1" + 1 + "\1" + user.nickname + "\1" + 2 + "\2" + roster(login, user));
        }
        if (user == null || !user.pin.equals(pin))
            return bytes(command + "\0" + "2\1Not logged in");
        switch (command)
        {
        case "2":
            user.status = 0;
            print("logged out " + login);
            presenceChanged(login);
            break;
        case "3":
            return bytes(roster(login, user));
        case "5":
            print("receipt from " + login + " to " + f[0] + " for message " + f[1] + ": " + (f[2].equals("4") ? "read" : "delivered"));
            break;
        case "9":
            return poll(user);
        case "10":
            User to = users.get(f[0]);
            if (to != null)
                queueMessage(login, to, 1, f[1]);
            else
                print("reply from " + login + " to " + f[0] + " (mode " + f[2] + "): " + f[1]);
            break;
        case "32":
            user.status = Integer.parseInt(f[0]);
            user.mood = Integer.parseInt(f[1]);
            print("presence of " + login + ": " + user.status + ", mood " + user.mood);
            presenceChanged(login);
            break;
        default:
            return bytes(command + "\0" + "1\1Unknown command");
        }
        return bytes(command + "\0" + "0");
    }

    private String roster(String login, User user)
    {
        StringBuilder sb = new StringBuilder("3\0" + "0");
        for (String other : users.keySet())
            if (!other.equals(login))
                sb.append('\0').append(contact(login, other));
        for (String service : user.services)
            sb.append('\0').append(contact(login, service));
        return sb.toString();
    }

    private byte[] poll(User user) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes(String.join("\2", user.records)));
        user.records.clear();
        if (user.items.size() > 0)
        {
            if (out.size() > 0)
                out.write(2);
            out.write(bytes("27\0" + "0\0"));
            item(user.items, END, new byte[0]);
            user.items.writeTo(out);
            user.items.reset();
        }
        return out.size() > 0 ? out.toByteArray() : bytes("9\0" + "0");
    }

    private byte[] multimedia(String login, User user, DataInputStream in) throws IOException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        while (in.available() > 0)
        {
            byte type = in.readByte();
            in.readInt();
            if (type == GET_FILE)
            {
                long id = in.readLong();
                StoredFile f = files.get(id);
                if (f == null)
                    return bytes("27\0" + "4\1The file is no longer available\0");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(b);
                CRC32 crc = new CRC32();
                crc.update(f.data);
                out.writeLong(id);
                out.writeByte(0);
                out.writeInt(f.data.length);
                out.writeInt((int) crc.getValue());
                out.write(f.data);
                item(reply, FILE_DATA, b.toByteArray());
                print("sent file " + id + " to " + login);
            }
            else if (type == FILE_STATUS)
            {
                long id = in.readLong();
                int status = in.readByte();
                print("file " + id + " status from " + login + ": " + (status == 0 ? "received" : "dropped (" + status + ")"));
                if (status != 0)
                    files.remove(id);
            }
            else if (type == SEND_FILE)
            {
                String to = in.readUTF(), name = in.readUTF();
                in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                offer(login, to, name, data, 5);
                item(reply, SENT_OK, new byte[0]);
            }
            else if (type == FORWARD_FILE)
            {
                long id = in.readLong();
                offerStored(id, login, in.readUTF(), 5);
                item(reply, FORWARDED_OK, new byte[0]);
            }
        }
        item(reply, END, new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes("27\0" + "0\0"));
        reply.writeTo(out);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, int from, int value)
    {
        for (int i = from; i < data.length; i++)
            if (data[i] == value)
                return i;
        return data.length;
    }

    static byte[] bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            b.write(buffer, 0, n);
        return b.toByteArray();
    }

    static void answer(HttpExchange ex, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
