package SyncClient.SyncCommand;

import SyncClient.Common.DisplayedState;
import SyncClient.Common.FileHelper;
import SyncClient.Common.SyncUtil;
import SyncClient.DataFormatTypes.Data;
import SyncClient.DataFormatTypes.DataFile;
import SyncClient.DataFormatTypes.DataNone;
import SyncClient.DataFormatTypes.DataSQL;
import SyncClient.DataFormatTypes.DataXML;
import SyncClient.Exceptions.SyncException;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;
import SyncClient.SyncCommandTypes.SCBeginCriticalSection;
import SyncClient.SyncCommandTypes.SCDatabaseUpdate;
import SyncClient.SyncCommandTypes.SCDelete;
import SyncClient.SyncCommandTypes.SCDownload;
import SyncClient.SyncCommandTypes.SCEndCriticalSection;
import SyncClient.SyncCommandTypes.SCGetConfiguration;
import SyncClient.SyncCommandTypes.SCGetDatabase;
import SyncClient.SyncCommandTypes.SCGetLastSessionState;
import SyncClient.SyncCommandTypes.SCGetOfflineResults;
import SyncClient.SyncCommandTypes.SCResetDatabase;
import SyncClient.SyncCommandTypes.SCSetupUpdate;
import SyncClient.SyncCommandTypes.SCUpload;
import SyncClient.SyncPacket.MessageType;
import SyncClient.SyncPacket.RunCommandsData;
import SyncClient.SyncPacket.SyncPacket;
import SyncClient.SyncSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * General Synchronization command 
 * (Commonly used for implementations of Download, Upload, Begin/End transaction etc. commands)
 *
 */
public class SyncCommand {
	
	/**
	 * Command type constants
	 */
	public enum CommandTypeEnum { DataControl, SessionControl }

	/**
	 * Command name constants
	 */
	public enum CommandNameEnum { 
		Download, Upload, Delete, GetOfflineResults, GetLastSessionState, GetConfiguration, 
		GetDatabase, ResetDatabase, SetupUpdate, BeginCriticalSection, EndCriticalSection, DatabaseUpdate
	}
	
	/**
	 * Instruction type constants
	 */
	public enum SyncInstructionTypeEnum { Unknown, Write, Read, Delete }
	
	/**
	 * Platform independent SQL execution object types
	 */
	public enum ObjectTypeEnum { SqlObject, BinaryFile }
	
	/**
	 * Supported data formatas
	 * See DataFormatTypes package
	 */
	public enum DataFormatEnum { Xml, Sql, DataFile, None }
	
	/**
	 * Supported command slice types
	 */
	public enum SplitStatusEnum {
        Whole(0), 
        SplitFirst(1), 
        SplitMiddle(2), 
        SplitLast(3); 

        private static HashMap<Integer, SplitStatusEnum> mappings;
        private static synchronized HashMap<Integer, SplitStatusEnum> getMappings() {
            if (mappings == null) {
                mappings = new HashMap<Integer, SplitStatusEnum>();
            }
            return mappings;
        }
        private int intValue;
        SplitStatusEnum(int value) {
            intValue = value;
            SplitStatusEnum.getMappings().put(value, this);
        }
        public int getValue() { return intValue; }
        public static SplitStatusEnum forValue(int value) {
            return getMappings().get(value);
        }
    }

	
	/**
	 * Command index
	 */
	public int CommandIndex = 0;
	
	/**
	 * Command type
	 */
	public CommandTypeEnum CommandType;
	
	/**
	 * Generic command name (Common to base SQL type commands share)
	 */
	public CommandNameEnum CommandName;
	
	/**
	 * Object type command corresponds to 
	 */
	public ObjectTypeEnum ObjectType = ObjectTypeEnum.SqlObject;
	
	/**
	 * Object name 
	 */
	public String ObjectName = "";
	
	/**
	 * Object id 
	 */
	public String ObjectId = "";
	
	/**
	 * Data format of the command data
	 */
	public DataFormatEnum DataFormat = DataFormatEnum.None;
	
