package com.velbetra.agent.Controls.GridControls.Grid;

import Common.CmnUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.InlineEditText;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCellLongClickListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCellTouchedListener;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.forms.R;

/**
 * Class represents data cell in grid.
 */
@SuppressLint("ViewConstructor")
public class LabelCell extends LinearLayout implements IGridCell
{
    // mapping with data base column name
    protected ColumnInfo columnInfo = null;

    // A reference to the grid element containing cell
    protected Grid _grid;

    OnGridCellTouchedListener onGridCellTouchedDownListener = null;
    OnGridCellTouchedListener onGridCellTouchedUpListener = null;
    OnGridCellTouchedListener onGridCellTouchedListener = null;
    OnGridCellLongClickListener onGridCellLongClickListener = null;

    // a value belonged to cell
    protected Object value;
    private String valueAsText;
    // other cell properties
    private boolean isSelected = false;
    private boolean isLongClicked = false;
    protected int rowIndex; // -1 - column header
    private boolean isUnderlinedText = false;
    private int cellViewStyle = Constants.CELL_VIEW_STYLE_Text; // text view style
    private int typeface = Typeface.NORMAL;

    // The property indicates whether some group item is under the element
    private boolean isGroupPosition;

    // an cell parts
    private TextView textCell;
    //Edit Cell
    private InlineEditText textInlineEditCell;
    private boolean bInEdit = false;
    private ImageView imageCell;

    // well-known image resources
    private Drawable checkBoxDrawable;
    private Drawable ascSortedMark;
    private Drawable descSortedMark;
    private Drawable inplaceEditBackground;

    // cell layout params
    private TableRow.LayoutParams pars;
    private int cellMargin;
    private int selectionRectWidth;

    // cell parts for header cell
    private TextView sortedIndex;
    private ImageView sortedMark;

    // current text watcher
    private TextWatcher currentTextWatcher = null;

    private boolean isEditable;

    // **************************************************************************************
    // constructor
    // **************************************************************************************
    public LabelCell(Grid parent, int rowIndex, ColumnInfo colInfo)
    {
        // Field initializers, including onCellTouchListener and onCellLongClickListener, have
        // already run once super() returns, so the listeners registered below are never null.
        super(parent.context);
        _grid = parent;

        // rowIndex must be set before isHeaderCell() is called below. -1 builds the header layout
        // and any other value builds the data layout, and that choice is not redone if the row
        // index changes later.
        this.rowIndex = rowIndex;
        isGroupPosition = true;
        Resources res = getResources();

        // well-known image resources
        checkBoxDrawable = res.getDrawable(R.drawable.checkbox_image);
        ascSortedMark = res.getDrawable(R.drawable.sort_asc);
        descSortedMark = res.getDrawable(R.drawable.sort_desc);
        inplaceEditBackground = res.getDrawable(R.drawable.grid_inplace_editor);

        // cell view intial properties and layout
        pars = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        pars.weight = 1.0f;
        setLayoutParams(pars);
        // Both init methods read cellMargin, so it has to be computed before either of them runs.
        cellMargin = CmnUtil.convertDPtoPX(CELL_MARGIN_DP, res);
        selectionRectWidth = CmnUtil.convertDPtoPX(SELECTED_ITEM_RECT_WIDTH_DP, res);
        // Besides the white fill, a background makes this ViewGroup run onDraw, which draws the
        // selection rectangle.
        setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        setOrientation(LinearLayout.VERTICAL);
        setMinimumHeight(CmnUtil.convertDPtoPX(30, res));
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setLongClickable(true);
        // The touch listener returns false, so the view's own touch handling still runs and can
        // raise the long click registered below.
        setOnTouchListener(onCellTouchListener);
        setFocusable(false);
        setOnLongClickListener(onCellLongClickListener);

        // add child item into cell view
        boolean isHeaderCell = isHeaderCell();
        if (isHeaderCell)
        {
            // special case: header cell
            initHeaderCell();
        }
        else
        {   // data cell
            initDataCell();
        }

        // This must come last, because updateCellStyle switches the child views created above and
        // asks the grid's field factory about this cell. A null colInfo leaves columnInfo null,
        // and methods that read it then throw NullPointerException.
        setColumnInfo(colInfo);
    }

