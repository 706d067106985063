/**
 * Declares a single callback that receives the selected QueuedCommand.
 */
public interface CommandHandler {
	
	public void onSelect(QueuedCommand command);
	
}
