/*
 * Integer codes for four cell view styles: text, image, simple view and check box.
 */
package com.velbetra.agent.Controls.GridControls.Common;

public class Constants {
    public static final int CELL_VIEW_STYLE_Text        = 3000;
    public static final int CELL_VIEW_STYLE_Image       = 3001;
    public static final int CELL_VIEW_STYLE_SimpleView  = 3002;
    public static final int CELL_VIEW_STYLE_CheckBox    = 3003;
}
