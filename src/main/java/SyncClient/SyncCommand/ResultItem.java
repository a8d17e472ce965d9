/*
 * Builds the XML result of one sync command as an sr element and splits it into parts saved as
 * files under the offline packet path when the data outgrows its size budget. A caller starts the
 * item with CreateSuccessResult or CreateErrorResult and may add data with CreateSQLResultData,
 * CreateXmlResultData or CreateFileResultData. It then reads the text through getResultItem or by
 * iterating. Split status and part number go into the sr attributes as placeholders, which are
 * filled in when the text is finalized. Iteration yields each part, loading it from its file once
 * any part has been stored.
 */
package SyncClient.SyncCommand;

import Common.CmnUtil;

import SyncClient.Common.DisplayedState;
import SyncClient.Common.FileHelper;
import SyncClient.Common.MnZip;
import SyncClient.Exceptions.SyncException;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;
import SyncClient.SyncSession;

import android.util.Xml;

import com.velbetra.agent.DataItem.DataColumn;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * The item is its own iterator, so iterator() resets the shared index and only one pass can run at
 * a time.
 */
public class ResultItem implements Iterable<String>, Iterator<String> {
	/**
	 * Returns the same finalized text as getResultItem, so calling it closes the sr element.
	 */
	public String getSyncResultNode() throws IOException {
		return getResultItem();
	}

	/**
	 * Tag and attribute names of the compact sync result XML; ResultSet repeats several of them.
	 */
	protected static final String SyncResultTag = "sr";
	protected static final String ApplicationPathAttr = "applicationPath";
	protected static final String AbsolutePathAttr = "absolutePath";
	protected static final String RelativePathAttr = "relativePath";
	protected static final String PreProcessInstructionsTag = "i";
	protected static final String ProcessInstructionsTag = "p";
	protected static final String InstructionTextTag = "q";
	protected static final String PostProcessInstructionsTag = "t";
	protected static final String ErrorCodeAttr = "ec";
	protected static final String ResponseSetTag = "rs";
	protected static final String CommandDataTag = "d";
	protected static final String CommandTag = "sc";
	protected static final String CommandTypeAttr = "ct";
	protected static final String CommandNameAttr = "cn";
	protected static final String CommandSetTag = "cs";
	protected static final String CommandIndexAttr = "ci";
	protected static final String ObjectNameAttr = "on";
	protected static final String ObjectTypeAttr = "ot";
	protected static final String ObjectIdAttr = "id";
	protected static final String SkipErrorAttr = "skipErrors";
	protected static final String FileNameAttr = "fileName";
	protected static final String DataFormatAttr = "df";
	protected static final String ExceptionTag = "exceptionInfo";
	protected static final String NumberAttr = "number";
	protected static final String SplitAttr = "split";

	/**
	 * Names for table data: s holds one f per column with name and type, and o holds one r per row
	 * with one f per value.
	 */
	protected static final String DataSchemeTag = "s";
	protected static final String DataFieldTag = "f";
	protected static final String FieldNameAttr = "name";
	protected static final String FieldTypeAttr = "type";
	protected static final String DataValuesSectionTag = "o";
	protected static final String DataRowTag = "r";
	protected static final String IsNullAttr = "IsNull";
	/**
	 * Taken from the command in CreateResult and used to name the part files.
	 */
	private int commandIndex;
	/**
	 * Character budget compared with the writer length after each SQL row; InitSerializer sets it
	 * from originalAvailableSize.
	 */
	private int availableSize;
	private int originalAvailableSize;
	private XmlSerializer resultItem;
	private StringWriter resultItemWriter;
	/**
	 * Cached finalized text; null means the sr element is still open and getResultItem will close
	 * it.
	 */
	private String strResult;
	private SyncCommandBaseParams syncCommandBaseParams;
	/**
	 * True once a part has been written to a file; from then on every part, including the last, is
	 * read back from files.
	 */
	public boolean IsStored;
	/**
	 * Goes from Whole to SplitFirst, SplitMiddle and SplitLast as parts are cut, and is written
	 * into each part's split attribute.
	 */
	private SyncCommand.SplitStatusEnum splitStatus = SyncCommand.SplitStatusEnum.Whole;
	/**
	 * Part count so far: the part saved while it equals n goes to file index n-1 and carries
	 * number n.
	 */
	private int partsCount = 1;
	private MnGlobals globals = MnGlobals.getInstance();
	private Parameters globalData = globals.Pars;
	protected DisplayedState display = DisplayedState.getCurrent();

