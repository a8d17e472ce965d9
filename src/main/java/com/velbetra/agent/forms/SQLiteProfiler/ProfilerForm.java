/*
 * Runs a typed SQL statement through SqlHelper.ExecuteMnQuery and shows the resulting row count
 * and the duration SqlHelper recorded for it. onResolveView binds the layout's widgets and
 * attaches two click handlers: one runs the whole text, the other runs only the selected span. Any
 * exception from a query is shown as a long toast rather than propagating out of the click
 * handler.
 */
package com.velbetra.agent.forms.SQLiteProfiler;

import SyncClient.Common.SqlHelper;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.R;

public class ProfilerForm extends MnBaseForm {
    EditText txtQueryText;
    TextView txtLastQueryRows;
    TextView txtLastQueryDuration;
    Button btnRunQuery;
    Button btnRunSelectedQuery;

    public ProfilerForm() {
        // onResolveView looks up all of its widgets by ids from this layout.
        layoutId = R.layout.sqlite_profiler_form;
    }

    @Override
    public void onResolveView() {
        txtQueryText = (EditText) findViewById(R.id.query_text);
        btnRunQuery = (Button) findViewById(R.id.btn_run_query);
        btnRunSelectedQuery = (Button) findViewById(R.id.btn_run_selected_query);

        txtLastQueryDuration = (TextView) findViewById(R.id.txt_last_query_duration);
        txtLastQueryRows = (TextView) findViewById(R.id.txt_last_query_rows);

        // An empty editor returns before any query is sent.
        btnRunQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String queryText = txtQueryText.getText().toString();
                if (queryText.length() == 0)
                    return;
                try {
                    DataTable dt = SqlHelper.ExecuteMnQuery(queryText, true);

                    // The duration is read from SqlHelper's static lastQueryDuration after the
                    // call, not measured here.
                    txtLastQueryDuration.setText(String.format("Duration: %sms", SqlHelper.lastQueryDuration));
                    txtLastQueryRows.setText(String.format("Rows: %s", dt.Rows()));

                 } catch (Exception ex) {
                    Toast.makeText(ProfilerForm.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnRunSelectedQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection both positions are equal, so the check below ignores the
                // click; a selection whose end is not after its start is ignored the same way.
                int beginPos = txtQueryText.getSelectionStart();
                int endPos = txtQueryText.getSelectionEnd();

                if(endPos <= beginPos)
                    return;

                String queryText = txtQueryText.getText().subSequence(beginPos, endPos).toString();
                if (queryText.length() == 0)
                    return;
                try {

                    DataTable dt = SqlHelper.ExecuteMnQuery(queryText, true);

                    txtLastQueryDuration.setText(String.format("Duration: %sms", SqlHelper.lastQueryDuration));
                    txtLastQueryRows.setText(String.format("Rows: %s", dt.Rows()));

                } catch (Exception ex) {
                    Toast.makeText(ProfilerForm.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });
    }



}