    /**
     * Created header cell stuff
     */
    private void initHeaderCell()
    {
        // The header layout runs right to left: sort index, sort mark, then caption text. The ids
        // only have to be distinct inside this RelativeLayout so the LEFT_OF rules can find their
        // anchors.
        RelativeLayout rl = new RelativeLayout(_grid.context);

        // sorted item index
        RelativeLayout.LayoutParams pars =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        pars.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pars.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
        sortedIndex = new TextView(_grid.context);
        sortedIndex.setLayoutParams(pars);
        sortedIndex.setVisibility(View.GONE);
        sortedIndex.setId(10);
        rl.addView(sortedIndex);

        // sorted mark
        pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        pars.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pars.addRule(RelativeLayout.LEFT_OF, sortedIndex.getId());
        pars.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
        sortedMark = new ImageView(_grid.context);
        sortedMark.setLayoutParams(pars);
        sortedMark.setVisibility(View.GONE);
        sortedMark.setId(11);
        rl.addView(sortedMark);

        // TextView for cell value
        pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pars.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pars.addRule(RelativeLayout.LEFT_OF, sortedMark.getId());
        pars.addRule(RelativeLayout.CENTER_VERTICAL);
        pars.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
        textCell = new TextView(_grid.context);
        textCell.setLayoutParams(pars);
        textCell.setId(12);
        rl.addView(textCell);

        // added to main view
        addView(rl);
    }

    /**
     * Created data cell stuff
     */
    private void initDataCell()
    {
        // TextView for cell value
        LinearLayout.LayoutParams pars =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        pars.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
        // Data cells get a text view, an inline editor and an image view, and setViewStyle
        // together with the edit state decides which one shows. Header cells never create the
        // editor or the image view, so those fields stay null for them.
        textCell = new TextView(_grid.context);
        textCell.setLayoutParams(pars);
        textCell.setVisibility(View.VISIBLE);
        textCell.setFocusable(false);
        textCell.setFocusableInTouchMode(false);
        addView(textCell);

        // EditText for cell edit value
        LinearLayout.LayoutParams parsEdit =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        parsEdit.setMargins(0, 0, 0, 0);
        parsEdit.gravity = Gravity.CENTER_VERTICAL;
        textInlineEditCell = new InlineEditText(_grid.context);
        textInlineEditCell.setLayoutParams(parsEdit);
        textInlineEditCell.setVisibility(View.GONE);
        textInlineEditCell.setFocusable(true);
        textInlineEditCell.setFocusableInTouchMode(true);
        textInlineEditCell.setBackgroundDrawable(inplaceEditBackground);
        textInlineEditCell.setParentCell(this);
        textInlineEditCell.setLongClickable(true);
        addView(textInlineEditCell);

        // ImageView for cell image value
        LinearLayout.LayoutParams imgPars =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        imgPars.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
        imgPars.gravity = Gravity.CENTER;
        imageCell = new ImageView(_grid.context);
        imageCell.setLayoutParams(imgPars);
        imageCell.setScaleType(ImageView.ScaleType.CENTER);
        imageCell.setVisibility(View.GONE);
        addView(imageCell);
    }

    /**
     * Parent grid
     *
     * @return a grid instance
     */
    @Override
    public Grid getParentGrid()
    {
        return _grid;
    }

    /**
     * Set the position type for element: group or item (for item grouping)
     *
     * @param isGroup - whether groups is under the cell
     */
    public void setPositionType(boolean isGroup)
    {
        isGroupPosition = isGroup;
    }

    /**
     * Whether the element is groups is under the cell
     *
     * @return true for group
     */
    public boolean isGroupPosition()
    {
        return isGroupPosition;
    }


    /**
     * Set the listener for the cell to down touch event.
     *
     * @param listener - a listener
     */
    public void setOnGridCellTouchedDownListener(OnGridCellTouchedListener listener)
    {
        onGridCellTouchedDownListener = listener;
    }

    /**
     * Set the listener for the cell to up touch event.
     *
     * @param listener - a listener
     */
    public void setOnGridCellTouchedUpListener(OnGridCellTouchedListener listener)
    {
        onGridCellTouchedUpListener = listener;
    }
    /**
     * Set the listener for the cell to touch event.
     *
     * @param listener - a listener
     */
    public void setOnGridCellTouchedListener(OnGridCellTouchedListener listener)
    {
        onGridCellTouchedListener = listener;
    }

