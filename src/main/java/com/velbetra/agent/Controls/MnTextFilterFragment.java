/*
 * Provides a search-bar fragment that filters the rows of an IMnGrid's DataItem by typed or spoken
 * text. Typing is debounced: afterTextChanged starts a HandlerTimer and resets a counter, and
 * onTimer runs onFilteringGrid once enough tick time has passed with no new input. Text the
 * fragment sets itself is filtered at once. onFilteringGrid either narrows the rows already
 * visible, when exactly one character was appended to the last search, or re-evaluates every row,
 * and then refreshes the grid view. Speech results arrive in onActivityResult and are offered in a
 * popup list, and the chosen phrase becomes the search text.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.HandlerTimer;
import com.velbetra.agent.Helpers.IHandlerTimerListener;
import com.velbetra.agent.forms.R;

import java.util.ArrayList;

public class MnTextFilterFragment extends Fragment implements OnGridRefreshedListener, IHandlerTimerListener
{
    private final String LOG_TAG = "MnTextFragment";
    /**
     * Request code sent with the speech recognition intent; onActivityResult accepts both this and
     * REQUEST_CODE_FRAGMENT.
     */
    public static final int REQUEST_CODE = 9517;
    public static final int REQUEST_CODE_FRAGMENT = 75053;
    private IMnGrid _grid;
    private RelativeLayout _mainFilterPanelLayout;
    private ImageView btnVoiceInput;
    private EditText etInputField;
    /**
     * Column names copied from the grid's getColumnsForTextFilter and refreshed in onFilteringGrid
     * before each search.
     */
    private ArrayList<String> _filteringFieldNames;
    private ListPopupHelper _listPopup;
    private VoiceInputResultListPopupAdapter _listPopupAdapter;

    /**
     * Объект, обработчик скрытия/показа строки поиска
     * Если задан объект, то скрытием/показом строки поиска управляет он
     */
    private ViewGroup _wrapLayout = null;
    /**
     * Кнопка, нажатие на которую показывает/скрывает строку поиска
     */
    private View _anchorView = null;

    /**
     * Text of the last completed filter pass. Empty means the next pass scans all rows rather than
     * only the visible ones.
     */
    private String _lastSearchString = CmnUtil.EmptyString;

    /**
     * Set by setTextInInputField just before a programmatic setText, so afterTextChanged filters
     * immediately instead of waiting for the timer; afterTextChanged clears it again.
     */
    private boolean isIgnoreTimer = false;
    private HandlerTimer _timer;

    /**
     * Debounce state: elapsedTime adds up timer ticks since the last keystroke, and filtering
     * starts once it reaches timeOut. isFiltering is true while a countdown runs, so further
     * keystrokes only reset the count instead of restarting the timer.
     */
    private int timeOut = 500;
    private boolean isFiltering=false;
    private int elapsedTime=0;

    private void resetFilteringTimer()
    {
        elapsedTime = 0;
        isFiltering = true;
    }
    private boolean isTimeout()
    {
        return (timeOut <= elapsedTime);
    }
    private void updateElapsedTimer(int tick)
    {
        elapsedTime += tick;
    }

    /**
     * With a tick of 100, the fifth call brings elapsedTime to 500 and fires the filter; a
     * keystroke in between sets it back to 0. The state is reset and the timer stopped before
     * filtering, so the next keystroke starts a fresh countdown.
     */
    @Override
    public void onTimer(HandlerTimer timer)
    {
        updateElapsedTimer(timer.getTimeout());

        if (isTimeout())
        {
            isFiltering = false;
            elapsedTime = 0;
            timer.stop();

            onFilteringGrid();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.mn_text_filter, container, false);

        _mainFilterPanelLayout = (RelativeLayout) v.findViewById(R.id.filterPanelMainLayout);
        // The panel starts hidden; setVisible, directly or through the anchor view, shows it.
        _mainFilterPanelLayout.setVisibility(View.GONE);

        btnVoiceInput = (ImageView) v.findViewById(R.id.btnVoiceInput);
        if (btnVoiceInput != null)
        {
            btnVoiceInput.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Launches the platform speech recognizer in free-form mode with a localized
                    // prompt. The recognized phrases come back to onActivityResult under
                    // REQUEST_CODE.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MnGlobals.str("dbr_voiceRecognition"));
                    startActivityForResult(intent, MnTextFilterFragment.REQUEST_CODE);
                }
            });
        }

        etInputField = (EditText) v.findViewById(R.id.filterEdit);
        if (etInputField != null)
        {
            etInputField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                /**
                 * Фильтруем.
                 * Если рефреш текста в строке поиска запустили мы сами (например, после голосового ввода),
                 * то фильтруем немедленно, иначе фильтруем с задержкой
                 */
                @Override
                public void afterTextChanged(Editable s)
                {
                    if (isIgnoreTimer)//внешняя установка текста в поле финтра 
                    {
                        isIgnoreTimer = false;
                        onFilteringGrid();
                    }
                    else
                    {
                        // Only the first keystroke of a burst starts the timer; later ones just
                        // zero elapsedTime, which pushes the filter further out.
                        if (!isFiltering)
                        {
                            _timer.startWithRepeat(100);
                        }
                        resetFilteringTimer();
                    }
                }
            });
        }

        _timer = new HandlerTimer("TextFilterTimer", this);

        initListPopup();

        Log.d(LOG_TAG, "onCreateView");

        return v;
    }

    /**
     * Builds the speech-result popup anchored to the input field. The adapter starts with no list,
     * so it reports zero items until onActivityResult supplies one.
     */
    private void initListPopup()
    {
        _listPopupAdapter = new VoiceInputResultListPopupAdapter(null, getActivity());
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Заранее скажем, что даже если в строке поиска текст не поменяется, фильтр надо форсировать
                _lastSearchString = CmnUtil.EmptyString;
                // Putting the chosen phrase into the field runs the filter at once through
                // isIgnoreTimer, and the cleared _lastSearchString makes that run a full scan.
                setTextInInputField(_listPopupAdapter.getItem(position).toString());
            }
        };
        _listPopup = new ListPopupHelper(getActivity(), _listPopupAdapter, etInputField, onItemClickListener);
    }

    /**
     * Передаём фрагменту сам грид, чтобы иметь доступ к его dataItem и RowsCount
     */
    public void setFilteredGrid(IMnGrid grid)
    {
        // initParams runs immediately, so with a grid that already has a DataItem this call needs
        // the views created in onCreateView.
        _grid = grid;
        initParams();
    }

    public void setWrapLayout(ViewGroup layout)
    {
        _wrapLayout = layout;
    }

    public void setAnchorView(View anchorView)
    {
        _anchorView = anchorView;
        if (_anchorView != null)
        {
            // Taps on the anchor toggle the search bar through changeVisible.
            _anchorView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeVisible();
                }
            });
        }
    }

    public void setVoiceButtonVisible(boolean visible)
    {
        if (btnVoiceInput != null)
        {
            if (visible)
            {
                btnVoiceInput.setVisibility(View.VISIBLE);
            }
            else
            {
                btnVoiceInput.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the current state from the same view setVisible will change (the wrap layout if set,
     * otherwise the panel) and requests the opposite.
     */
    private void changeVisible()
    {
        if (_wrapLayout != null)// если задан wrap layout, то он управляет видимостью
        {
            setVisible(!(_wrapLayout.getVisibility() == View.VISIBLE));
        }
        else // изменяем видимость самой панели
        {
            setVisible(!(_mainFilterPanelLayout.getVisibility() == View.VISIBLE));
        }
    }

    /**
     * Задаём видимость строки поиска
     */
    public void setVisible(boolean visible)
    {
        if (_wrapLayout != null)
        {
            // если задан родитель для строки поиска, то делаем невидимы/видимым только его
            if (_mainFilterPanelLayout != null)
            {
                if ((_mainFilterPanelLayout.getVisibility() != View.VISIBLE))
                {
                    // строку поиска надо делать видимой сразу, чтобы поучить фокус для etInputField
                    _mainFilterPanelLayout.setVisibility(View.VISIBLE);
                }
            }
            // The panel itself is only ever made visible on this branch, never hidden, so while a
            // wrap layout is set, that layout alone decides what is shown.
            setVisible(_wrapLayout, visible);
        }
        else
        {
            // иначе делаем видимой/невидимой саму строку поиска
            if (_mainFilterPanelLayout != null)
            {
                setVisible(_mainFilterPanelLayout, visible);
            }
        }
    }

    /**
     * Showing focuses the input and opens the soft keyboard. Hiding calls closeFilter, which
     * empties the field and, if a search had been applied, re-runs the filter with empty text.
     */
    private void setVisible(View view, boolean visible)
    {
        if (visible)
        {
            view.setVisibility(View.VISIBLE);
            etInputField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etInputField, 0);
        }
        else
        {
            view.setVisibility(View.GONE);
            closeFilter();
        }
    }

    /**
     * Возвращает видимость контрола/панели фильтра
     */
    public boolean getVisible()
    {
        // Mirrors changeVisible: the wrap layout decides when it is set, and with neither view
        // available the result is false.
        boolean visible = false;
        if (_wrapLayout != null)
        {
            visible = (_wrapLayout.getVisibility() == View.VISIBLE);
        }
        else
        {
            if (_mainFilterPanelLayout != null)
            {
                visible = (_mainFilterPanelLayout.getVisibility() == View.VISIBLE);
            }
        }

        return visible;
    }

    /**
     * Очищаем текстовое поле + скрываем клавиатуру
     */
    public void closeFilter()
    {
        if (etInputField != null)
        {
            // Clearing through setTextInInputField filters immediately rather than after the
            // debounce.
            setTextInInputField(CmnUtil.EmptyString);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etInputField.getWindowToken(), 0);
        }
    }

    /**
     * Проверяем, заданы ли у грида поля для фильтрации
     */
    private void initParams()
    {
        // Nothing happens until the grid has a DataItem. Without filter columns, the alert is
        // shown and both typing and voice input are disabled; otherwise both are enabled and the
        // column list is stored.
        if (_grid != null && _grid.getDataItem() != null)
        {
            if (_grid.getColumnsForTextFilter() == null || _grid.getColumnsForTextFilter().size() == 0)
            {
                CmnUtil.showAlertMessage(getActivity(), MnGlobals.str("dbr_TxtFilter_filterFieldIsNotSet"));
                etInputField.setEnabled(false);
                btnVoiceInput.setEnabled(false);
            }
            else
            {
                etInputField.setEnabled(true);
                btnVoiceInput.setEnabled(true);
                _filteringFieldNames = _grid.getColumnsForTextFilter();
            }
        }
    }

    private void setTextInInputField(String text)
    {
        // The flag has to be set before setText, because the watcher's afterTextChanged runs
        // during that call. Placing the cursor at the end afterwards keeps further typing
        // appended.
        isIgnoreTimer = true;
        etInputField.setText(text);

        Editable etext = etInputField.getText();
        Selection.setSelection(etext, etInputField.getText().length());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are ignored while the search bar is hidden. A missing EXTRA_RESULTS list leaves
        // the adapter with zero items, and the popup opens only if it has an anchor.
        if (getVisible())
        {
            if (requestCode == REQUEST_CODE || requestCode == REQUEST_CODE_FRAGMENT)
            {
                if (data != null)
                {
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    _listPopupAdapter.setResultList(matches);
                    if (_listPopup.hasAnchorView())
                    {
                        _listPopup.show(true);
                    }
                }
            }
        }
    }

    /**
     * Рефрешим поле фильтра после обновления данных грида
     */
    @Override
    public void onGridDataRefreshed()
    {
        // Runs only for an enabled, visible bar that holds text. Clearing _lastSearchString and
        // setting the same text again forces an immediate scan of all rows against the new data.
        if (etInputField != null && etInputField.isEnabled() && !CmnUtil.IsNullOrEmpty(etInputField.getText().toString()) && getVisible())
        {
            _lastSearchString = CmnUtil.EmptyString;
            setTextInInputField(etInputField.getText().toString());
        }
    }

    @Override
    public void onGridViewRefreshed()
    {
    }

    @Override
    public void onGridRefreshed()
    {
    }

    /**
     * Выставляем видимость всех строк в DataItem'е на основании вводимого текста
     * (поиск далее производится в видимых строках)
     */
    private void searchTextInVisibleRows() throws Exception
    {
        // The text is lowercased and split on single spaces. A row matches if at least one
        // existing filter column holds a non-null value containing every token. For example, "red
        // app" gives the tokens red and app, so "Apple, red" matches and "red pear" does not.
        // Consecutive spaces yield an empty token, which every value contains.
        String[] separated = etInputField.getText().toString().toLowerCase().split(" ");
        DataItem dataItem = _grid.getDataItem();
        int visRowsCount = dataItem.getVisibleRowsCount();

        // Only rows that fail are touched, and only to hide them, mapped back to their data-row
        // index. Rows already hidden stay hidden, so this pass can only narrow the result. The
        // visible-row list is synchronized once, after the loop.
        for (int rowNumber = 0; rowNumber < visRowsCount; rowNumber++)
        {
            boolean isContains = false;
            for (String fieldForFiltering : _filteringFieldNames)
            {
                // Columns absent from the DataItem are skipped; if none of the filter columns
                // exist, isContains stays false and the row fails.
                if (dataItem.isColumnExist(fieldForFiltering))
                {
                    isContains = true;
                    // A null value rules this column out, and the loop moves on to the next
                    // column.
                    if (dataItem.getVisibleDataRow(rowNumber).getByName(fieldForFiltering) != null)
                    {
                        String str = dataItem.getVisibleDataRow(rowNumber).getByName(fieldForFiltering).toString().toLowerCase();
                        for (String separatedItem : separated)
                        {
                            if (!str.contains(separatedItem))
                            {
                                isContains = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        isContains = false;
                        continue;
                    }
                    // One matching column is enough for the row.
                    if (isContains)
                    {
                        break;
                    }
                }
            }
            if (!isContains)
            {
                dataItem.setRowVisibility(dataItem.visibleRowToDataRow(rowNumber), false);
            }
        }
        dataItem.syncVisibleRowsWithDataRow(true);
    }

    /**
     * Выставляем видимость всех строк в DataItem'е на основании вводимого текста
     * (поиск производится во всех строках)
     */
    private void searchTextInDataRows() throws Exception
    {
        // Uses the same matching rule as searchTextInVisibleRows, but over every data row, and
        // sets each row's visibility to the outcome. Rows hidden by an earlier, narrower search
        // can therefore reappear.
        String[] separated = etInputField.getText().toString().toLowerCase().split(" ");
        DataItem dataItem = _grid.getDataItem();
        int dataRowsCount = dataItem.getRowsCount();

        for (int rowNumber = 0; rowNumber < dataRowsCount; rowNumber++)
        {
            boolean isContains = false;
            for (String fieldForFiltering : _filteringFieldNames)
            {
                if (dataItem.isColumnExist(fieldForFiltering))
                {
                    isContains = true;
                    if (dataItem.getDataRow(rowNumber).getByName(fieldForFiltering) != null)
                    {
                        String str = dataItem.getDataRow(rowNumber).getByName(fieldForFiltering).toString().toLowerCase();
                        for (String separatedItem : separated)
                        {
                            if (!str.contains(separatedItem))
                            {
                                isContains = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        isContains = false;
                        continue;
                    }
                    if (isContains)
                    {
                        break;
                    }
                }
            }
            dataItem.setRowVisibility(rowNumber, isContains);
        }
        // Synchronized once, after all flags are set, here through the no-argument overload.
        dataItem.syncVisibleRowsWithDataRow();
    }

    /**
     * True when the current text is the previous search with exactly one character appended, for
     * example "app" then "appl". Such a result can only be a subset of the visible rows, so the
     * cheaper visible-row pass is enough. "apl", "ap", or any text after an empty last search give
     * false and a full scan.
     */
    private boolean isSearchStringInVisibleRows(String currentSearchString)
    {
        return  (!CmnUtil.IsNullOrEmpty(_lastSearchString)
                && currentSearchString != null
                && currentSearchString.length() != 0
                && currentSearchString.length() != 1
                && currentSearchString.substring(0, currentSearchString.length() - 1).equals(_lastSearchString));
    }

    /**
     * Поиск начинается при изменении текста в EditView
     */
    private void onFilteringGrid()
    {
        // Filtering needs a grid with a DataItem that holds rows; otherwise the call does nothing.
        if (_grid != null && _grid.getDataItem() != null && _grid.getDataItem().getRowsCount() != 0)
        {
            if (_grid.getColumnsForTextFilter() == null || _grid.getColumnsForTextFilter().size() == 0)
            {
                CmnUtil.showAlertMessage(getActivity(), MnGlobals.str("dbr_TxtFilter_filterFieldIsNotSet"));
            }
            else
            {
                _filteringFieldNames = _grid.getColumnsForTextFilter();
                String currentString = etInputField.getText().toString();
                // Skips the work when both the new and the last text are empty, such as when an
                // already empty field is cleared.
                if (currentString.length() != 0 || _lastSearchString.length() != 0)
                {
                    try
                    {
                        // к строке поиска добавился один символ, надо искать только в видимых
                        if (isSearchStringInVisibleRows(currentString))
                        {
                            searchTextInVisibleRows();
                        }
                        else
                        {// иначе строку поиска изменили иначе, ищем во всех строках
                            searchTextInDataRows();
                        }
                    }
                    catch (Exception ex)
                    {
                        CmnUtil.showAlertMessage(getActivity(), ex.getMessage());
                        LogHelper.ExceptionWrite(ex);
                    }
                    // The last text and the view refresh are still updated when a search threw,
                    // after the error is shown and logged.
                    _lastSearchString = currentString;
                    _grid.refreshView();
                }
            }
        }
    }

    /**
     * Holds the speech recognizer's phrases for the popup; a null list means zero items and an
     * empty caption.
     */
    public class VoiceInputResultListPopupAdapter extends BaseAdapter
    {
        private ArrayList<String> _list;
        private int _itemLayout = R.layout.popup_list_element_light;
        private LayoutInflater mInflater;

        public VoiceInputResultListPopupAdapter(ArrayList<String> list, Context context)
        {
            _list = list;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Задаём список результатов голосового ввода
         */
        public void setResultList(ArrayList<String> list)
        {
            // Closes an open popup before the list is swapped; onActivityResult then reopens it if
            // an anchor is set.
            if (_listPopup.isShowing())
            {
                _listPopup.dismiss();
            }
            _list = list;
        }

        @Override
        public int getCount()
        {
            return _list == null ? 0 : _list.size();
        }

        @Override
        public Object getItem(int position)
        {
            // With a null list this returns an empty string for any position; with a list, an
            // out-of-range position throws from ArrayList.get.
            return _list == null ? CmnUtil.EmptyString : _list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public void setLayout(int layoutId)
        {
            _itemLayout = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: a view is inflated from _itemLayout only when none is passed in.
            // The caption goes into tv_sorting_name, and the icon view is always hidden.
            if (convertView == null)
            {
                convertView = mInflater.inflate(_itemLayout, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_sorting_name);
            if (tv != null)
            {
                String itemCaption = CmnUtil.EmptyString;
                if (_list != null)
                {
                    itemCaption = _list.get(position);
                }
                tv.setText(itemCaption);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_sorting_icon);
            if (iv != null)
            {
                iv.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
