/*
 * Models one roster entry (an account entry, a contact, a group or a system contact) and keeps a
 * shared, sorted list of entries in the static contacts vector. Constructors fill the fields, and
 * initialize, through parseIdentity, infers the service type and nickname from the address.
 * copyFrom later merges fresh details into an existing entry, flags it for refresh when its status
 * changes and replays messages parked while it was not ready. The static services table supplies
 * each service's name and login field labels, flags and sizes. Static helpers insert, find, mark,
 * remove and sort entries while locking contacts, and they save or load per-account flags.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * Contact
 */
public final class Contact
{
    /**
     * Entries of service type 11 are the accounts themselves; other entries with the same
     * loginName belong to that account, as getContactsByName and saveAccounts use it.
     */
    public String loginName;
    public String address;
    public String nickname;
    
    public FormElement form;
    
    /**
     * The shown code reads 0, 1, 2 and 4 as the table's types, 2 to 5 as external, 8 and 12 as
     * editable, 11 as an account entry, 12 as a group, 13 as a system contact, and -1 as unknown
     * so that parseIdentity infers it.
     */
    public byte serviceType;
    /**
     * As getStatusText and isPending read it: -2 is pending, 0 and 7 are offline, 1 and 3 are
     * online, 2 is away and 4 is busy.
     */
    public byte status;
    
    public byte mood;
    public boolean accountFlag = true;
    
    /**
     * setNeedsRefresh stamps the current time here, and isRefreshDue fires once 600000 ms have
     * passed since that stamp.
     */
    public long stateTime;
    
    public boolean needsRefresh;
    /**
     * The String[] constructor clears this when its values cannot be parsed, so callers can tell a
     * broken entry apart.
     */
    public boolean valid = true;
    /**
     * markByType sets this, clearMarks clears it, and removeMarked removes every entry that still
     * carries it.
     */
    public boolean pendingRemoval;
    
    /**
     * initialize sets this for type-0 entries whose nickname arrived with a trailing space; the
     * space is stripped from nickname and added back by getDisplayNickname.
     */
    public boolean privateNumber;
    
    /**
     * While this is false, addMessage parks messages in pendingMessages. copyFrom replays them
     * once a ready entry is merged in, and then drops the vector.
     */
    public boolean ready = true;
    public Vector pendingMessages = new Vector();
    
    /**
     * getChat creates this on first use; null means no chat screen exists yet.
     */
    public MessageListScreen chat;
    
    public Contact()
    {
    }
    
    /**
     * Builds a placeholder that is not ready, so messages are parked until copyFrom merges real
     * details. initialize is not run, so the address keeps its given case and the login is not
     * recorded.
     */
    public Contact( String addr, int svcType )
    {
        address = addr;
        serviceType = (byte)svcType;
        nickname = "";
        loginName = "";
        ready = false;
    }
    
    /**
     * Builds an account entry (type 11) for a login; it has no address, and its nickname is the
     * login itself.
     */
    public Contact( String login )
    {
        loginName = login;
        address = "";
        nickname = login;
        status = 0;
        serviceType = 11; // account entry
    }
    
    public Contact( String login, String addr, String nick, int sts, int type )
    {
        loginName = login;
        address = addr;
        nickname = nick;
        status = (byte)sts;
        serviceType = (byte)type;
        mood = 0;
        initialize();
    }
    
    /**
     * The first four values must exist and the status must parse, otherwise valid becomes false. A
     * fifth and sixth value set the service type and mood when they parse and are skipped
     * otherwise, leaving 0. Example: {"me","bob@msnhost","","0","-1"} gives type -1, which
     * parseIdentity then turns into 2.
     */
    public Contact( String[] values )
    {
        try
        {
            loginName = values[0];
            address = values[1];
            nickname = values[2];
            status = Byte.parseByte( values[3] );
            if( values.length >= 5 )
                try { serviceType = Byte.parseByte( values[4] ); } catch( Exception ignored ) { }
            
            if( values.length >= 6 )
                try { mood = Byte.parseByte( values[5] ); } catch( Exception ignored ) { }

            initialize();
            
        } catch( Exception ex ) {
            valid = false;
        }
    }

