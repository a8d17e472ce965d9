/*
 * Holds an inline text editor's text and selection range; clone copies all three fields into a new
 * instance.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

public class InlineEditTextState {
	public int SelectionStart = 0;
	public int SelectionEnd = 0;
	public String Text = "";
	
	public InlineEditTextState clone() {
		InlineEditTextState outState = new InlineEditTextState();
		outState.SelectionStart = this.SelectionStart;
		outState.SelectionEnd = this.SelectionEnd;
		outState.Text = this.Text;
		return outState;
	}
}