	public int getPartsCount() {
		return partsCount;
	}

	/**
	 * availableSize is the room this item gets for its first part; ResultSet passes what is left
	 * of MaxResultSetSize after its template.
	 */
	public ResultItem(int availableSize) throws IOException {
		originalAvailableSize = availableSize;
		InitSerializer();
	}

	/**
	 * Starts a fresh writer and serializer and clears the cache and the stored flag; each create
	 * method calls it, so an item can be reused.
	 */
	private void InitSerializer() throws IOException {
		resultItemWriter = new StringWriter();
		resultItem = Xml.newSerializer();
		resultItem.setOutput(resultItemWriter);
		strResult = null;
		availableSize = originalAvailableSize;
		IsStored = false;
	}

	/**
	 * Opens an sr element with error code 0; the data methods then append inside it.
	 */
	public void CreateSuccessResult(SyncCommandBaseParams sc) throws IOException {
		syncCommandBaseParams = sc;
		InitSerializer();
		CreateResult(true);
	}

	/**
	 * Writes an sr element with error code 1 and a d child holding the exception's exceptionInfo.
	 */
	public void CreateErrorResult(SyncException ex, SyncCommandBaseParams sc) throws IOException {
		syncCommandBaseParams = sc;
		InitSerializer();
		CreateResult(false);
		resultItem.startTag("", CommandDataTag);
		ex.writeToXml(resultItem);
		resultItem.endTag("", CommandDataTag);
	}

	/**
	 * Appends the table as d elements with a scheme and rows, cutting into parts when the written
	 * text passes availableSize. Each part repeats the sr opening and its own scheme, so each part
	 * parses on its own. A null table adds nothing, and an empty one adds no d element.
	 */
	public void CreateSQLResultData(DataTable cursor) throws IOException, UserAbortException {
		if (cursor == null)
			return;

		boolean hasScheme = false;
		int rowIndex = 0;
		for (int i = 0; i < cursor.Rows().size(); i++) {

			DataRow row = cursor.Rows().get(i);

			// The scheme and values section open at the first row of each part, so a part opened
			// after the last row carries no d element.
			if (!hasScheme) {
				resultItem.startTag("", CommandDataTag);
				AppendScheme(cursor, resultItem);
				resultItem.startTag("", DataValuesSectionTag);
				hasScheme = true;
			}

			resultItem.startTag("", DataRowTag);

			for (int j = 0; j < cursor.Columns().size(); j++) {
				resultItem.startTag("", DataFieldTag);
				// A null value becomes an empty f with IsNull=1, which keeps it apart from an
				// empty string.
				if (row.get(j) == null) {
					resultItem.attribute("", IsNullAttr, "1");
				} else {
					String dataString = GetValueAsSQLString(row.get(j));
					resultItem.text(dataString);
				}
				resultItem.endTag("", DataFieldTag);
			}

			resultItem.endTag("", DataRowTag);

			rowIndex++;

			// After every 20 rows, for example rows 20 and 40, the displayed row count is updated
			// and SyncSession.DoEvents is called.
			if (rowIndex % 20 == 0) {
				display.setProcessedRow(rowIndex);
				SyncSession.DoEvents();
			}

			// the current part is full: store it and continue in a new part
			if (availableSize < currentPosition()) {
				// The check runs only after a whole row, so a part can pass its budget by up to
				// one row. The first cut turns Whole into SplitFirst, and later cuts give
				// SplitMiddle.
				splitStatus = splitStatus == SyncCommand.SplitStatusEnum.Whole ? SyncCommand.SplitStatusEnum.SplitFirst
						: SyncCommand.SplitStatusEnum.SplitMiddle;
				resultItem.endTag("", DataValuesSectionTag);
				resultItem.endTag("", CommandDataTag);
				// Saved as file index partsCount-1 before the count rises; the save finalizes the
				// text, so the placeholders get this part's status and number.
				SaveResultItem();
				partsCount++;
				availableSize = globalData.MaxResultSetSize - 9;
				strResult = null;
				InitSerializer();
				// Set after InitSerializer, because InitSerializer clears it.
				IsStored = true;
				CreateResult(true);
				hasScheme = false;
			}
		}

		// Closes the values of the last part if it got any rows.
		if (hasScheme) {
			resultItem.endTag("", DataValuesSectionTag);
			resultItem.endTag("", CommandDataTag);
		}

		// Once earlier parts are on disk, the final part is saved too and marked SplitLast; its sr
		// element is closed by getResultItem during the save.
		if (IsStored) {
			if (splitStatus != SyncCommand.SplitStatusEnum.Whole)
				splitStatus = SyncCommand.SplitStatusEnum.SplitLast;

			SaveResultItem();
		}
	}