    /**
     * Must run after all fields are set. It records the login in knownLoginNames once and lets
     * parseIdentity settle serviceType and nickname. Only after that does it check for a private
     * number, because parseIdentity may change the type to 0. The address is lowercased last,
     * after parseIdentity has compared it.
     */
    private void initialize()
    {
        if( !loginName.equals("") && !knownLoginNames.contains(loginName) )
            knownLoginNames.addElement( loginName );
        
        nickname = parseIdentity();
        
        if( serviceType == 0 )
        {
            if( nickname.endsWith(" ") )
            {
                privateNumber = true;
                nickname = nickname.substring(0, nickname.length() - " ".length() );
            }
        }
        
        // findByAddress compares with equals, so lookups of initialized entries need a lowercase
        // address.
        address = address.toLowerCase();
        // no refresh is due until the status changes
        stateTime = 9223372036768375807L;
    }
    
    
    /**
     * Before the entry is ready, messages wait in pendingMessages. After that, each one goes
     * straight into the chat, which getChat creates if needed.
     */
    public final void addMessage( MessageItem message )
    {
        if( !ready )
        {
            pendingMessages.addElement( message );
        }
        else
        {
            getChat().addFormattedMessage( this, message, (byte)2 );
        }
    }
    
    
    
    public final boolean isExternal()
    {
        return isExternalType( serviceType );
    }
    
    private static boolean isExternalType( int type )
    {
        switch( type )
        {
        case 2:
        case 3:
        case 4:
        case 5:
            return true;
        default:
            return false;
        }
    }
    
    public final boolean isGroup()
    {
        return ( serviceType == 12 );
    }
    
    public final boolean isPending()
    {
        return ( status == -2 );
    }
    
    /**
     * getChat offers the camera command only to entries that count as editable here.
     */
    public final boolean isEditable()
    {
        return ( serviceType == 0 || 
                 serviceType == 12 ||
                 serviceType == 8 ||
                 isSystemContact() );
    }
    
    
    /// Chat ///////////////////////////////////////////////////////////////////////////
    
    public final int getUnreadCount()
    {
        // Takes the chat's unreadCount, and 0 when no chat exists, so asking
        // never creates a chat.
        int unreadCount = 0;
        if( chat != null )
            unreadCount = chat.unreadCount;
        
        return unreadCount;
    }
    
    public final boolean hasUnread()
    {
        return ( getUnreadCount() != 0 );
    }
    
    public final boolean hasActiveChat()
    {
        if( chat != null )
            return chat.hasMessages();
        else
            return false;
    }
    
    public final void closeChat()
    {
        // The chat object is kept and only its unread count is cleared, so a later getChat reuses
        // the same screen.
        if( chat != null )
            chat.clearUnread();
    }
    
    public final MessageListScreen getChat()
    {
        // Created lazily with the write command. The camera command is added only when video
        // capture is supported, which is also the only case in which QueuedCommand creates it.
        if( chat == null )
        {
            chat = new MessageListScreen( AppController.instance.defaultScreen, "", (short)38, this );
            chat.addCommand( QueuedCommand.writeCommand );
            
            if( isEditable() && MXit.supportsVideoCapture )
                chat.addCommand( QueuedCommand.cameraCommand );
        }
        
        return chat;
    }
    
    
    
    public final boolean hasForm()
    {
        return( form != null );
    }
    
    public final boolean hasDistinctNickname()
    {
        // True unless the address starts with the nickname. An empty nickname matches at index 0,
        // so it counts as not distinct.
        return( address.indexOf(nickname) != 0 );
    }
    
    
    public final String getDisplayNickname()
    {
        String niceNick = nickname;
        if( serviceType == 0 && privateNumber )
            niceNick += " ";
        
        return niceNick;
    }
    
    public final boolean isSavable()
    {
        // Only entries that have a login and are neither system contacts nor account entries can
        // be saved.
        return( !isSystemContact() && 
            serviceType != 11 && 
            !loginName.equals("") );
    }
    
    public final void clearRefresh()
    {
        needsRefresh = false;
    }
    
// static functions ///////////////////////////////////////////////////////////////    

    public static Vector knownLoginNames = new Vector();
    
    /**
     * Every static helper that walks or changes this list locks on it. The list stays ordered by
     * compareWith unless sortNeeded is set.
     */
    public static Vector contacts = new Vector();
    
