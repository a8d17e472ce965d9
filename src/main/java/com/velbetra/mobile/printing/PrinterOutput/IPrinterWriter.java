/*
 * Contract for writing page data to a stream in printer format.
 */
package com.velbetra.mobile.printing.PrinterOutput;

import java.io.IOException;
import java.io.OutputStream;

public interface IPrinterWriter {
	
	public void create(OutputStream stream, Object data) throws IOException;
	
}
