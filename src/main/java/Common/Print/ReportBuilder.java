/*
 * Loads an HTML report template from the app's "reports" assets, preferring a variant suffixed
 * with the current locale id, and fills its blocks with rows from data items. It stores the
 * generated text in the data context under "ReportData". Items are either registered through
 * addItem or, if none were, looked up in the context by each block name found in the template. For
 * each row, every field is set as a template variable named after its field, and then one copy of
 * the block is added.
 */
package Common.Print;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.content.Context;
import android.content.res.AssetManager;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ReportBuilder {
	private MiniTemplator templator;
	private final MADataContext repContext;
	private final Context appContext;
	private HashMap<String, DataItem> itemsSet = new HashMap<String, DataItem>(); 

	public ReportBuilder(String templateName, MADataContext mnContext, Context appContext) throws IOException {
		this.repContext = mnContext;
		this.appContext = appContext;
		MiniTemplator.TemplateSpecification spec = new MiniTemplator.TemplateSpecification();
		spec.templateText = loadTemplate(templateName);
		templator = new MiniTemplator(spec);			
	}
	private String loadTemplate(String templateName) throws IOException {
		AssetManager assetManager = appContext.getAssets();

		// For example, template "invoice" with locale id "en" gives "invoice_en.htm". That name is
		// matched case-insensitively against the asset listing, and "invoice.htm" is used when no
		// match exists.
		String localizedTemplateName = String.format(
				"%s_%s.htm", 
				templateName,
				MnGlobals.getInstance().RM.getCurrentLocaleId()
				);

		String[] templateList;
		String templateFile = templateName + ".htm";

		templateList = assetManager.list("reports");

		for (String template : templateList) {
			if (template.equalsIgnoreCase(localizedTemplateName)) {
				templateFile = template;
				break;
			}
		}

		InputStream is = assetManager.open("reports/"+ templateFile);
		byte[] b = new byte[is.available()];
		is.read(b);
		is.close();
		return new String(b);
	}
	public void addItem(String blockName, DataItem item) {
		itemsSet.put(blockName, item);
	}
	/**
	 * Keyed by the item's method name, so a later item with the same key replaces the earlier one.
	 */
	public void addItem(DataItem item) {
		itemsSet.put(item.getMethodName(), item);
	}
	public void createReportAndView(FormManager fm) throws Exception {
		createReport();
		fm.navigateForm("", "ReportViewer", new DataKey( this.repContext));
	}
	public void createReport() throws Exception {
		// The automatic lookup runs only when nothing was added explicitly. Any explicit item
		// suppresses it for every other block.
		if (itemsSet.isEmpty()) {
			fillItemsFromTemplate();
		}
		fillTemplateWithData();
		repContext.set("ReportData", templator.generateOutput());		
	}

	private void fillItemsFromTemplate() {
		MiniTemplatorParser parser = templator.getParser();
		for (MiniTemplatorParser.BlockTabRec bRec : parser.getBlockNames()) {
			itemsSet.put(bRec.blockName, repContext.getDataItem(bRec.blockName));
		}
	}
	private void fillTemplateWithData() throws Exception {
		// HashMap order is unspecified, so blocks are filled in no fixed order.
		for (Map.Entry<String, DataItem> e : itemsSet.entrySet()) {
			DataItem item = e.getValue();
			String blockName = e.getKey();
			putItemToTemplate(item, blockName);
		}
	}
	private void putItemToTemplate(DataItem item, String blockName) throws Exception {
		// Refreshed first so the row count and fields reflect current data.
		item.refresh();
		for (int i = 0; i < item.getRowsCount(); i++) {
			item.gotoRow(i);
			for (int j = 0; j < item.getColumnCount(); j++) {

				String value = CmnUtil.ValueToVisibleString(appContext, item.getField(j));
				templator.setVariableOpt(item.getFieldName(j), value);
			}
			// Adding the block after all its variables are set yields one block instance per row.
			// An item with zero rows adds nothing.
			templator.addBlockOpt(blockName);
		}
	}
}