    /**
     * Pending flags loaded for each account, keyed by login name.
     */
    public static Hashtable pendingFlags = new Hashtable();
    
    /**
     * insertContact sets this when it appends without sorting; sortIfNeeded sorts the list and
     * clears it.
     */
    public static boolean sortNeeded = false;

    
    
// contact map ////////////////////////////////////////////////////////////////////  
    
    public static final String[][] services = new String[][]
    { // service type | service name | login field labels with their flags and sizes |
        { "0",  "MXit", "Phone number", "3", "16", "6", "MXit PIN", "65538", "6", "Nickname", "0", "48" },
        { "0",  "MXit Services", "Service Name", "0", "48", "1", "Password", "65536", "32", "Nickname", "0", "48" },
        { "1",  "Jabber", "Jabber ID", "1", "64", "1", "Password", "65536", "32", "Nickname", "0", "48" },
        { "1",  "Google Talk", "Google ID", "1", "64", "1", "Password", "65536", "32", "Nickname", "0", "48" },
        { "2",  "MSN", "E-mail address", "1", "64", "3", "Password", "65536", "32", "Display name", "0", "48" },
        { "4",  "ICQ", "ICQ number", "2", "9", "9", "Password", "65536", "32", "NickName", "0", "48" },
    };
    
    /**
     * A row holds the type and the name, then fields that start at indexes 2, 6 and 9, each a
     * label followed by its flags and size; the first field's size is followed by one more value,
     * read as its kind.
     */
    public static final int serviceCount = services.length;
    
    /**
     * The parameter picks a services row, not a type; an entry that cannot be parsed gives 0.
     */
    public static final int getServiceType( int row )
    {
        return MXit.parseIntOr( services[row][0], 0 );
    }
    /**
     * Returns the first row whose type matches. Type 1 gives row 2 and type 0 gives row 0, and an
     * unknown type also gives 0.
     */
    public static final int getServiceIndex( int type )
    {
        for( int i = 0; i < services.length; i++ )
        {
            if( MXit.parseIntOr( services[i][0], -1 ) == type )
                return i;
        }
        
        return 0;
    }
    
    private static final String getTableValue( int row, int index, String dfault )
    {
        // Any row or index out of range yields the default instead of throwing.
        try
        {
            return services[row][index];
        }
        catch( Exception ex )
        {
            return dfault;
        }
    }
    
    private static final int getTableInt( int row, int index, int dfault )
    {
        return MXit.parseIntOr( getTableValue( row, index, null ), dfault );
    }
    
    public static final String getServiceName( int row )
    {
        return getTableValue( row, 1, null );
    }
    
    /**
     * Missing labels fall back to "Password" at index 6 and "Nickname" elsewhere; getFieldFlags
     * mirrors this with TextField.PASSWORD at index 6.
     */
    public static final String getFieldLabel( int row, int index )
    {
        return getTableValue( row, index, index == 6 ? "Password" : "Nickname" );
    }
    
    public static final int getFieldFlags( int row, int index )
    {
        // The helpers take the label's index and read the entries after it. For example,
        // getFieldSize(0, 2) reads services[0][4] = "16".
        return getTableInt( row, index + 1, index == 6 ? TextField.PASSWORD : 0 );
    }
    
    public static final int getFieldSize( int row, int index )
    {
        return getTableInt( row, index + 2, 32 );
    }
    
    public static final int getFieldKind( int row, int index )
    {
        // For row 0, index 2 reads services[0][5] = "6". Index 6 reads the label "Nickname", which
        // does not parse, so it gives 1.
        return getTableInt( row, index + 3, 1 );
    }
    
    
    private int getStatusRank()
    {
        // trying to sort by status:
        if( isSystemContact() )
            return 0;
        
        switch( status )
        {
        case -2:
            return 1;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            return 2;
        default:
            return 5;
        }
    }
    
    /**
     * Gets the matching icon index.
     * @return the matching icon index.
     */
    public final byte getIconIndex()
    {
        return getIconIndex( serviceType, status );
    }
    
