/*
 * Builds a ReportTemplate from report XML with a SAX parser; parsing runs inside the constructor,
 * so the template is complete when it returns. startElement creates the current table, column, row
 * or cell from its attributes, and characters gathers cell text. endElement attaches each finished
 * element to its parent: a column or row to the current table, a cell to the current row, a table
 * to the template. The handler relies on col and tr appearing inside a table, and td inside a tr.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.util.Log;

import com.velbetra.mobile.printing.ReportTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportXmlStructureBuilder extends DefaultHandler {

	private final InputStream reportStream;

	public ReportTemplate reportTemplate;
	Table table;
	private Column col;
	private Row row;
	private Cell cell;
	/**
	 * Text of the cell being read; characters may deliver one text run in several pieces, so the
	 * pieces are appended.
	 */
	String tmpValue = "";

	public ReportXmlStructureBuilder(InputStream inRStream) {
		this.reportTemplate = new ReportTemplate();
		this.reportStream = inRStream;

		parseDocument();
	}

	/**
	 * Parse errors are only logged, leaving whatever part of the template was already built.
	 */
	private void parseDocument() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			sp.parse(this.reportStream, this);
		} catch (ParserConfigurationException e) {
			Log.e("MnPrint", e.toString());
		} catch (SAXException e) {
			Log.e("MnPrint", e.toString());
		} catch (IOException e) {
			Log.e("MnPrint", e.toString());
		}
	}

	// External entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String elementName,
			Attributes attributes) throws SAXException {
		// Element names are compared ignoring case; the checks are independent and each matches a
		// different name.
		if (elementName.equalsIgnoreCase("report")) {
			this.reportTemplate.setWidth(attributes.getValue("width"));
			this.reportTemplate.setHeight(attributes.getValue("height"));
			this.reportTemplate.setResolution(attributes.getValue("resolutionDpi"));
		}
		if (elementName.equalsIgnoreCase("table")) {
			table = new Table();
			table.setType(attributes.getValue("type"));
			table.setDataSource(attributes.getValue("datasource"));

		}
		if (elementName.equalsIgnoreCase("col")) {
			col = new Column();
			col.setWidth(attributes.getValue("width"));
		}
		if (elementName.equalsIgnoreCase("tr")) {
			row = new Row();
			row.setHeight(attributes.getValue("height"));
			row.setFontSize(attributes.getValue("fontsize"));
		}
		if (elementName.equalsIgnoreCase("td")) {
			// Clears text gathered between elements so only the cell's own content is kept.
			tmpValue = "";
			cell = new Cell();
			cell.setBorders(attributes.getValue("borders"));
			cell.setAlign(attributes.getValue("align"));
			cell.setVAlign(attributes.getValue("valign"));
			cell.setUnderlined(attributes.getValue("underlined"));
			cell.setUpperlined(attributes.getValue("upperlined"));
			cell.setColSpan(attributes.getValue("colspan"));
			cell.setRowSpan(attributes.getValue("rowspan"));

			// A cell without its own font size inherits the row's, unless the row's is 0.
			if (attributes.getValue("fontsize") != null) {
				cell.setFontSize(attributes.getValue("fontsize"));
			} else if (row != null && row.FontSize != 0) {
				cell.setFontSize(Integer.toString(row.FontSize));
			}
			cell.setFormat(attributes.getValue("format"));
			cell.setCellTotalType(attributes.getValue("totaltype"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String element)
			throws SAXException {
		if (element.equalsIgnoreCase("table")) {
			this.reportTemplate.tableSet.add(table);
		}
		if (element.equalsIgnoreCase("col")) {
			table.columnSet.add(col);
		}

		if (element.equalsIgnoreCase("tr")) {
			table.rowSet.add(row);
		}

		if (element.equalsIgnoreCase("td")) {
			cell.setText(tmpValue);
			tmpValue = "";
			row.cells.add(cell);
		}
	}

	@Override
	public void characters(char[] chars, int start, int length)
			throws SAXException {
		tmpValue = tmpValue + new String(chars, start, length);
	}

}
