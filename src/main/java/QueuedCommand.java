/*
 * Defines the app's shared commands and a single background thread that runs their handlers in
 * order. enqueue stores a handler on a command and appends the command to a static queue. The
 * dispatcher thread, started by the static initializer with exitCommand as its Runnable, waits for
 * work, takes the oldest command, resets its page id and calls its handler's onSelect. postExit
 * queues exitCommand, whose handler still runs before the thread stops. Because the commands are
 * shared static instances, the handler called is the one set last before dispatch.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * QueuedCommand
 * Command that is dispatched to its handler on a background thread.
 */
public final class QueuedCommand extends Command implements Runnable
{
    /**
     * Identifies the command to handlers; the dispatcher treats 1 as exit.
     */
    public short commandType;
    public short pageId = -1;
    public Object data;
    
    public Page owner;
    public MenuItem item;
    public CommandHandler handler;
    
    /**
     * Static fields are initialized in textual order, so all of these exist before the static
     * block below starts the dispatcher.
     */
    public static QueuedCommand 
        exitCommand         = new QueuedCommand( "Exit", Command.EXIT, 1, (short)1 ),
        backCommand         = new QueuedCommand( "Back", Command.BACK, 4, (short)0 ),
        okCommand           = new QueuedCommand( "OK", Command.OK, 3, (short)2 ),
        cancelCommand       = new QueuedCommand( "Cancel", Command.CANCEL, 2, (short)3 ),
        acceptCommand       = new QueuedCommand( "Accept", Command.OK, 3, (short)4 ),
        discardCommand      = new QueuedCommand( "Discard", Command.CANCEL, 2, (short)5 ),
        helpCommand         = new QueuedCommand( "Help", Command.HELP, 3, (short)6 ),

        openCommand         = new QueuedCommand( 7 ),
        
        selectCommand       = new QueuedCommand( "Select", Command.OK, 3, (short)8 ),
        writeCommand        = new QueuedCommand( "Write", Command.OK, 2, (short)9 ),
        
        cameraCommand,
        
        sendCommand         = new QueuedCommand( "Send", Command.OK, 1, (short)11 ),
        
        choiceCommand       = new QueuedCommand( 12 ),
        
        chatCommand         = new QueuedCommand( "Chat", Command.BACK, 2, (short)13 ),
        groupCommand        = new QueuedCommand( "Group", Command.BACK, 2, (short)14 ),

        menuCommand         = new QueuedCommand( "Menu", Command.OK, 3, (short)15 ),
        optionsCommand      = new QueuedCommand( "Options", Command.OK, 3, (short)23 ),

        rejectCommand       = new QueuedCommand( "Reject", (short)24 ),

        iconOnlyCommand25   = new QueuedCommand( 25 ),
        
        emoticonsCommand    = new QueuedCommand( "MXit emoticons", Command.OK, 2, (short)28 ),

        iconOnlyCommand40   = new QueuedCommand( 40 ),

        emptyCommand;
    
    static
    {
        // Without video capture, cameraCommand stays null; Contact.getChat checks the same flag
        // before adding it.
        if( MXit.supportsVideoCapture )
            cameraCommand = new QueuedCommand( "Camera", (short)10 );

        startDispatcher();
    }
    
    /**
     * Builds a command with an empty label, so commandType is all that tells these commands apart.
     */
    public QueuedCommand( int action )
    {
        super( "", Command.SCREEN, 2 );
        commandType = (short)action;
    }
    
    public QueuedCommand( String caption, int type, int priority, short action )
    {
        super( caption, type, priority );
        commandType = action;
    }
    
    public QueuedCommand( String caption, short action )
    {
        this( caption, Command.SCREEN, 2, action );
    }
    
    private void resetPageId()
    {
        pageId = -1;
    }
    
    private void notifyHandler()
    {
        if( handler != null )
            handler.onSelect( this );
    }
    
    
// command dispatcher ////////////
    
    
    private static Vector queue;
    /**
     * Neither field has an initializer. They are declared after the static block that calls
     * startDispatcher, and an initializer here would run afterwards and replace what it set.
     */
    private static Thread dispatcher;
    
    private static void startDispatcher()
    {
        queue = new Vector();
        // run uses only static state and its local action, so exitCommand serves here just as the
        // Runnable.
        dispatcher = new Thread( exitCommand );
        dispatcher.start();
    }
    
    public static void enqueue( QueuedCommand action, CommandHandler handler )
    {
        // Replaces any handler set by an earlier enqueue of the same command.
        action.handler = handler;
        addToQueue( action );
    }
    
    private static void addToQueue( QueuedCommand action )
    {
        synchronized( queue )
        {
            queue.addElement( action );
            // notify is enough because only the dispatcher thread waits on the queue.
            queue.notify();
        }
    }
    
    public static void postExit()
    {
        addToQueue( exitCommand );
    }
    
    private static QueuedCommand takeNext() throws InterruptedException
    {
        QueuedCommand action = null;
        synchronized( queue )
        {
            // It waits only when the queue is empty, then peeks without removing. Since only the
            // dispatcher removes items, the pollNext call in run takes exactly this item. If it
            // wakes with nothing queued, it returns null, the dereference in run throws into the
            // generic catch, and the loop waits again.
            if( queue.size() == 0 )
                queue.wait();
            
            if( queue.size() > 0 )
            { // notification received, take action:
                action = (QueuedCommand)queue.firstElement();
            }
        }
        
        return action;
    }
    
    private static Command pollNext()
    {
        synchronized( queue )
        {
            if( queue.size() > 0 )
            { // notification received, take action:
                Command action = (Command)queue.firstElement();
                queue.removeElementAt( 0 );
                return action;
            }
        }
        
        return null;
    }
    
    
    public final void run()
    {
        QueuedCommand action;
        boolean running = true;
        while( running )
        {
            try
            {
                action = takeNext();
                // The exit command still has its handler notified, and the loop ends after this
                // pass.
                if( action.commandType == 1 ) // exit command
                    running = false;
                
                pollNext();
                
                action.resetPageId();
                action.notifyHandler();
            }
            catch( InterruptedException ex ) // interrupted while waiting
            {
                // An interrupt while waiting ends the dispatcher; any other exception only skips
                // the current command.
                running = false;
            }
            catch( Exception e )
            {
                MXit.logError( e );
            }
        }
    }
}