    public static final byte getIconIndex( int type, int status )
    {
        // The status picks an offset: online 0, away 1, offline or unknown 2, pending 3, and busy
        // 1 for external types or 18 otherwise. Types 2 and 4 then shift it by 4 and 8. Example:
        // type 4 with status 4 gives 1 + 8 = 9, and type 0 with status 4 gives 18.
        int offset = 2;
        switch( status )
        {
        case -2:
            offset = 3; break;
        case 1:
        case 3:
            offset = 0; break;
        case 2:
        case 5:
            offset = 1; break;
        case 4:
            if( isExternalType( type ) )
                offset = 1;
            else
                offset = 18;
            break;
        default:
            break;
        }
        
        // icons of these service types follow the default set
        if( type == 2 )
            offset += 4;
        else if( type == 4 )
            offset += 8;
            
        return (byte)offset;
    }
    
    public final boolean isSystemContact()
    {
        // System contacts are those with one fixed info address or type 13; they sort first and
        // are never savable.
        if( address.equals( "info@messenger.example" ) ||
            serviceType == 13 )
            return true;
        else
            return false;
    }
    
    /**
     * Gets the display name.
     */
    public final String getDisplayName()
    {
        try
        {
            String name;
            switch( serviceType )
            {
            case 1:
                return address;
            case 2:
            {
                String[] addrParts = MXit.split( address, '@' );
                return addrParts[0].replace( '%', '@' );
            }
            default:
                name = address.substring( 0, address.indexOf('@') );
                if( privateNumber )
                    name = "Private number";
                break;
            }
            
            return name;
        }
        catch( Exception ignored )
        {
            return nickname;
        }
    }
    
    
    /**
     * Parses the identity from the address and sets the service type.
     * @return the nickname to show
     */
    private String parseIdentity()
    {
        // The type is inferred only when it is unknown (-1) or the entry is pending. A domain that
        // starts with the lowercase name of table row 4 or 5 gives that row's type; otherwise the
        // type is 1, and a numeric user part turns 1 into 0. Example: "bob@msnhost" gives 2 and
        // "12345@host" gives 0.
        try
        {
            String[] addrParts = MXit.split( address, '@' );
            if( addrParts.length >= 2 )
            {
                // address has a domain part:
                byte actualType;
                if( serviceType == -1 || status == -2 )
                {
                    actualType = 1;
                    for( byte type = 4; type < serviceCount; type++ )
                    {
                        if( addrParts[1].indexOf( getServiceName(type).toLowerCase() ) == 0 )
                        {
                            actualType = (byte)getServiceType( type );
                            break;
                        }
                    }
                    if( actualType == 1 )
                    {
                        try
                        {
                            Long.parseLong( addrParts[0] );
                            actualType = 0;
                        }
                        catch( Exception ignored ) { }
                    }
                    
                    serviceType = actualType;
                }
                else
                {
                    actualType = serviceType;
                }
                
                // When no nickname was given, the user part is shown; for type 2 only the piece
                // before the first '%' is used.
                if( nickname.equals("") )
                {
                    if( actualType == 2 )
                    {
                        String[] nickParts = MXit.split( addrParts[0], '%' );
                        return nickParts[0];
                    }
                    return addrParts[0]; // use username portion
                }
                else
                    return nickname;
            }
            else
            {
                // address without a domain part:
                for( byte type = 4; type < serviceCount; type++ )
                {
                    // An address without '@' that equals a table service name plus a dot and the
                    // fixed domain is that service's info entry. The type comes from the table,
                    // and the nickname becomes, for example, "msn info".
                    if( address.equals( 
                        getServiceName(type).toLowerCase() + '.' + "messenger.example" ) )
                    {
                        // address of a dedicated service:
                        serviceType = (byte)getServiceType( type );
                        return getServiceName( type ).toLowerCase() + ' ' + "info";
                    }
                }
                // address refers to a contact:
                if( serviceType == -1 )
                    serviceType = 0; // default
                
                return nickname;
            }
        }
        catch( Exception ex )
        {
            // Any failure, such as a null address, falls back to type 0 and shows the address as
            // the nickname.
            serviceType = 0; // default
            return address; // failed
        }
    }