    /**
     * Set the listener for the cell to long click event.
     *
     * @param listener - a listener
     */
    public void setOnGridCellLongClickListener(OnGridCellLongClickListener listener)
    {
        onGridCellLongClickListener = listener;
    }

    /**
     * Set the width of cell in percents.
     *
     * @param percentWidth - an width in percents
     */
    public void setPercentWidth(int percentWidth)
    {
        // The weight is a fraction of 1: 30 gives 0.3 and 70 gives 0.7, so a 30/70 pair splits the
        // row width. Width 0 lets the weight alone size the cell. This edits the params object
        // already set on the view and requests no relayout.
        pars.weight = (float)percentWidth / 100.f;
        pars.width = 0;
    }

    /**
     * Set the width of cell in pixels.
     *
     * @param pixelWidth - an width in pixels
     */
    public void setPixelWidth(int pixelWidth)
    {
        // Weight 0 stops the cell from growing into spare row space, so it keeps exactly
        // pixelWidth.
        pars.weight = 0;
        pars.width = pixelWidth;
    }

    /**
     * Set the margins of cell layout.
     *
     * @param left - the left margin in pixels
     * @param top - the top margin in pixels
     * @param right - the right margin in pixels
     * @param bottom - the bottom margin in pixels
     */
    public void setMargins(int left, int top, int right, int bottom)
    {
        pars.setMargins(left, top, right, bottom);
    }

    /**
     * Returns the column info name of this cell.
     *
     * @return a column info name of this cell
     */
    @Override
    public String getMappingName()
    {
        // columnInfo must have been set through the constructor or setColumnInfo, otherwise this
        // throws NullPointerException.
        return columnInfo.Name;
    }

    /**
     * Returns the column info of this cell.
     *
     * @return a column info of this cell
     */
    @Override
    public ColumnInfo getColumnInfo()
    {
        return columnInfo;
    }

    /**
     * Set the column info of this cell.
     */
    public void setColumnInfo(ColumnInfo colInfo)
    {
        // A null argument is ignored, and the previous column info and style are kept.
        if (colInfo != null)
        {
            columnInfo = colInfo;
            updateCellStyle();
        }
    }

    /**
     * Update the style of cell from its column info
     */
    public void updateCellStyle()
    {
        updateCellStyle(typeface);
    }

    public void updateCellStyle(int typeface)
    {
        // Image cells show the image view and get their drawable later from the grid's image
        // manager in setValue. They also keep their previous typeface.
        if(isImageCell())
        {
            setViewStyle(Constants.CELL_VIEW_STYLE_Image);
        }
        else
        {
            this.typeface = typeface;
            // The editor type is read before the style changes, but the underline check below
            // reads the style only after it has been set, so a checkbox cell is never underlined.
            final int editorStyle = _grid._fieldExFactory.getEditorType(this);
            // Checkbox cells also use the image view, with one drawable whose look follows the
            // enabled and selected states set in setCheckBoxView.
            if (isCheckBoxCell())
            {
                setViewStyle(Constants.CELL_VIEW_STYLE_Image);
                setImage(checkBoxDrawable);
            }
            else
            {
                setViewStyle(Constants.CELL_VIEW_STYLE_Text);
            }
            // editable text cells are shown underlined
            isUnderlinedText = (editorStyle == GridFieldExFactory.EDITOR_TYPE_Link) && (getCellViewType() == Constants.CELL_VIEW_STYLE_Text) && _grid._fieldExFactory.isCellEditable(this);
        }
    }

    /**
     * Returns the grid cell view object that must be positioned in the layout, etc.
     *
     * @return an interface view
     */
    public View getView()
    {
        return this;
    }

    /**
     * Returns the native grid cell view object that must be contained a value for the cell
     *
     * @return a native view with value
     */
    @Override
    public View getCellView()
    {
        // A header cell always ends up with style 3000, so it always gets textCell here.
        return getCellViewType() == Constants.CELL_VIEW_STYLE_Text ? textCell : imageCell;
    }

    /**
     * Returns the native EditText displayed only for inline edit the cell data
     *
     * @return a cell value native view or null for header cell
     */
    public InlineEditText getEditView()
    {
        // This is null for header cells and for image-style cells, so callers must check before
        // using the editor.
        return getCellViewType() == Constants.CELL_VIEW_STYLE_Text && !isHeaderCell() ? textInlineEditCell : null;
    }