	/**
	 * The result of executing the command
	 */
	public int ErrorCode = 0; // execution result
	
	/**
	 * Global skip error flag (usually skipping instruction errors is defined on per command basis by SkipErrors property)
	 */
	public boolean GlobalSkipError = false;
	
	/**
	 * Skip errors instrucitons raise, don't stop process
	 */
	public boolean SkipErrors = false;
	
	/**
	 * Command slice status 
	 */
	public SplitStatusEnum SplitStatus = SplitStatusEnum.Whole;
	
	/**	 
	 * Command slice index (used when command is split to different slices)
	 */
	public int PartIndex = 0;
	
	/**
	 * Current command result item
	 */
	public ResultItem resultItem;

	/**
	 * Preprocess instructions
	 */
	public ArrayList<SyncInstruction> PreProcessInstructions = new ArrayList<SyncInstruction>();

	/**
	 * Main instructions
	 */
	public ArrayList<SyncInstruction> Instructions = new ArrayList<SyncInstruction>();
	
	/**
	 * PostProcess instructions
	 */
	public ArrayList<SyncInstruction> PostProcessInstructions = new ArrayList<SyncInstruction>();
	
	/**
	 * Contains command data implementation object for specific data format
	 * @see SyncCommand.DataFormatEnum 
	 */
	public Data CommandData = null; 		
	
	/**
	 * Global data access class instance	 
	 */
	protected MnGlobals Globals = MnGlobals.getInstance();
	
	/**
	 * Global data access class instance	 
	 */
	protected Parameters GlobalData = Globals.Pars; 
	
	/**
	 * Current displayed state
	 * Via this class current state displayed
	 * Changes performed by methods of this class
	 */
	protected DisplayedState Display = DisplayedState.getCurrent();

	
	/**
	 * Sync command executed in try block
	 */
	public void Execute () throws Exception{
		resultItem.CreateSuccessResult(new SyncCommandBaseParams(this));
		
		if (SplitStatusEnum.Whole == SplitStatus || SplitStatusEnum.SplitFirst == SplitStatus) {
			// Executing Preprocess instructions
			for(SyncInstruction PreInstruction:PreProcessInstructions)
				PreInstruction.Execute();
		}
		
		// Calling Synch command instructions
		int index = 0;
		for(SyncInstruction Instruction:Instructions) {

			if (DataFormat == DataFormatEnum.Sql && index % 20 == 0){ 
				DisplayRowsCount(index);
			}

			if(DataFormat == DataFormatEnum.DataFile){
				if(Instruction instanceof SyncFileInstruction){
					Instruction.Execute();
				}
				else
				{
					if (SplitStatusEnum.Whole == SplitStatus || SplitStatusEnum.SplitLast == SplitStatus) {
						Instruction.Execute();
					}
				}
			}
			else{
				Instruction.Execute();
			}
			index++;
		}
		
		if (DataFormat == DataFormatEnum.Sql){
			DisplayRowsCount(index);
		}

		//If request parts ended
		if (SplitStatusEnum.Whole == SplitStatus || SplitStatusEnum.SplitLast == SplitStatus) {
			// Executing PostProcess instructions
			for(SyncInstruction PostInstruction:PostProcessInstructions)
				PostInstruction.Execute();
		}

	}
	
	private void DisplayRowsCount(int index) throws UserAbortException {
		Display.setProcessedRow(index);	
		SyncSession.DoEvents();
	}

	/**
	 * Current command result set
	 * @return SyncClient.ResultSet
	 */
	public final ResultSet getCommandResultSet() {
		return SyncSession.CurrentSyncSession.ResultSet;			
	}
	/**
	 * Sets command result set
	 * @param value result set
	 */
	public final void setCommandResultSet(ResultSet value) {
		SyncSession.CurrentSyncSession.ResultSet = value;			
	}	
	
	
	private void ValidateSyncCommand(int commandIndex, int partsCount)
			throws Exception {
		// Checking that all saved parts of the command exist
		for (int i = 1; i <= partsCount; i++) {
			File CurrFile = new File(GetCommandName(commandIndex, i));
			if (!CurrFile.exists()) {
				throw new SyncException(String.format(MnGlobals.str("sync_broken_sequence"), 
						i, partsCount, commandIndex));
			}
		}
	}
	