    public final void copyFrom( Contact details )
    {
        loginName = details.loginName;
        address = details.address;
        // A blank incoming nickname keeps the current one.
        if( !details.nickname.trim().equals("") )
            nickname = details.nickname;
        
        serviceType = details.serviceType;
        
        // This must run before status is overwritten, because it compares the old and new status.
        // It also restamps stateTime, which restarts the refresh timer even when the status is
        // unchanged.
        setNeedsRefresh( status != details.status );
        status = details.status;
        
        mood = details.mood;
        
        ready = details.ready;
        // Parked messages are replayed only once, on the first merge that makes the entry ready;
        // addMessage now sees ready as true and sends each one to the chat.
        if( ready && pendingMessages != null )
        {
            for( int i = 0; i < pendingMessages.size(); i++ )
                addMessage( (MessageItem)pendingMessages.elementAt(i) );
            
            pendingMessages = null;
        }
    }
    
    public final boolean isStatusActive()
    {
        return ( status == 1 || 
                 status == 4 ||
                 status == 2 );
    }
    
    public final boolean isOffline()
    {
        // Statuses 0 and 7 are offline, but account entries are never reported offline.
        return ( (status == 0 || status == 7) 
                    && serviceType != 11 );
    }

    public final String getStatusText()
    {
        switch( status )
        {
        case 0:
        case 7:
            return "Offline";
        case 1:
        case 3:
            return "Online";
        case 2:
            return "Away";
        case 4:
            return "Busy";
        default:
            return "";
        }
    }
    
    public final String getMoodText()
    {
        String name;
        // Cases 01 to 07 are octal literals equal to 1 to 7. Unknown moods, including 0, give
        // "None".
        switch( mood )
        {
        case 01: name = "Angry"; break;
        case 02: name = "Excited"; break;
        case 03: name = "Grumpy"; break;
        case 04: name = "Happy"; break;
        case 05: name = "In love"; break;
        case 06: name = "Invincible"; break;
        case 07: name = "Sad"; break;
        case 8: name = "Hot"; break;
        case 9: name = "Sick"; break;
        case 10: name = "Sleepy"; break;
        default: return "None";
        }

        return name;
    }

// refresh ///////////////////////////////////////////////////////////

    private final void setNeedsRefresh( boolean value )
    {
        needsRefresh = value;
        stateTime = System.currentTimeMillis();
    }
        
    private boolean isRefreshDue()
    {
        // Fires only for entries flagged by setNeedsRefresh, and only once 600000 ms have passed
        // since the stamp. It then clears the flag and restamps, so each status change yields at
        // most one refresh.
        if( needsRefresh && (stateTime + 600000L) < System.currentTimeMillis() )
        {
            stateTime = System.currentTimeMillis();
            needsRefresh = false;
            return true;
        }
        
        return false;
    }
    
    
    private int compareWith( Contact item )
    {
        // Entries with the same login, ignoring case, sort with the account entry first, then by
        // status rank, then by nickname. Different logins sort with system contacts first, then by
        // login. Example: for two contacts of "me", the online one (rank 2) comes before the
        // offline one (rank 5).
        if( loginName.toLowerCase().equals( item.loginName.toLowerCase() ) )
        {
            if( serviceType == 11 )
                return -1;
            
            if( item.serviceType == 11 )
                return 1;
            
            // sort by status first:
            if( getStatusRank() == item.getStatusRank() )
            {
                // sort by nickname:
                return nickname.toLowerCase().compareTo( item.nickname.toLowerCase() );
            }
            else
            {
                if( getStatusRank() < item.getStatusRank() )
                    return -1;
                else
                    return 1;
            }
        }
        
        if( isSystemContact() )
            return -1;
        if( item.isSystemContact() )
            return 1;
        
        // sort by account name:
        return loginName.toLowerCase().compareTo( item.loginName.toLowerCase() );
    }
    
    /**
     * Inserts contact and sorts.
     * @param contact
     * @param sort
     */
    public static void insertContact( Contact contact, boolean sort )
    {
        synchronized( contacts )
        {
            // With sorting on, the contact goes before the first entry it compares below, which
            // keeps an ordered list ordered; if there is none, the loop falls through to the
            // append. With sorting off, the contact is appended and sortNeeded is set.
            if( sort )
            {
                // compare and find insert position:
                for( int i = 0; i < contacts.size(); i++ )
                {
                    if( contact.compareWith((Contact)contacts.elementAt(i)) < 0 )
                    {
                        contacts.insertElementAt( contact, i );
                        return;
                    }
                }
            }
            else
                sortNeeded = true;
            
            contacts.addElement( contact );
        }
    }
    
