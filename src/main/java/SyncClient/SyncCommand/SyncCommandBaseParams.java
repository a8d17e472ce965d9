/*
 * Holds in final fields the identifying values a SyncCommand had when this was built, so a success
 * or error result keeps them even if the command's fields change later; SyncCommand builds one
 * with new SyncCommandBaseParams(this) when it records a result.
 */
package SyncClient.SyncCommand;

public class SyncCommandBaseParams{
	
	private final int commandIndex;
	private final String objectName;
	private final String objectId;
	private final SyncCommand.CommandTypeEnum commandType; 
	private final SyncCommand.ObjectTypeEnum objectType;
	private final SyncCommand.DataFormatEnum dataFormat; 
	private final SyncCommand.CommandNameEnum commandName; 
	
	/**
	 * Each field is read once; CommandType stays null here when the command node had no 'ct'
	 * attribute.
	 */
	public SyncCommandBaseParams(final SyncCommand syncCommand){
		this.commandIndex = syncCommand.CommandIndex;
		this.objectName = syncCommand.ObjectName;
		this.objectId = syncCommand.ObjectId;
		this.commandType = syncCommand.CommandType;
		this.objectType = syncCommand.ObjectType;
		this.dataFormat = syncCommand.DataFormat;
		this.commandName = syncCommand.CommandName; 
	}

	public int getCommandIndex() {
		return commandIndex;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectId() {
		return objectId;
	}

	public SyncCommand.CommandTypeEnum getCommandType() {
		return commandType;
	}

	public SyncCommand.ObjectTypeEnum getObjectType() {
		return objectType;
	}

	public SyncCommand.DataFormatEnum getDataFormat() {
		return dataFormat;
	}

	public SyncCommand.CommandNameEnum getCommandName() {
		return commandName;
	}

}