    /**
     * @see com.velbetra.agent.Controls.GridControls.Common.IGridCell#setValue(Object)
     */
    @Override
    public void setValue(Object value)
    {
        this.value = value;
        // The text depends on the current view style and editor type, so setColumnInfo has to run
        // before setValue, as fillView does.
        valueAsText = getValueTextPresentation(_grid.context, value);

        // Custom color cells store the value and its text but leave every child view as it was.
        if (!isCustomColorCell())
        {
            if (isCheckBoxCell())
            {
                setCheckBoxView(valueAsText);
            }
            else if (cellViewStyle == Constants.CELL_VIEW_STYLE_Image)
            {
                // For image-style cells the grid's image manager is handed the whole cell rather
                // than the text.
                _grid._imageManager.setImageToCell(this);
            }
            else
            {
                setTextToView(valueAsText);
            }
        }
    }

    /**
     * Returns the textual representation of the value displayed in the cell text view
     *
     * @param value - a value which textual view needed
     * @return a text representation
     */
    private String getValueTextPresentation(Context context, Object value)
    {
        // Only a non-null value of an image-style, non-checkbox cell skips formatting, and that
        // value must be a String or the cast throws ClassCastException.
        if (isCheckBoxCell() || (cellViewStyle != Constants.CELL_VIEW_STYLE_Image) || (value == null))
        {
            return CmnUtil.ValueToVisibleString(context, value);
        }
        return (String)value;
    }

    /**
     * Updates checkbox with the visual representation of the input value and the rules of checkbox view
     *
     * @param value - a value representation
     */
    private void setCheckBoxView(String value)
    {
        // Empty text disables the checkbox (checkbox_image then shows its grey no-value look)
        // and selects it according to the grid's null-checkbox setting. Otherwise the text must parse as an integer: 0 is unchecked, any
        // other number such as 1 or -1 is checked, and non-numeric text throws
        // NumberFormatException.
        if (CmnUtil.IsNullOrEmpty(value))
        {
            imageCell.setEnabled(false);
            imageCell.setSelected(_grid.isShowNullCheckbox());
        }
        else if (Integer.parseInt(value) == 0)
        {
            imageCell.setEnabled(true);
            imageCell.setSelected(false);
        }
        else
        {
            imageCell.setEnabled(true);
            imageCell.setSelected(true);
        }
    }

    /**
     * Updates cell text view with the visual representation of the input value and the rules of text views
     *
     * @param text - a cell value representation
     */
    private void setTextToView(String text)
    {
        if (isHeaderCell())
        {
            // Header text is always plain, whatever the underline and typeface settings are.
            textCell.setText(text);
        }
        else if (isUnderlinedText || (typeface != Typeface.NORMAL))
        {
            //simple text view to replace textview with underlined text
            SpannableString content = new SpannableString((text == null) ? CmnUtil.EmptyString : text);
            if (isUnderlinedText)
            {
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            }
            content.setSpan(new StyleSpan(typeface), 0, content.length(), 0);
            textCell.setText(content);
        }
        else
        {
            textCell.setText(text);
        }
    }

    /**
     * Returns the string view of the value
     *
     * @return a string representation of the value
     */
    public String getValueAsText()
    {
        // While editing, the live editor text takes precedence over the stored text.
        return bInEdit ? textInlineEditCell.getText().toString() : valueAsText;
    }

    /**
     * @see com.velbetra.agent.Controls.GridControls.Common.IGridCell#getValue()
     */
    @Override
    public Object getValue()
    {
        // During an edit this returns the editor's String even if the stored value has another
        // type. The stored value is not changed until setValue is called.
        return bInEdit ? textInlineEditCell.getText().toString() : value;
    }

    /**
     * Select/deselect cell.
     *
     * @param bSelected - the selection mode of cell (true for select)
     */
    public void select(boolean bSelected)
    {
        // this operation is allowed only for data cells
        if (rowIndex >= 0)
        {
            // Neither the header row (-1) nor a row without data (-2) can become selected. The
            // rectangle appears only on the next draw, since no invalidate is issued here.
            isSelected = bSelected;
        }
    }