    public static void removeContact( Contact entry )
    {
        synchronized( contacts )
        {
            contacts.removeElement( entry );
        }
    }
    
    public static void removeByAddress( Contact entry )
    {
        synchronized( contacts )
        {
            Contact e;
            // Monitors are reentrant, so calling findByAddress while holding the lock works. The
            // entry removed is the last one with an equal address, which may be a different object
            // from entry.
            if( ( e = findByAddress(entry.address) ) != null )
                contacts.removeElement( e );
        }
    }
    
    public static Contact findByAddress( String address )
    {
        Contact found = null;
        
        synchronized( contacts )
        {
            Contact e;
            // Scans the whole list and keeps the last match; findAccountByName and findByNickname
            // work the same way.
            for( int i = 0; i < contacts.size(); i++ )
            {
                e = (Contact)contacts.elementAt( i );
                if( e.address.equals(address) )
                    found = e;
            }
        }
        
        return found;
    }
    
    public static Contact findAccountByName( String login )
    {
        Contact found = null;
        
        synchronized( contacts )
        {
            Contact c;
            for( int i = 0; i < contacts.size(); i++ )
            {
                c = (Contact)contacts.elementAt( i );
                if( c.serviceType == 11 && c.loginName.equals(login) )
                    found = c;
            }
        }
        
        return found;
    }
    
    
    
    
    
    
    // other ////////////////////////////
    
    
    public static Vector getContactsByName( String login )
    {
        // Builds a new vector of the login's non-account entries; an empty result means the
        // account has no contacts.
        Vector matching = new Vector();
        
        synchronized( contacts )
        {
            Contact c;
            for( int i = 0; i < contacts.size(); i++ )
            {
                c = (Contact)contacts.elementAt( i );
                if( c.loginName.equals(login) && c.serviceType != 11 )
                    matching.addElement( c );
            }
        }
        
        return matching;
    }
    
    public static Vector getAccounts()
    {
        Vector matching = new Vector();
        
        synchronized( contacts )
        {
            Contact c;
            for( int i = 0; i < contacts.size(); i++ )
            {
                c = (Contact)contacts.elementAt( i );
                if( c.serviceType == 11 )
                    matching.addElement( c );
            }
        }
        
        return matching;
    }
    
    
    /**
     * Saves the accounts
     * @param out
     * @throws java.io.IOException
     */
    public static void saveAccounts( DataOutputStream out ) throws IOException
    {
        // Writes a short count, then each account's login as UTF and its accountFlag, which is the
        // format loadPendingFlags reads back. Accounts without a login or without contacts are
        // left out. They are gathered first because the count must precede the records.
        Vector accounts = getAccounts();
        
        // only accounts that are written are counted
        Vector saved = new Vector();
        Contact account;
        for( int i = 0; i < accounts.size(); i++ )
        {
            account = (Contact)accounts.elementAt(i);
            if( getContactsByName( account.loginName ).size() > 0 
                && !account.loginName.equals("") )
                saved.addElement( account );
        }
        
        out.writeShort( saved.size() );
        for( int i = 0; i < saved.size(); i++ )
        {
            account = (Contact)saved.elementAt(i);
            out.writeUTF( account.loginName );
            out.writeBoolean( account.accountFlag );
        }                    
    }
    
    
    /**
     * Takes the pending flag for a specific login name from cache.
     * @param name
     * @return
     */
    public static boolean takePendingFlag( String name )
    {
        // Returns the flag stored for this login, or false when none was loaded.
        boolean flag = false;
        Boolean bool;
        if( (bool = (Boolean)pendingFlags.get( name )) != null )
        {
            flag = bool.booleanValue();
            pendingFlags.remove( name );
            if( pendingFlags.size() == 0 )
                pendingFlags = null;
        }
        
        return flag;
    }
    
    
    /**
     * Loads the pending flags saved for each account.
     * @param in
     * @throws java.io.IOException
     */
    public static void loadPendingFlags( DataInputStream in ) throws IOException
    {
        // Reads the format that saveAccounts writes and keys the flags by login; a later duplicate
        // login replaces the earlier flag.
        short count = in.readShort();
        for( int i = 0; i < count; i++ )
        {
            String account = in.readUTF();
            boolean flag = in.readBoolean();
           
            pendingFlags.put( account, new Boolean(flag) );
        }
    }
    
    
    
    
    
