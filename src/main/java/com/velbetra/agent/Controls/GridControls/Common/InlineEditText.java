/*
 * An EditText for inline grid editing that mirrors its text and selection into an
 * InlineEditTextState and reports user changes to an EditStateController. The controller also
 * decides whether editing is allowed. The input filter and the key handlers both ask it, and when
 * editing is denied typed input is dropped and key events are swallowed. setEditText and
 * setEditState raise the inSetEditState flag, so their changes pass the filter and are not echoed
 * back as notifications. Selection changes are recorded only after the view has been touched, and
 * an optional pre-key listener can consume key events before default handling.
 */
package com.velbetra.agent.Controls.GridControls.Common;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velbetra.agent.Controls.GridControls.Editors.InlineEditTextState;

public class InlineEditText extends EditText {

	/**
	 * Supplies the edit permission used by the filter and the key handlers, and receives a clone
	 * of the state after each user change.
	 */
	public static interface EditStateController {
		boolean isAllowEdit(InlineEditText sender);
		void onEditStateChanged(InlineEditText sender, InlineEditTextState state);
	};

	/**
	 * Gets the first look at key events while editing is allowed; returning true consumes the
	 * event.
	 */
	public static interface OnPreProcKeyListener {
		boolean onPreProcKey(InlineEditText sender, int keyCode, KeyEvent event);
	};
	
	public static interface OnVisibilityChanged {
		void onVisibilityChanged(View sender, int newVisibility);
	};
	
	private InlineEditInputFilter inputFilter;
	private EditStateController editStateController;
	/**
	 * Last known text and selection. setEditState replaces it with a clone, user edits update it
	 * in place, and getEditState returns this same instance rather than a copy.
	 */
	private InlineEditTextState editTextState = new InlineEditTextState();
	private OnPreProcKeyListener onPreProcKeyListener;
	private OnVisibilityChanged onVisibilityChangedListener;
	/**
	 * True while text or state is applied in code. It lets the filter accept the change and makes
	 * onTextChanged, onSelectionChanged and the notification skip their work.
	 */
	private boolean inSetEditState = false;
	/**
	 * Set by any touch and cleared by setEditState, so caret moves caused by applying a state are
	 * not recorded until the user touches the view again.
	 */
	private boolean allowTrackSelection = false;
	private IGridCell _parent; 
	
	/**
	 * Returning dest.subSequence(dstart, dend) swaps the incoming text for the text it would
	 * replace, so the content stays unchanged. Returning null accepts the input as typed.
	 */
	private class InlineEditInputFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			
			if(!inSetEditState && editStateController != null && !editStateController.isAllowEdit(InlineEditText.this))
				return dest.subSequence(dstart, dend);