    /**
     * Get the selection property of cell.
     *
     * @return a true if cell is selected; otherwise - false
     */
    public boolean getSelected()
    {
        return isSelected;
    }

    /**
     * Returns the row number in the grid's data that belong to cell
     *
     * @return number in grid data
     */
    @Override
    public int getRowIndex()
    {
        return rowIndex;
    }

    /**
     * Returns the visible row number on the screen that belong to cell
     *
     * @return number in grid data
     */
    public int getVisibleRowIndex()
    {
        // This converts the data row number to its on-screen position through the grid's data
        // item.
        return _grid.dataItem.dataRowToVisibleRow(rowIndex);
    }

    /**
     * Sets data row number in the grid's data that belong to cell
     *
     * @param rowIndex - a row index
     */
    public void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    /**
     * Returns a flag indicating that the cell is a header
     *
     * @return true for header cells
     */
    @Override
    public boolean isHeaderCell()
    {
        // Only -1 marks a header; -2, used for rows without data, counts as a data cell here.
        return rowIndex == -1;
    }

    /**
     * Returns a flag indicating that the cell is associated with a checkbox
     *
     * @return true for check box cells
     */
    private boolean isCheckBoxCell()
    {
        return (!isHeaderCell() && (_grid._fieldExFactory.getEditorType(this) == GridFieldExFactory.EDITOR_TYPE_CheckBox));
    }

    /**
     * Returns a flag indicating that the cell is associated with a image
     *
     * @return true for image cells
     */
    @Override
    public boolean isImageCell()
    {
        // OLEType values from 1105 to 1120 inclusive count as image columns, and columnInfo must
        // be set for data cells.
        return (!isHeaderCell() && columnInfo.OLEType >= ColumnInfo.OLETYPE_ImageRes && columnInfo.OLEType <= ColumnInfo.OLETYPE_ImageDataDelayDB);
    }

    /**
     * Returns a flag indicating that the cell is associated with a custom colored
     *
     * @return true for custom colored cells
     */
    private boolean isCustomColorCell()
    {
        return (!isHeaderCell() && columnInfo.OLEType == ColumnInfo.OLETYPE_CustomBackColor);
    }

    /**
     * Set the cells editable property
     *
     * @param isEditable - true if cell could be edited, otherwise false
     */
    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    /**
     * Whether the cells value could be edited.
     *
     * @return true if cells value is editable; otherwise - false
     */
    public boolean isEditable()
    {
        return isEditable;
    }

    /**
     * Whether the cell was long clicked
     *
     * @return true if long tapping on cell
     */
    public boolean isLongClicked()
    {
        return isLongClicked;
    }

    /**
     * Return view style of cell
     *
     * @return the style of view
     */
    @Override
    public int getCellViewType()
    {
        return cellViewStyle;
    }

    /**
     * Set image for cell
     */
    @Override
    public void setImage(Drawable image)
    {
        imageCell.setImageDrawable(image);
    }