    public static Contact findByNickname( String nickname )
    {
        Contact found = null;
        
        synchronized( contacts )
        {
            Contact c;
            for( int i = 0; i < contacts.size(); i++ )
            {
                c = (Contact)contacts.elementAt( i );
                if( c.nickname.equals(nickname) )
                    found = c;
            }
        }
        
        return found;
    }
    

    /**
     * Updates the existing contact reference.
     * @param contact
     */
    public static void updateContact( Contact contact )
    {
        // Removing by address first lets the updated object replace any older entry with that
        // address. It is then reinserted in sorted position, because its sort keys may have
        // changed.
        removeByAddress( contact );
        insertContact( contact, true );
    }
    
    public static void markByType( int serviceType )
    {
        synchronized( contacts )
        {
            Contact c;
            for( int i = 0; i < contacts.size(); i++ )
            {
                c = (Contact)contacts.elementAt( i );
                // Only marks entries; nothing is removed until removeMarked runs.
                if( c.serviceType == serviceType )
                    c.pendingRemoval = true;
            }
        }
    }
    
    public static void clearMarks()
    {
        synchronized( contacts )
        {
            Contact c;
            for( int i = 0; i < contacts.size(); i++ )
            {
                c = (Contact)contacts.elementAt( i );
                c.pendingRemoval = false;
            }
            
        }
    }    
    
    public static boolean removeMarked()
    {
        boolean found = false;
        
        synchronized( contacts )
        {
            // Walks backwards so that removals don't shift the entries not yet visited.
            for( int i = contacts.size() - 1; i >= 0; i-- )
            {
                Contact c = (Contact)contacts.elementAt( i );
                if( c.pendingRemoval )
                {
                    removeByAddress( c );
                    found = true;
                }
            }
        }
        return found;
    }
    
    
    public static boolean refreshStale()
    {
        synchronized( contacts )
        {
            Contact c;
            Enumeration e = contacts.elements();
            
            while( e.hasMoreElements() )
            {
                c = (Contact)e.nextElement();
                // Returns at the first entry that is due, so later entries are checked on later
                // calls.
                if( c.isRefreshDue() )
                    return true;
            }
        }
        
        return false;
    }
    
    // sort ////////////
    
    private static final void quickSort( Contact[] items, int left, int right )
    { 
        Contact pivot;
        int swap;
        
        // The middle element becomes the pivot, and the left element moves into its slot, leaving
        // a hole at swap. Each item the pivot compares above is copied into the hole, swap
        // advances, and the vacated slot refills. As a result, left..swap-1 holds the smaller
        // items and swap stays a hole. Sides with one item are already sorted and skipped.
        int mid = left + ( right - left )/2;
        pivot = items[mid];
        items[mid] = items[left];

        swap = left;
        for( int i = left + 1; i <= right; i ++ ) 
        {
            if( pivot.compareWith( items[i] ) > 0 )
            {
                items[swap] = items[i];
                swap ++;
                items[i] = items[swap];
            }
        }
        
        if( (swap - left) > 1 ) 
            quickSort( items, left, swap-1 );
        if( (right - swap) > 1 ) 
            quickSort( items, swap+1, right );
        
        // The pivot is written last; the recursive calls never touch index swap.
        items[swap] = pivot;
    }
    
    public static void sortContacts( Vector destination )
    {
        try
        {
            // For an empty vector, right is -1 and mid is 0, so reading items[0] throws, and the
            // catch leaves the vector empty and unchanged. A single item is placed back without
            // any comparisons.
            Contact[] items = new Contact[ destination.size() ];
            destination.copyInto( items );
            quickSort( items, 0, destination.size() - 1 );
            destination.removeAllElements();
            for( int i = 0; i < items.length; i++ )
                destination.addElement( items[i] );
        }
        catch( Exception ignore ) { }
    }
    
    public static void sortIfNeeded()
    {
        synchronized( contacts )
        {
            if( sortNeeded )
            {
                sortContacts( Contact.contacts );
                sortNeeded = false;
            }
        }
    }
    
    public static void forceSort()
    {
        // Setting the flag makes sortIfNeeded sort unconditionally.
        sortNeeded = true;
        sortIfNeeded();
    }
}
