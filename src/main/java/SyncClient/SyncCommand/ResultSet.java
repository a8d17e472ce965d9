/*
 * Packs the parts of a session's ResultItems into rs documents, cutting by a character limit and a
 * command count. It saves the documents as numbered ResultSet files under the offline packet path
 * when more than one is made or storing is forced. A caller adds items with NewItem, calls
 * CreateResultSets, then iterates the documents. GetOfflineResultSet instead builds an instance
 * that iterates the ResultSet files already on disk. The items' part files are deleted after
 * packing.
 */
package SyncClient.SyncCommand;

import SyncClient.Common.DisplayedState;
import SyncClient.Common.FileHelper;
import SyncClient.Exceptions.UserAbortException;
import SyncClient.MnGlobals;
import SyncClient.Parameters;
import SyncClient.SyncSession;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The set is its own iterator, so iterator() resets the shared index.
 */
public class ResultSet implements Iterable<String>, Iterator<String> {

	/**
	 * Number of rs documents; stored files are numbered 1 to Count.
	 */
	public int Count = 1;
	/**
	 * Template length, which is taken off the budget given to each new item.
	 */
	private int currentResultSetSize = 0;
	private boolean isStored = false;
	private boolean isCreated = false;
	private SyncCommand.SplitStatusEnum splitStatus = SyncCommand.SplitStatusEnum.Whole;
	private int number = 1;
	/**
	 * The three %s slots take the split status, the number and the joined item text, in that
	 * order.
	 */
	private String resultSetDocumentTemplate = "<" + ResultSetTag + " " + SplitAttr + "=\"%1s\" " + NumberAttr
			+ "=\"%2s\">%3s</" + ResultSetTag + ">";
	private String resultSetDocument = "";
	private ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();
	private static Parameters globalData = MnGlobals.getInstance().Pars;
	protected DisplayedState display = DisplayedState.getCurrent();

	protected static final String NumberAttr = "number";
	protected static final String SplitAttr = "split";
	protected static final String SyncResultTag = "sr";
	protected static final String ResultSetTag = "rs";

	private MnGlobals globals = MnGlobals.getInstance();

	public ResultSet() throws ParserConfigurationException {
		currentResultSetSize = resultSetDocumentTemplate.length();
	}

	/**
	 * Each item gets MaxResultSetSize minus the template length as the budget of its first part.
	 */
	public ResultItem NewItem() throws ParserConfigurationException, IOException {
		ResultItem ri = new ResultItem(globalData.MaxResultSetSize - currentResultSetSize);
		resultItems.add(ri);
		return ri;
	}

	/**
	 * Count is the number of ResultSet. files found, and isCreated stops CreateResultSets from
	 * rebuilding. Iteration reads ResultSet.1 to ResultSet.Count, so the files must be numbered
	 * without gaps.
	 */
	public static ResultSet GetOfflineResultSet() throws ParserConfigurationException {
		ResultSet rs = new ResultSet();
		File fi = new File(globalData.OfflinePacketPath);
		// load result set list
		String[] files = getResultSetFiles(fi);
		rs.Count = files.length;
		rs.isCreated = true;
		rs.isStored = true;
		return rs;
	}

	private static String[] getResultSetFiles(File fi) {
		// load result set list
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("ResultSet.");
			}

		};
		return fi.list(filter);
	}

	/**
	 * Runs once per instance and removes earlier ResultSet files first.
	 */
	public void CreateResultSets(boolean forceStore) throws IOException, TransformerException,
			ParserConfigurationException, SAXException, UserAbortException {
		if (!isCreated) {
			FileHelper.deleteFiles(globalData.OfflinePacketPath, "ResultSet");
			isStored = forceStore;
			int emptySize = 9;
			int currentLength = emptySize;
			int currentCommandIndex = 0;

			display.setProcessingCommand(MnGlobals.str("sync_create_result_set"));
			display.setProcessedRow(0);

			StringBuilder resultItems = new StringBuilder();
			for (ResultItem ri : this.resultItems) {
				// Each part gets a line break, and its length plus the length already collected
				// decides the cut.
				for (String resultItemPart : ri) {
					resultItemPart += "\r\n";
					int itemLength = resultItemPart.length();
					// A document is closed when this part would pass MaxResultSetSize or when
					// MaxResultSetItems commands are already collected. The part that triggers the
					// cut goes into the closing document: with a limit of 1000, 900 collected and
					// a 200-character part, a 1100-character document is saved.
					if (itemLength + currentLength > globalData.MaxResultSetSize
							|| (currentCommandIndex > 0 && currentCommandIndex == globalData.MaxResultSetItems)) {
						if (splitStatus == SyncCommand.SplitStatusEnum.Whole) {
							splitStatus = SyncCommand.SplitStatusEnum.SplitFirst;
						} else {
							splitStatus = SyncCommand.SplitStatusEnum.SplitMiddle;
						}
						resultItems.append(resultItemPart);
						CreateResultSetDocument(resultItems);
						// Saved as ResultSet.Count before Count rises, so files are numbered from
						// 1 upward.
						SaveResultSetData();
						Count++;
						currentCommandIndex = 0;
						isStored = true;
						currentLength = emptySize;
						resultItems = new StringBuilder();
						number++;
						SyncSession.DoEvents();
					} else {
						resultItems.append(resultItemPart);
						currentLength += itemLength;
					}
				}
				// Counts whole items, not parts, against MaxResultSetItems.
				currentCommandIndex++;
				display.setProcessedRow(display.getProcessedRow() + 1);
			}

			if (splitStatus != SyncCommand.SplitStatusEnum.Whole) {
				splitStatus = SyncCommand.SplitStatusEnum.SplitLast;
			}

			// The last document is built even with no items, so Count matches the number of
			// documents.
			CreateResultSetDocument(resultItems);

			// Written to a file only if a document was already stored or storing was forced;
			// otherwise next() returns it from memory.
			if (isStored) {
				SaveResultSetData();
			}

			// The item part files are removed once their text is in the documents.
			FileHelper.deleteFiles(globalData.OfflinePacketPath, "ResultItem");
		}
	}

	public static void removeAll(Node node) {
		// Iterate over node's children (including text nodes)
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			removeAll(list.item(i));
		}
	}

	private void SaveResultSetData() throws IOException, TransformerException {
		FileHelper.SaveFileString(globalData.OfflinePacketPath + "ResultSet." + Count, resultSetDocument);
	}

	private void CreateResultSetDocument(StringBuilder resultItems) {
		resultSetDocument = String.format(resultSetDocumentTemplate,
				"" + splitStatus.getValue(), Integer.toString(number), resultItems);
	}

	private String LoadResultSetData(int index) throws IOException {
		return FileHelper.LoadFileString(globalData.OfflinePacketPath + "ResultSet." + index);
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
		return currentIndex < Count;
	}

	/**
	 * Stored documents are read from ResultSet.1 onward; otherwise the one in-memory document is
	 * returned. A read error becomes a RuntimeException.
	 */
	@Override
	public String next() {
		String dataToReturn = null;
		try {
			if (isStored) {
				dataToReturn = LoadResultSetData(currentIndex + 1);
			} else {
				dataToReturn = resultSetDocument;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		currentIndex++;
		return dataToReturn;
	}
}