    /**
     * Updates a cell view
     */
    public void setViewStyle(int newViewStyle)
    {
        // Values other than 3000 and 3001 leave the cell unchanged.
        switch(newViewStyle)
        {
        case Constants.CELL_VIEW_STYLE_Text: // text view
            cellViewStyle = Constants.CELL_VIEW_STYLE_Text;
            // In text mode a data cell in edit shows the editor instead of textCell, while a
            // header cell always shows textCell and never the editor.
            textCell.setVisibility((!isHeaderCell() && bInEdit) ? View.GONE : View.VISIBLE);
            if(textInlineEditCell != null)
                textInlineEditCell.setVisibility((isHeaderCell() || !bInEdit) ? View.GONE : View.VISIBLE);
            // Leaving edit detaches the edit state controller from the editor.
            if(!bInEdit)
                removeInlineEditStateController();
            // The null checks cover header cells, which have no image or editor view.
            if(imageCell != null)
                imageCell.setVisibility(View.GONE);
            break;
        case Constants.CELL_VIEW_STYLE_Image: // image view
            cellViewStyle = Constants.CELL_VIEW_STYLE_Image;
            textCell.setVisibility(View.GONE);
            if(textInlineEditCell != null)
                textInlineEditCell.setVisibility(View.GONE);
            if(imageCell != null)
                imageCell.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Update the view of sorted mark (shows the state of column sorting)
     */
    public void updateSortedMark()
    {
        // Only header cells own sortedMark; for data cells it is null, hence this guard.
        if (isHeaderCell())
        {
            // The sign of the sort value picks the mark: positive is ascending, negative is
            // descending, and zero hides it.
            int sort = _grid.getColumnSort(columnInfo.Name);
            if (sort != 0)
            {
                sortedMark.setImageDrawable((sort > 0) ? ascSortedMark : descSortedMark);
            }
            sortedMark.setVisibility((sort == 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Set InlineEditStateController to the Cell
     */
    public void setInlineEditStateController(InlineEditText.EditStateController editStateController)
    {
        // Header cells have no editor, so the controller is dropped for them.
        if (textInlineEditCell != null)
            textInlineEditCell.setEditStateController(editStateController);
    }

    /**
     * Removes InlineEditStateController from the Cell
     */
    public void removeInlineEditStateController()
    {
        if (textInlineEditCell != null)
            textInlineEditCell.setEditStateController(null);
    }

    public boolean isInEdit()
    {
        return bInEdit;
    }

    public void setEditState(boolean bEdit)
    {
        setEditState(bEdit, true);
    }

    public void setEditState(boolean bEdit, boolean bUpdateView)
    {
        bInEdit = bEdit;
        // With bUpdateView false only the flag changes, and the visibility of textCell and the
        // editor catches up at the next updateCellStyle call.
        if(bUpdateView)
            updateCellStyle();
    }

    public void beginEdit()
    {
        // The text is copied as displayed, including its spans, into the editor as an editable
        // buffer.
        textInlineEditCell.setText(textCell.getText(), TextView.BufferType.EDITABLE);
    }

    public void endEdit()
    {
        // Only the displayed text is copied back; value and valueAsText stay as they were until
        // setValue is called.
        textCell.setText(textInlineEditCell.getText());
    }

    /**
     * The touch listener used to set a special selection rectangle to the cell
     */
    private OnTouchListener onCellTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            return onCellTouch(view, motionEvent);
        }
    };

    protected boolean onCellTouch(View view, MotionEvent motionEvent)
    {
        // deletes the long click flag
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The flag is cleared on each new press, before any listener sees the event.
            isLongClicked = false;
        }
        // notifies listener
        if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) && (onGridCellTouchedDownListener != null))
        {
            // Down and up go to their own listeners when those are set. The general listener gets
            // every other action, and also down or up when the matching specific listener is null.
            onGridCellTouchedDownListener.onGridCellTouch(this, motionEvent);
        }
        else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) && (onGridCellTouchedUpListener != null))
        {
            onGridCellTouchedUpListener.onGridCellTouch(this, motionEvent);
        }
        else if(onGridCellTouchedListener != null)
        {
            onGridCellTouchedListener.onGridCellTouch(this, motionEvent);
        }

        // it is important to note that listener does not consume event, but only analyses it
        return false;
    }

    private OnLongClickListener onCellLongClickListener = new OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // notifies listener
            if (onGridCellLongClickListener != null)
            {
                // long click flag depends on consuming of this event
                isLongClicked = onGridCellLongClickListener.onGridCellLongClick(LabelCell.this);
            }

            // Returning true consumes the long click. With no listener the flag stays false from
            // the last ACTION_DOWN.
            return isLongClicked;
        }
    };

    /**
     * On draw event processing.
     *
     * @param canvas - a drawing surface for cell view
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // draw selection rectangle if needed
        if (isSelected && !isInEdit())
        {
            // The stroke is centred on the rectangle's edge, so insetting by half its width keeps
            // the whole stroke inside the view: a 6 px stroke is inset 3 px on each side. No
            // rectangle is drawn while editing.
            int offset = selectionRectWidth / 2;

            Rect rect = new Rect();
            getDrawingRect(rect);
            rect.inset(offset, offset);

            Paint paint = new Paint();
            paint.setColor(Color.argb(0xFF, 0x29, 0x44, 0x8E));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(selectionRectWidth);

            canvas.drawRect(rect, paint);
        }
    }

    // well-known constants
    protected static final int CELL_MARGIN_DP = 3;
    private static final int SELECTED_ITEM_RECT_WIDTH_DP = 3;
}