			return null;
		}
		
	}

	public InlineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InlineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InlineEditText(Context context) {
		super(context);
		init();
	}
	
	/**
	 * setFilters replaces the whole filter array, so after construction this filter is the only
	 * one active.
	 */
	private void init() {
		inputFilter = new InlineEditInputFilter();
        this.setFilters(new InputFilter[] { inputFilter });
	}
	
	public void setParentCell(IGridCell cell){
		_parent = cell;
	}
	public IGridCell getParentCell(){
		return _parent;
	}
	
	/**
	 * Null is ignored. The flag is cleared in finally so an exception from setText cannot leave it
	 * raised. The state object is not updated here because onTextChanged skips while the flag is
	 * set.
	 */
	public void setEditText(String text) {
		if(text == null)
			return;
		
		try {
			inSetEditState = true;
			this.setText(text);
		} finally {
			inSetEditState = false;
		}
	}
	
	/**
	 * Only the selection of the given state is applied to the view; its Text field is stored but
	 * not shown. If the selection does not fit the current text, the caret goes to position 0.
	 */
	public void setEditState(InlineEditTextState editState) {
		if(editState == null || editTextState == null)
			return;
		
		try {
			inSetEditState = true;
			allowTrackSelection = false;
			editTextState = editState.clone();
			if(!setTextSelection())
				this.setSelection(0);
		} finally {
			inSetEditState = false;
		}		
	}
	
	/**
	 * Rejects negative bounds, an end before the start, or a start beyond the text length, and
	 * clamps the end to the length. With text "abc": 2..10 selects 2..3, 2..2 puts the caret at 2,
	 * and 5..6 returns false.
	 */
	private boolean setTextSelection() {
		if(editTextState.SelectionStart < 0 || editTextState.SelectionEnd < 0 || editTextState.SelectionEnd < editTextState.SelectionStart)
			return false;
		
		String curText = this.getText().toString();
		if(editTextState.SelectionStart > curText.length())
			return false;
		
		int end = Math.min(editTextState.SelectionEnd, curText.length());
	
		if(editTextState.SelectionStart == end)
			this.setSelection(editTextState.SelectionStart);
		else
			this.setSelection(editTextState.SelectionStart, end);
		
		return true;
	}
	
	public InlineEditTextState getEditState() {
		return editTextState;
	}
	
	public void setEditStateController(EditStateController value) {
		this.editStateController = value;
	}
	
	/**
	 * Skipped while state is applied in code. The controller gets a clone rather than the internal
	 * state object.
	 */
	private void SendOnEditStateChanged() {
		if(inSetEditState || editStateController == null)
			return;
		
		editStateController.onEditStateChanged(InlineEditText.this, editTextState.clone());
	}
	
	/**
	 * Despite its name, this listener is consulted by all the key handlers below, not only the
	 * pre-IME one.
	 */
	public void setOnKeyPreImeListener(OnPreProcKeyListener value) {
		this.onPreProcKeyListener = value;
	}
	
	public void setOnVisibilityChangedListener(OnVisibilityChanged listener) {
		onVisibilityChangedListener = listener;
	}

	/**
	 * Stores the new text together with the caret position as the view reports it at this point,
	 * then notifies the controller.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if(!inSetEditState && editTextState != null) {
			editTextState.Text = text.toString();
			editTextState.SelectionStart = InlineEditText.this.getSelectionStart();
			editTextState.SelectionEnd = InlineEditText.this.getSelectionEnd();
			
			SendOnEditStateChanged();
		}		
	}

	/**
	 * Any touch enables selection tracking before the default touch handling runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    allowTrackSelection = true;	
	    return super.onTouchEvent(event);
	};
	
	/**
	 * Tracking needs a prior touch, so selections set in code before the user interacts are not
	 * reported.
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
	    if(!inSetEditState && editTextState != null && allowTrackSelection) {
	    editTextState.SelectionStart = selStart;
	    editTextState.SelectionEnd = selEnd;
		
	    SendOnEditStateChanged();
	    }
	}
	
	/**
	 * When editing is denied, the event is reported as handled, so neither the listener nor the
	 * default handling sees it. onKeyLongPress, onKeyMultiple and onKeyUp follow the same pattern.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(editStateController == null || editStateController.isAllowEdit(InlineEditText.this)) {
			if(onPreProcKeyListener != null && onPreProcKeyListener.onPreProcKey(this, keyCode, event))
				return true;

			return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if(editStateController == null || editStateController.isAllowEdit(InlineEditText.this)) {
			if(onPreProcKeyListener != null && onPreProcKeyListener.onPreProcKey(this, keyCode, event))
				return true;

			return super.onKeyLongPress(keyCode, event);
		}

		return true;
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		if(editStateController == null || editStateController.isAllowEdit(InlineEditText.this)) {
			if(onPreProcKeyListener != null && onPreProcKeyListener.onPreProcKey(this, keyCode, event))
				return true;

			return super.onKeyMultiple(keyCode, repeatCount, event);
		}

		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(editStateController == null || editStateController.isAllowEdit(InlineEditText.this)) {
			if(onPreProcKeyListener != null && onPreProcKeyListener.onPreProcKey(this, keyCode, event))
				return true;

			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

    /**
     * Unlike the other key handlers, denied editing falls through to default pre-IME handling
     * instead of consuming the key. The listener is consulted only while editing is allowed.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	if(editStateController == null || editStateController.isAllowEdit(InlineEditText.this)) {
    		if(onPreProcKeyListener != null && onPreProcKeyListener.onPreProcKey(this, keyCode, event))
    			return true;
    		
			return super.onKeyPreIme(keyCode, event);
		}
    	
		return super.onKeyPreIme(keyCode, event);
    }
    
    /**
     * The listener receives this view, not changedView, which may be an ancestor; visibility is
     * the new value of changedView.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	if(onVisibilityChangedListener != null)
    		onVisibilityChangedListener.onVisibilityChanged(this, visibility);
    }
}
