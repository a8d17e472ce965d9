/*
 * Holds one report cell: layout attributes parsed from strings, a text template with ${name}
 * placeholders, and the values that fill them. setText stores the trimmed template and registers
 * each placeholder name in the fields map with a null value. setValue then supplies values, and
 * commitFormattedText substitutes them into outputText, which getText returns. Format chooses how
 * numbers are written, either through String.format or as words via RussianNumberWords.
 */
package com.velbetra.mobile.printing.ReportRendering;

import android.graphics.Rect;
import android.graphics.Typeface;

import com.velbetra.mobile.printing.NumberToWords.BaseNumbers;
import com.velbetra.mobile.printing.NumberToWords.RussianNumberWords;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cell
{
	public int IndexInRow;
	public int StartedRow;
  public int BorderBottom = 1;
  public int BorderLeft = 1;
  public int BorderRight = 1;
  public int BorderTop = 1;
  public int ColSpan = 1;
  public int RowSpan = 1;
  public int FontSize = 15;
  public int HAlign = 0;
  public int VAlign = 1;
  public int Height = 0;
  public boolean Underlined = false;
  public boolean Upperlined = false;
  private String outputText;

  private String textTemplate = "";
  public String Value = "";
  /**
   * Maps each placeholder name to its value; a null value is written as an empty string.
   */
  HashMap<String, Object> fields = new HashMap<String, Object>();
  public Rect cellRect = new Rect();
  
   public final int ALIGN_LEFT = 0;
   public final int ALIGN_CENTER = 1;
   public final int ALIGN_RIGHT = 2;

   public final int V_ALIGN_TOP = 0;
   public final int V_ALIGN_MIDDLE = 1;
   public final int V_ALIGN_BOTTOM = 2;
  
  public static final int CELL_TOTAL_TYPE_UNKNOWN = 0;
  public static final int CELL_TOTAL_TYPE_SUM = 1;
  public static final int CELL_TOTAL_TYPE_COUNT = 2;
  public static final int CELL_TOTAL_TYPE_AVERAGE = 3;
  public static final int CELL_TOTAL_TYPE_MAX = 4;
  public static final int CELL_TOTAL_TYPE_MIN = 5;

  boolean isExpression = false;
  boolean showZero = true;
  public Typeface typeface = null;
  
  private String Format = null;
  private int TotalType = 0;
  /**
   * Copies layout, template, format, total type and a shallow copy of the fields map. IndexInRow,
   * StartedRow, Value, cellRect, outputText, isExpression and showZero keep their defaults.
   */
  public Cell createCopy()
  {
	  Cell result = new Cell();
	  result.BorderBottom = BorderBottom;
	  result.BorderLeft = BorderLeft;
	  result.BorderRight = BorderRight;
	  result.BorderTop = BorderTop;
	  result.ColSpan = ColSpan;
	  result.RowSpan = RowSpan;
	  result.FontSize = FontSize;
	  result.HAlign = HAlign;
	  result.Height = Height;
	  result.textTemplate = textTemplate;
	  result.typeface = typeface;
	  result.VAlign = VAlign;
	  result.fields = (HashMap<String, Object>) fields.clone();
	  result.Format = Format;
	  result.TotalType = TotalType;
	  result.Underlined = Underlined;
	  result.Upperlined = Upperlined;
	  return result;
  }
  
  /**
   * Expects four widths in top, right, bottom, left order, split on single spaces. "2 1 2 1" sets
   * top 2, right 1, bottom 2, left 1. Fewer than four tokens leaves the borders unchanged, and a
   * non-number throws NumberFormatException.
   */
  public void setBorders(String borders)
  {
    if (borders == null)
      return;
    String[] borderWidth = borders.split(" ");
    if (borderWidth.length >= 4)
    {
      this.BorderTop = Integer.parseInt(borderWidth[0]);
      this.BorderRight = Integer.parseInt(borderWidth[1]);
      this.BorderBottom = Integer.parseInt(borderWidth[2]);
      this.BorderLeft = Integer.parseInt(borderWidth[3]);
    }
  }
  
  /**
   * An unrecognised string leaves HAlign unchanged.
   */
  public void setAlign(String align)
  {
    if (align != null)
    {
      if (align.equalsIgnoreCase("LEFT"))
        this.HAlign = ALIGN_LEFT;
      if (align.equalsIgnoreCase("RIGHT"))
        this.HAlign = ALIGN_RIGHT;
      if (align.equalsIgnoreCase("CENTER"))
        this.HAlign = ALIGN_CENTER;
    }
  }
  
  public void setVAlign(String vAlign)
  {
    if (vAlign != null)
    {
      if (vAlign.equalsIgnoreCase("TOP"))
        this.VAlign = V_ALIGN_TOP;
      if (vAlign.equalsIgnoreCase("BOTTOM"))
        this.VAlign = V_ALIGN_BOTTOM;
      if (vAlign.equalsIgnoreCase("MIDDLE"))
       
        this.VAlign = V_ALIGN_MIDDLE;
    }
  }
  
  public void setFontSize(String fontSize)
  {
    if (fontSize != null)
      this.FontSize = Integer.parseInt(fontSize);
  }
  
  public void setUnderlined(String underlined)
  {
    if (underlined != null)
      this.Underlined = Boolean.parseBoolean(underlined);
  }
  
  public void setUpperlined(String upperlined)
  {
    if (upperlined != null)
      this.Upperlined = Boolean.parseBoolean(upperlined);
  }
  
  public void setColSpan(String colSpan)
  {
    if (colSpan != null)
      this.ColSpan = Integer.parseInt(colSpan);
  }
  
  public void setRowSpan(String rowSpan)
  {
    if (rowSpan != null)
      this.RowSpan = Integer.parseInt(rowSpan);
  }
	
  /**
   * The text must be non-null.
   */
  public void setText(String text)
  {
    this.textTemplate = text.trim();
    parseTemplateVariables(this.textTemplate);
  }

  /**
   * Walks the template one "${" at a time, each time searching for the next "}" from that
   * position. "Total ${sum} of ${n}" registers sum and n. An unterminated "${" ends the scan.
   */
  private void parseTemplateVariables(String templateText)
  {
    int i = 0;
    while (true)
    {
      i = templateText.indexOf("${", i);
      if (i == -1)
      	return;
      int str_start = i;
      
      i = templateText.indexOf("}", i);
      if (i == -1)
        return;
      int str_end = i + 1;
      
      String varName = templateText.substring(str_start + 2, str_end - 1).trim();
      // an empty "${}" stops parsing of the rest of the template
      if (varName.length() == 0)
    	  break;
      registerVariableReference(varName);
    }
  }

  private void registerVariableReference(String varName)
  {
    fields.put(varName, null);
  }
  
  /**
   * Returns the map's own key set, not a copy.
   */
  public Set<String> getFields()
  {
  	return fields.keySet();
  }
  
  public void setValue(String fieldName, Object val)
  {
    fields.put(fieldName, val);
  }
  
	/**
	 * With Format "tm.2f", the value is formatted with "%.2f". A bare "tm" uses the raw value. A
	 * decimal comma is then turned into a dot before the sum is written in words. A result that is
	 * not a decimal string is returned as formatted.
	 */
	private String getMoney(Entry<String, Object> pairs) 
	{
		String val = "";
		if (Format.length() > 2)
		{
			Double value = Double.parseDouble(pairs.getValue().toString());
			val = String.format("%" + Format.substring(2), value);
		}
		else
		{
			val = pairs.getValue().toString();
		}

		if (isDecimalString(val))
		{
			if(val.contains(","))
				val = val.replace(',','.');
			BaseNumbers b = new BaseNumbers();
			val = b.formatSumInWords(new RussianNumberWords(),
															 Double.parseDouble(val), true);
		}
		return val;
	}
	
	/**
	 * Any Format longer than two characters formats with three decimals, whatever follows "tw":
	 * 12.5 becomes "12.500" before it is written in words.
	 */
	private String getWeightWithThousandthPart(Entry<String, Object> pairs) 
	{
		String val = "";
		if (Format.length() > 2)
		{
			Double value = Double.parseDouble(pairs.getValue().toString());
			val = String.format("%.3f", value);
		}
		else
		{
			val = pairs.getValue().toString();
		}

		if (isDecimalString(val))
		{
			if(val.contains(","))
				val = val.replace(',','.');
			BaseNumbers b = new BaseNumbers();
			val = b.formatDecimalNumberInWords(new RussianNumberWords(),
					Double.parseDouble(val), true);
		}
		return val;
	}
	
	/**
	 * "t.0f" formats with "%.0f". The number is then truncated to an int before conversion to
	 * words, so a raw "7.9" is spelled as 7.
	 */
	private String getNumberToWords(Entry<String, Object> pairs) 
	{
		String val = "";
		if (Format.length() > 1)
		{
			Double value = Double.parseDouble(pairs.getValue().toString());
			val = String.format("%" + Format.substring(1), value);
		}
		else
		{
			val = pairs.getValue().toString();
		}

		if (isDecimalString(val))
		{
			if(val.contains(","))
				val = val.replace(',','.');
			BaseNumbers b = new BaseNumbers();
			Double value = Double.parseDouble(val);
			val = b.formatNumberInWords(new RussianNumberWords(), 
																	value.intValue(), true, true);
		}
		return val;
	}
	
	/**
	 * Starts again from the template on every call, so values can be changed and the call
	 * repeated.
	 */
	public void commitFormattedText()
	{
	  outputText = textTemplate;
	  Iterator<Entry<String, Object>> it = this.fields.entrySet().iterator();
	  while (it.hasNext())
	  {
	  	String val = "";
	    Map.Entry<String,Object> pairs = it.next();
	    if(pairs.getValue() != null)
	    {
		    if(this.Format != null){
					// "tm" and "tw" are tested before "t" because both also start with "t".
					if (Format.toLowerCase().startsWith("tm")) {
						val = getMoney(pairs);
					} else if (Format.toLowerCase().startsWith("tw")) {
						val = getWeightWithThousandthPart(pairs);
					} else if (Format.toLowerCase().startsWith("t")) {
						val = getNumberToWords(pairs);
					} else {
						Double value = Double.parseDouble(pairs.getValue().toString());
						// Any other format is prefixed with "%", so ".2f" formats a parsed double
						// as "%.2f".
						val = String.format("%" + Format, value);
					}
			} else if(pairs.getValue() instanceof Date){
				Date date = (Date)pairs.getValue();
				// Writes day.month.year without zero padding, correcting for Date's zero-based
				// month and its year offset from 1900.
				val = date.getDate() + "." + (date.getMonth() + 1) + "." + (date.getYear() + 1900);
			}else{
				val = pairs.getValue().toString();
	    	}
	    }
		  this.outputText = this.outputText.replace("${" + pairs.getKey() + "}", val);
	  }
	}

  /**
   * A comma is read as the decimal point. "-12.5", "12." and ".5" match. "1e5" does not match, and
   * neither does "1,234.5", which becomes "1.234.5".
   */
  private boolean isDecimalString(String value)
  {
    if(value == null)
    	return false;
    	
    if(value.length() == 0)
    	return false;
    String val = value;
    if(val.contains(","))
    	val = val.replace(',','.');
    String fnDecimalSeparator = ".";
    Pattern p = Pattern.compile("^[-]?(\\d+[\\"+fnDecimalSeparator+"]?\\d*|\\d*[\\"+fnDecimalSeparator+"]?\\d+)$");
    Matcher m = p.matcher(val);
    return m.matches();
  }

	/**
	 * Returns null until commitFormattedText has run.
	 */
	public String getText()
	{
		return outputText; 
	}

	public void setFormat(String format) {
		Format = format;
	}

	public int getCellTotalType()
	{
		return TotalType;
	}

	/**
	 * Null keeps the current type; any unrecognised name resets it to CELL_TOTAL_TYPE_UNKNOWN.
	 */
	public void setCellTotalType(String value) 
	{
		if(value == null)
			return;
			
		if(value.equalsIgnoreCase("count")) 
			TotalType = CELL_TOTAL_TYPE_COUNT;
		else if(value.equalsIgnoreCase("sum"))
			TotalType = CELL_TOTAL_TYPE_SUM;
		else if(value.equalsIgnoreCase("average"))
			TotalType = CELL_TOTAL_TYPE_AVERAGE;
		else if(value.equalsIgnoreCase("max"))
			TotalType = CELL_TOTAL_TYPE_MAX;
		else if(value.equalsIgnoreCase("min"))
			TotalType = CELL_TOTAL_TYPE_MIN;
		else
			TotalType = CELL_TOTAL_TYPE_UNKNOWN;
	}
}