	/**
	 * Execution of Sync command with error handling
	 * @param commandIndex - index of command in command set
	 * @param partsCount - sub parts count, command is split by
	 */
	public void SafeExecute(int commandIndex, int partsCount) throws Exception{
		// Created empty result set for new command
		resultItem = SyncSession.CurrentSyncSession.ResultSet.NewItem();

		try {

			if (SplitStatus != SplitStatusEnum.Whole) // If splitted command
			{
				ValidateSyncCommand(commandIndex, partsCount);
			}

			Display.setProcessingCommand (
					String.format("%1$s %2$s %3$s %4$s", CommandType.toString(),
							CommandName.toString(), ObjectType, ObjectName));
			Display.setProcessedRow (0);
			
			// Whole request processed
			if (SplitStatus == SplitStatusEnum.Whole) {
				Execute ();
			} else {
				
				//			Process all sub-parts of the command 
				for (int i = 1; i <= partsCount; i++) {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					FileInputStream fileForParseInputStream = new FileInputStream(
							GetCommandName(commandIndex, i));
					try {
					parser.setInput(fileForParseInputStream, null);	
					SyncCommand sc = ParseCommandNode(parser, true);					 					
					Display.setProcessingCommand (
							String.format("%1$s %2$s %3$s %4$s (%5$s/%6$s)", 
									sc.CommandType.toString(), sc.CommandName.toString(), 
									sc.ObjectType, sc.ObjectName, i, partsCount));
					sc.resultItem = resultItem; 
					sc.Execute(); 
					} finally {
						fileForParseInputStream.close();
					}
					File file = new File(GetCommandName(commandIndex, i));
					file.delete();					
				}
			}			

		} catch (Exception ex) {
			if(ex instanceof UserAbortException) throw ex;
			
			SyncException syncEx = SyncException.CreateSyncException(ex);
			resultItem.CreateErrorResult(syncEx, new SyncCommandBaseParams(this));
			Display.setSyncStatus(String.format(
					MnGlobals.str("sync_show_error"), ex.toString(), ex.getMessage()));
			LogHelper.ExceptionWrite(syncEx);
			LogHelper.ErrorWrite(syncEx.toString());
			// Errors should be raised by callers, don't catch
			throw syncEx;
		}
	}

	/**
	 * Execute set of commands
	 * @param sp - synchronization packet of type 'run commands'
	 * @return execution result as bool value
	 */	