	/**
	 * Turns a cell value into text: null gives NULL, booleans give 1 or 0, and dates go through
	 * CmnUtil.DateToSQLString. Numbers are formatted with %s and any comma is replaced by a dot,
	 * so a text of 3,5 would become 3.5.
	 */
	public static String GetValueAsSQLString(Object value) {
		if (value == null)
			return "NULL";

		if (value instanceof String) {
			return (String) value;
		} else if (value instanceof java.util.Date) {
			return CmnUtil.DateToSQLString((java.util.Date) value);
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		else if (value instanceof BigDecimal || value instanceof Float || value instanceof Double
				|| value instanceof Integer || value instanceof Short || value instanceof Long
				|| value instanceof Byte) {
			return String.format("%1$s", value).replace(",", ".");
		} else {
			return value.toString();
		}
	}

	/**
	 * Maps each column's native type to Integer, Decimal, Date or String by substring checks in
	 * that order. For example bigint gives Integer, and a text column named OrderDate gives Date.
	 * The mapping is also written to the SQL log.
	 */
	private void AppendScheme(DataTable cursor, XmlSerializer serializer) throws IOException {
		DataColumn dc;
		StringBuilder sbSchemeDesc = new StringBuilder();

		serializer.startTag("", DataSchemeTag);

		for (int i = 0; i < cursor.Columns().size(); i++) {
			String type = cursor.nativeTypes[i].toLowerCase();
			String fieldType = "String";
			dc = cursor.Columns().get(i);

			if (type.contains("int")) {
				fieldType = "Integer";
			}
			else if (type.contains("real") || type.contains("decim") || type.contains("floa")
					|| type.contains("money") || type.contains("doub")) {
				fieldType = "Decimal";
			} else if (type.contains("date") || ((dc != null) && dc.getName().toLowerCase().contains("date"))) {
				fieldType = "Date";
			}

			serializer.startTag("", DataFieldTag);
			serializer.attribute("", FieldNameAttr, dc.getName());
			serializer.attribute("", FieldTypeAttr, fieldType);
			serializer.endTag("", DataFieldTag);

			sbSchemeDesc.append(String.format("%s:%s\r\n", dc.getName(), fieldType));
		}

		serializer.endTag("", DataSchemeTag);

		LogHelper.SqlWrite(sbSchemeDesc.toString());
	}

	/**
	 * Wraps caller-supplied XML text in a d element.
	 */
	public void CreateXmlResultData(String xmlData) throws IOException {
		resultItem.startTag("", CommandDataTag);
		// The text goes straight to the writer without serializer escaping, so xmlData is inserted
		// as markup. The serializer is flushed first, so its pending start tag precedes it.
		resultItem.flush();
		resultItemWriter.write(xmlData);
		resultItem.endTag("", CommandDataTag);
	}

	/**
	 * The file goes as DataFile data, like the files the server sends: its gzip stream in the
	 * MnZip alphabet inside <o fileName absolutePath>. A missing file adds no data.
	 */
	public void CreateFileResultData(String file) throws IOException {
		File f = new File(file);
		if (!f.exists())
			return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(bytes);
		zip.write(FileHelper.readFile(f));
		// The gzip stream is closed before toByteArray so that its trailer is in the bytes.
		zip.close();
		resultItem.startTag("", CommandDataTag);
		resultItem.startTag("", DataValuesSectionTag);
		resultItem.attribute("", FileNameAttr, f.getName());
		resultItem.attribute("", AbsolutePathAttr, f.getParent());
		resultItem.text(new String(new MnZip().EncodeBase64(bytes.toByteArray()), "ASCII"));
		resultItem.endTag("", DataValuesSectionTag);
		resultItem.endTag("", CommandDataTag);
	}

	/**
	 * Part file name: commandIndex 3 and index 0 give OfflinePacketPath followed by ResultItem3.0.
	 * The path is joined with no separator, so it has to end with one.
	 */
	public String GetResultItemName(int index) {
		return globalData.OfflinePacketPath + "ResultItem" + commandIndex + "." + index;
	}

	/**
	 * Finalizes only once: it closes sr, flushes, replaces the placeholders with the current split
	 * status value and part count, and caches the text. Later calls return the cache, so anything
	 * written to the serializer afterwards does not appear.
	 */
	public String getResultItem() throws IOException {
		if (strResult == null) {
			CloseResult();
			resultItem.flush();
			resultItemWriter.close();
			strResult = resultItemWriter.toString();
			strResult = strResult.replace("#-#SplitStatus#-#", "" + splitStatus.getValue());
			strResult = strResult.replace("#-#PartsCount#-#", "" + partsCount);
		}
		return strResult;
	}

	/**
	 * Writes the finalized text to the file of the current part.
	 */
	public void SaveResultItem() throws IOException {
		FileHelper.SaveFileString(GetResultItemName(partsCount - 1), getResultItem());
	}

	public String LoadResultItem(int index) throws IOException {
		return FileHelper.LoadFileString(GetResultItemName(index));
	}

	/**
	 * Leaves the sr start tag open so the data methods can add children; CloseResult ends it.
	 */
	private void CreateResult(boolean IsSuccess) throws IOException {
		resultItem.startTag("", SyncResultTag);
		resultItem.attribute("", CommandIndexAttr, "" + syncCommandBaseParams.getCommandIndex());
		commandIndex = syncCommandBaseParams.getCommandIndex();
		resultItem.attribute("", ObjectNameAttr, syncCommandBaseParams.getObjectName());
		resultItem.attribute("", CommandTypeAttr, syncCommandBaseParams.getCommandType().toString());
		resultItem.attribute("", CommandNameAttr, syncCommandBaseParams.getCommandName().toString());
		resultItem.attribute("", ObjectTypeAttr, syncCommandBaseParams.getObjectType().toString());
		resultItem.attribute("", ObjectIdAttr, syncCommandBaseParams.getObjectId());
		resultItem.attribute("", DataFormatAttr, syncCommandBaseParams.getDataFormat().toString());
		resultItem.attribute("", ErrorCodeAttr, IsSuccess ? "0" : "1");
		// placeholders are replaced in getResultItem once split status and part count are known
		resultItem.attribute("", SplitAttr, "#-#SplitStatus#-#");
		resultItem.attribute("", NumberAttr, "#-#PartsCount#-#");
	}

	/**
	 * Characters in the writer so far, the measure compared with availableSize.
	 */
	private int currentPosition() {
		return resultItemWriter.getBuffer().length();
	}

	private void CloseResult() throws IOException {
		resultItem.endTag("", SyncResultTag);
	}

	/**
	 * Maps a Java class to a sync column type: boolean counts as Decimal, and any class not listed
	 * gives Unknown.
	 */
	protected String GetSyncType(Class datatype) {
		String ColType = "Unknown";
		if (datatype == String.class) {
			ColType = "String";
		} else if (datatype == int.class || datatype == short.class || datatype == long.class || datatype == byte.class) {
			ColType = "Integer";
		} else if (datatype == BigDecimal.class || datatype == float.class || datatype == double.class || datatype == boolean.class ) {
			ColType = "Decimal";
		} else if (datatype == java.util.Date.class) {
			ColType = "Date";
		}
		return ColType;
	}

	int currentIndex;

	@Override
	public void remove() {
	}

	@Override
	public Iterator<String> iterator() {
		currentIndex = 0;
		return this;
	}

	@Override
	public boolean hasNext() {
		// One step per part; an item that was never split has one part.
		return currentIndex < partsCount;
	}

	/**
	 * Stored items read part files 0 to partsCount-1, and an unstored item returns its single
	 * in-memory text. A read error is printed, and null is returned for that part.
	 */
	@Override
	public String next() {
		String data = null;
		try {
			if (IsStored) {
				data = LoadResultItem(currentIndex);
			} else {
				data = getResultItem();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		currentIndex++;
		return data;
	}
}
