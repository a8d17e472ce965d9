package com.velbetra.agent.forms.KpiWidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velbetra.agent.forms.R;

//Адаптер для списка выбора KPI виджетов
public class ListViewAdapterForKPIConfig extends BaseAdapter {
    private Context context;
    private String[] dataArray = new String[0];
    private boolean[] checkBoxState = new boolean[0];
    /**
     * Stays 0 with the two-argument constructor, so no box can be checked then.
     */
    private int maxCountKPI;

    public ListViewAdapterForKPIConfig(Context context, String[] dataArray) {
        this.context = context;
        this.dataArray = dataArray;
        // dataArray must not be null here, because its length is read.
        this.checkBoxState = new boolean[dataArray.length];
    }

    public ListViewAdapterForKPIConfig(Context context, String[] dataArray, int maxCountKPI) {
        this.context = context;
        this.dataArray = dataArray;
        this.checkBoxState = new boolean[dataArray.length];
        this.maxCountKPI = maxCountKPI;
    }

    @Override
    public int getCount() {
        return dataArray == null ? 0:dataArray.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns a newly inflated row view, not the string at this position.
        return (dataArray != null && (dataArray.length > position)) ? this.getView(position, null, null) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Выставить состояние выбора KPI
     * @param position позиция в списке KPI
     * @param state состояние выбора
     */
    public void setCheckedItemInCheckBoxState(int position, boolean  state) {
        if(position >= 0 && checkBoxState != null && position < checkBoxState.length) {
            checkBoxState[position] = state;
        }
    }

    /**
     * Получить состояние выбора KPI
     * @param position позиция в списке KPI
     * @return
     */
    public boolean isChecked(int position) {
        // A negative position is not guarded and throws.
        return (checkBoxState != null && position < checkBoxState.length) ? checkBoxState[position] : false;
    }

    /**
     * Количество выбранных KPI
     * @return количество
     */
    public int getCountCheckedItems() {
         int result = 0;

        for (boolean aCheckBoxState : checkBoxState) {
            if (aCheckBoxState) {
                result++;
            }
        }

        return result;
    }

    private View getView(int position, View view) {
        TextView textView = (TextView) view.findViewById(R.id.list_element_text);

        if(textView != null) {
            textView.setText(dataArray[position]);
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_element_checkbox);

        if(checkBox != null) {
            // The position is kept on the view because a recycled view is rebound to other
            // positions.
            checkBox.setTag(position);  //Выставляем ключ, чтобы узнать позицию CheckBox'а
            // The old listener is detached first. Otherwise restoring the state below would fire
            // it and write into the previous position's state.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checkBoxState[position]);   //Восстановление состояния

            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer checkItemPosition = (Integer) buttonView.getTag();

                    if(checkItemPosition != null) {
                        if(isChecked) {
                            // With maxCountKPI already reached, the box is unchecked again. That
                            // re-fires this listener with false, which writes false.
                            if(getCountCheckedItems() < maxCountKPI) {
                                checkBoxState[checkItemPosition] = isChecked;
                            } else {
                                buttonView.setChecked(false);
                            }
                        } else {
                            checkBoxState[checkItemPosition] = isChecked;
                        }

                    }
                }
            });
        }

        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View returnedView;

        // Если нам не пришёл готовый для повтороного использования View,
        // то создаём его из xml-ки находу
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //inflate в понятном русском языке подразумевает создание, но термин
            //был выбран не просто так, поэтому с ним свыкнутся
            returnedView = li.inflate(
                    R.layout.kpi_list_element,
                    parent,
                    false);

            returnedView = getView(position, returnedView);
        } else {
            //Иначе, раз уж у нас есть готовый к повторному использованию View-объект,
            //чего бы его не переиспользовать?!
            returnedView = convertView;

            returnedView = getView(position, returnedView);
        }

        return returnedView;
    }
}