	public static boolean ExecuteCommandSet(SyncPacket sp) throws Exception{
		if (sp.PacketDescriptor.getPacketMessageType() != MessageType.RunCommands)
			throw new Exception(MnGlobals.str("sync_invalid_packet"));
		XmlPullParser parser = getParserFromString(((RunCommandsData)sp.getUserData()).Data);
		//Reading root node
		final String rootNode = "cs";
		int eventType = parser.getEventType();
		int commandIndex = 0;
		while (eventType != XmlPullParser.END_DOCUMENT){
			String name=parser.getName();
			if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(rootNode)){
				// Command set parsing finished					
				break;
			}
			else if (eventType == XmlPullParser.START_TAG && name.equals("sc")) {					
				SyncCommand sc = ParseCommandNode (parser, false);					
				if( SplitStatusEnum.Whole == sc.SplitStatus )	{	
					// whole command
				} else {
					// split command
					sc.Save(((RunCommandsData)sp.getUserData()).Data, commandIndex);
					if (sc.SplitStatus != SplitStatusEnum.SplitLast) 
						return false; // Storing command parts until the last one arrives
				}
				// Executing command:					
				sc.SafeExecute(sc.CommandIndex, sc.PartIndex);
				SyncSession.CurrentSyncSession.setExecutedCommads (SyncSession.CurrentSyncSession.getExecutedCommads () + 1);
				commandIndex++;
			}			
			eventType = parser.next();
			SyncSession.DoEvents();
		}
		return true;
	}

	/**
	 * Returning pull parser for a given string data
	 * @param data
	 * @return - parser
	 * @throws Exception
	 */
	public static XmlPullParser getParserFromString(String data) throws Exception {  
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();  
		parser.setInput(new ByteArrayInputStream(data.getBytes()), null);  
		return parser;  
	}  
	/**
	 * Returns file name
	 * @param cmdIndex command index
	 * @param partIndex part index
	 * @return file name
	 */
	public String GetCommandName(int cmdIndex, int partIndex) {
		return String.format("%sSyncCmd%d.%d",
				GlobalData.OfflinePacketPath, cmdIndex, partIndex);
	}
	
	/**
	 * Save command data to xml file
	 * @param commandSetText
	 * @param commandIndex
	 */	
	public void Save(String commandSetText, int commandIndex) throws IOException {
		Display.setProcessingCommand (String.format(MnGlobals.str("sync_saving_part"), 
				ObjectName, PartIndex));			
		int StartIndex = 0; int EndIndex = 0;
		for(int i = 0; i <= commandIndex; i++) {
			StartIndex = commandSetText.indexOf("<sc", EndIndex);
			int NextCommandIndex = commandSetText.indexOf("<sc", StartIndex + 1);
	        int EndTag = commandSetText.indexOf("</cs>", StartIndex + 1);
			
	        EndIndex = NextCommandIndex < 0 ? EndTag : NextCommandIndex;
		}
		if(EndIndex>0 && StartIndex>0){
			String nodeValue = commandSetText.substring(StartIndex, EndIndex);
			FileHelper.SaveFileString(GetCommandName(CommandIndex, PartIndex), nodeValue);
		}
	}
	

	private static SyncCommand CreateSyncCommndByName(CommandNameEnum CurrentCommandName) throws Exception {
		SyncCommand sc = null;
		switch (CurrentCommandName) {
			case BeginCriticalSection:
				sc = new SCBeginCriticalSection();
				break;
			case Delete:
				sc = new SCDelete();
				break;
			case Download:
				sc = new SCDownload();
				break;
			case EndCriticalSection:
				sc = new SCEndCriticalSection();
				break;
			case GetConfiguration:
				sc = new SCGetConfiguration();
				break;
			case GetDatabase:
				sc = new SCGetDatabase();
				break;
			case GetLastSessionState:
				sc = new SCGetLastSessionState();
				break;
			case GetOfflineResults:
				sc = new SCGetOfflineResults();
				break;
			case ResetDatabase:
				sc = new SCResetDatabase();
				break;
			case SetupUpdate:
				sc = new SCSetupUpdate();
				break;
			case Upload:
				sc = new SCUpload();
				break;
			case DatabaseUpdate:
				sc = new SCDatabaseUpdate();
				break;
			default:
				throw new Exception (String.format(MnGlobals.str("sync_unknown_sync_command"),
						CurrentCommandName.toString()));
		}
		return sc;
	}
	
	/**
	 * Parsing command node (commands start tag)
	 * @param parser
	 * @param fullParseSplittedCommands True - splitted commands parsed fully and returned,
	 * 			   False - returned after parsing command attributes
	 * @throws Exception 
	 * @return A parsed Sync command object of type SyncCommand
	 */
	private static SyncCommand ParseCommandNode (XmlPullParser parser, boolean fullParseSplittedCommands) throws Exception {
		int eventType = parser.getEventType();
		boolean done = false;		 					
		SyncCommand sc = null;							
		while (eventType != XmlPullParser.END_DOCUMENT && !done){
    	    String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equalsIgnoreCase("sc")){
		    		sc = CreateSyncCommand(parser);
		    		if (sc == null) continue;
		    		if (SplitStatusEnum.Whole != sc.SplitStatus) // split command
			    		if (fullParseSplittedCommands == false) return sc;		
				}
		    	if (name.equalsIgnoreCase("d")) {
		    		sc.Display.setProcessingCommand (
		    				String.format(
		    						MnGlobals.str("sync_extracting_data"),  sc.ObjectName));
		    		sc.GetInstructionData(sc.DataFormat, parser);
		    	}											
				if (name.equalsIgnoreCase("i")) // instructions
		    	{
		    		sc.PreProcessInstructions =  sc.GetInstructions(parser);
		    	}	
				if (name.equalsIgnoreCase("p")) // instructions
		    	{
		    		sc.Instructions = sc.GetInstructions(parser );
		    	}
				if (name.equalsIgnoreCase("t")) // instructions
		    	{
		    		sc.PostProcessInstructions = sc.GetInstructions(parser );
		    	}
			} else if(eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("sc")){
				break;
			}			
		    eventType = parser.next();
		}
		if (sc.CommandData == null) // If CommandData node was not provided
			sc.GetInstructionData(sc.DataFormat, null);
		return sc;
	}
		
	/**
	 *  Create a Sync command object for parsed attributes of command node 
	 * @param Parser - Xml parser
	 * @return Return Syncronization command instance implementing (Extending) base command abstract class SyncCommand
	 * @throws Exception 
	 */
	private static SyncCommand CreateSyncCommand(XmlPullParser Parser) throws Exception {
		// Getting valid values from CommandName property according to current instruction type.
		if (Parser.getAttributeValue(null, "cn") == null)
			// The 'cn' attribute of Command element missing ...
			throw new SyncException (MnGlobals.str("sync_missing_command_name"));
		
		// Creating Sync command instance according to instruction type
		String attrValue = Parser.getAttributeValue(null, "cn");
		CommandNameEnum cn = CommandNameEnum.valueOf(attrValue); 
		SyncCommand sc = CreateSyncCommndByName(cn); 
        sc.CommandName = cn; // We NEED this				
		
        // Setting command base properties		
        if (Parser.getAttributeValue(null, "ci") != null) sc.CommandIndex = Integer.parseInt(Parser.getAttributeValue(null, "ci"));
		if (Parser.getAttributeValue(null, "ct") != null) sc.CommandType = CommandTypeEnum.valueOf(Parser.getAttributeValue(null, "ct"));
		if (Parser.getAttributeValue(null, "ot") != null) {
			sc.ObjectType = ObjectTypeEnum.valueOf(Parser.getAttributeValue(null, "ot"));
			if(sc.ObjectType==ObjectTypeEnum.BinaryFile){
				sc.DataFormat = DataFormatEnum.DataFile;
			}
		}
		if(Parser.getAttributeValue(null, "on") != null) sc.ObjectName = Parser.getAttributeValue(null, "on");
        if (Parser.getAttributeValue(null, "id") != null) sc.ObjectId = Parser.getAttributeValue(null, "id");
		if ((Parser.getAttributeValue(null, "df") != null)&&(sc.ObjectType!=ObjectTypeEnum.BinaryFile)) 
				sc.DataFormat = DataFormatEnum.valueOf(Parser.getAttributeValue(null, "df"));
		if (Parser.getAttributeValue(null, "skipErrors") != null)
			sc.SkipErrors = Parser.getAttributeValue(null, "skipErrors").equals("1");
		if (Parser.getAttributeValue(null, "split") != null)
			sc.SplitStatus = SplitStatusEnum.forValue(Integer.parseInt(Parser.getAttributeValue(null, "split")));
		if (!SyncUtil.IsNullOrEmpty(Parser.getAttributeValue(null, "number")))
			sc.PartIndex = Integer.parseInt(Parser.getAttributeValue(null, "number"));
		return sc;
	}
		
	/**	
	 	Creates new implicit SQL object insctruction	
		(Commonly used by all commands if no instructions included in command)	
		@return Returns new SQL object instruction
	*/
	private SyncInstruction CreateSQLObjectInstruction() {
		return new SyncSQLObjectInstruction(false, ObjectName, SyncInstructionTypeEnum.Write, CommandData);
	}
	
	/**	
	 * Returns mobile instruction type
	@return mobile instruction type
	*/	
	public SyncInstructionTypeEnum GetSyncInstructionType(){
		return SyncInstructionTypeEnum.Unknown;
	}	
	
	/**	
	 	Creates new instruction object
		@param skipError - if is true than skipping instruction error
		@param instructionText - instruction text
		@param file - if is true than file instruction is created, otherwise SQL instruction
		@return new instruction or null for unknown instruction type
	*/	
	public SyncInstruction CreateInstruction(boolean skipError, String instructionText, boolean file) {
		SyncInstructionTypeEnum type = GetSyncInstructionType();
		if(SyncInstructionTypeEnum.Unknown==type)return null;
		return file?(new SyncFileInstruction(skipError, instructionText, type,  CommandData)):
					(new SyncSqlInstruction(skipError, instructionText, type,  CommandData));
	}
	
	/**	
	 * Parsing instructions collection
	 * @param parser
	 * @return  instruction list
	 * @throws IOException 
	 * @throws XmlPullParserException 
	*/		
	private ArrayList<SyncInstruction> GetInstructions(XmlPullParser parser) throws XmlPullParserException, IOException {
		String tmp;
		tmp = null;

		ArrayList<SyncInstruction> instructionSet = new ArrayList<SyncInstruction>();
		String ins=parser.getAttributeValue(null, "type");
		if(ins!=null && ins.toUpperCase().equals("auto".toUpperCase())){
			// Adding auto instruction
			instructionSet.add(CreateSQLObjectInstruction());
			return instructionSet;
		}
		
		String rootNode=parser.getName();
		int eventType = parser.getEventType();		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			
			if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(rootNode)){
				break;
			}
			else if (eventType == XmlPullParser.START_TAG && name.equals("q")) 
			{
				boolean skipError = false;
				if ((parser.getAttributeValue("", "skipErrors") != null)&&
						(parser.getAttributeValue("", "skipErrors").equals("1"))|| SkipErrors){
					skipError = true;
				}
								
				tmp=parser.nextText();
				
				SyncInstruction inst = CreateInstruction(skipError, tmp, ObjectType==ObjectTypeEnum.BinaryFile);
				if (null != inst) instructionSet.add(inst);
			}
			eventType = parser.next();
		}
		return instructionSet;
	}	

	/**
	 * @param dataFormat - data format of the created data object
	 * @return data object for the given format
	 */
	public Data GetDataByFormat(DataFormatEnum dataFormat) {
		Data data = null;
		switch (dataFormat) {
		case DataFile:
			data = new DataFile(this);
			break;
		case Sql:
			data = new DataSQL(this);
			break;
		case Xml:
			data = new DataXML(this);
			break;
		default:
			data = new DataNone(this);
		}	
		return data;
	}
	
	/**
	 * Generate data access object according dat format type and parse data completely 
	 * Data is written to instruction
	 * @param dataFormat
	 * @param DataNodeParser
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 * @throws UserAbortException 
	 */
	private void GetInstructionData(DataFormatEnum dataFormat, XmlPullParser DataNodeParser) throws IOException, XmlPullParserException, UserAbortException {
		CommandData = GetDataByFormat(dataFormat); // Creating data access/Parsing object
		if (DataNodeParser != null)// If command data not provided skipping reading and parsing of data
			CommandData.ParseData(DataNodeParser); // Parsing object data

		if(!(CommandData instanceof DataSQL)){			
			for(SyncInstruction pi:PreProcessInstructions){
				pi.setData(CommandData);
			}			
			for(SyncInstruction pi:Instructions){
				pi.setData(CommandData);
			}			
			for(SyncInstruction pi:PostProcessInstructions){
				pi.setData(CommandData);
			}	
		}			
	}
	
}
