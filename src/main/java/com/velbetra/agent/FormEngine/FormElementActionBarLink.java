package com.velbetra.agent.FormEngine;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.R;

/**
 * FormElementActionBarLink - link item of action bar
 */
public class FormElementActionBarLink extends FormElementActionBarBase {

    ImageView _linkImage = null;
    /**
     * Field initializers run after the super constructor, so ElementId must already be set there.
     */
    String[] _compoundName = ElementId.split("\\.");

    /**
     * ActionBarLink constructor
     * @param actionBar - action bar
     * @param rowAsKey - row context
     * @param formManager - current form manager object
     * @throws Exception
     */
    public FormElementActionBarLink(ActionBar actionBar, DataKey rowAsKey, FormManager formManager) throws Exception {
        super(actionBar, rowAsKey, formManager, R.layout.action_bar_item_layout);
        _linkImage = (ImageView) _linkButton.findViewById(R.id.item_image);
    }

    @Override
    public void initialize() {

        if (_linkImage != null) {

            if (_formManager.getRP().isDrawable(this.DisplayField)) {
                // PID with image
                Drawable displayImage = null;

                // E.g. DisplayField "$save" gives "$ic_bottombar_save". substring(1) drops the
                // first character, so DisplayField must not be empty.
                String newDrawableName = "$ic_bottombar_"+this.DisplayField.substring(1);
                if (_formManager.isBottomBarImage(this.ElementId, this.DisplayField) && _formManager.getRP().isDrawable(newDrawableName))
                    displayImage = _formManager.getRP().getDrawable(newDrawableName);
                // Falls back to the regular drawable when the bottom-bar variant is not used or
                // does not exist.
                if (displayImage == null)
                    displayImage = _formManager.getRP().getDrawable(this.DisplayField);

                _linkImage.setImageDrawable(displayImage);
            } else {
                // load to action bar simpletext
                _linkImage.setImageDrawable(null);  // clearing previous image
                _linkImage.setContentDescription(_formManager.getRP().getStringValue(this.DisplayField));
            }
            refresh();
        }
    }

    @Override
    public void refresh() {
        refreshView();
    }

    @Override
    public View getView() {
        return _linkButton;
    }

    /*
        Click on link in action bar
    */
    @Override
    public void onClick(View view) {
        // Preparing the operation list does not end the click; the filters branch or the link
        // action below still runs.
        if (_formManager._actionBarOperations.containsKey(this.ElementId))
        {
            // preprocessing to show action bar operation list
            _formManager.onShowActionBarOperations(this.ElementId);
        }

        if (_formManager.isActionBarFiltersLink(this.ElementId)) {
            // special processing to show Filters
            _formManager.onShowActionBarFilters();
        }
        else {
            super.executeLinkAction();
        }
    }
}
