/*
 * Shows a popup listing action items in a vertical scroller, placed above or below an anchor view
 * with an optional arrow pointing at it. Callers add ActionItem objects and may set the item
 * layout, divider and animation before showing. Each show call rebuilds the row views from
 * actionList and measures the content unconstrained. It then picks an x that keeps the popup on
 * screen and the side of the anchor with more vertical room, shrinking the scroller when the
 * content does not fit. Last it sets the arrow and animation and calls the inherited window.
 * Tapping a row dismisses the popup and forwards the click to that item's listener.
 */
package Lib.QuickActions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class QuickActionDropDown extends CustomPopupWindow {
	/**
	 * Values for animStyle, read in setAnimationStyle; ANIM_AUTO chooses left, center or right
	 * from the arrow position.
	 */
	protected static final int ANIM_GROW_FROM_LEFT = 1;
	protected static final int ANIM_GROW_FROM_RIGHT = 2;
	protected static final int ANIM_GROW_FROM_CENTER = 3;
	protected static final int ANIM_REFLECT = 4;
	protected static final int ANIM_AUTO = 5;

	/**
	 * Layout inflated once per row; its icon and title views are filled only if present.
	 */
	private int _itemLayoutId = R.layout.action_item_dropdown_light;
	/**
	 * Zero or less means rows are added directly, without the divider wrapper.
	 */
	private int _dividerHeight = 0;
	private int _dividerColor = Color.WHITE;
	/**
	 * Set only by setDividerColor, so the default white is never applied unless a color was set
	 * explicitly.
	 */
	private boolean _isDividerColor = false;
	private Drawable _dividerDrawable;

	private final View root;
	private final ImageView mArrowDown;
	private final ImageView mArrowUp;
	private final LayoutInflater inflater;
    private final Context context;

	private ViewGroup mTrack;
	private ScrollView scroller;
   	
	/**
	 * One listener shared by all rows; the row's tag carries its ActionItem.
	 */
	private View.OnClickListener onActionItemClick = new View.OnClickListener() {
        public void onClick(View v) {
        	// The popup closes before the item's listener runs.
        	dismiss();

        	if (v.getTag() != null && v.getTag() instanceof ActionItem) {
        		ActionItem actionItem = (ActionItem)v.getTag();
        		
        		if (actionItem.getListener() != null)
        			actionItem.getListener().onClick(v);
        	}
        }
    };
    
    private ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
    private int animStyle;	

	public QuickActionDropDown(View anchor) {
		this(anchor, R.layout.dropdown_light);	    
	}
	
	/**
	 * The layout must contain tracks and scroller views, which are used without null checks. The
	 * arrows may be absent, since every arrow use checks for null.
	 */
	public QuickActionDropDown(View anchor, int layoutId) {
		super(anchor);
				
	    context = anchor.getContext();
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   	    	
	    root 	= (ViewGroup) inflater.inflate(layoutId, null);
	    
	    mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
	    mArrowUp   = (ImageView) root.findViewById(R.id.arrow_up);
			    
	    setContentView(root);
	    
	    mTrack = (ViewGroup) root.findViewById(R.id.tracks);
	    scroller = (ScrollView) root.findViewById(R.id.scroller);
	    
	    animStyle = ANIM_AUTO;
	}
	
	/*
	 * Set animation style
	 * 
	 * @param animStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	
	public void addActionItem(ActionItem action) {
		// Null items are ignored.
		if (action != null)
			actionList.add(action);	    
	}
	
	public int getActionItemsCount() {
		return actionList.size();
	}
	
	public void setItemLayout(int layoutId) {
		// Non-positive ids are ignored and the current layout is kept.
		if (layoutId > 0)
			_itemLayoutId = layoutId;
	}
	public void setDividerHeight(int dividerHeight) {
		this._dividerHeight = dividerHeight;
	}

	public void setDividerColor(int dividerColor) {
		this._dividerColor = dividerColor;		
		this._isDividerColor = true;
	}

	public void setDividerDrawable(Drawable dd) {
		this._dividerDrawable = dd;
	}

	public void show() {		
		// Offsets of -1 fail the range checks in show, so the anchor's full bounds are used.
		show(-1, -1, -1, -1, true);
	}
	
	public void showAtLocation(int x, int y) {
		// Anchor size 0 makes a zero-sized rect at (x, y), and the arrow is hidden.
		show(-1, -1, -1, -1, 0, 0, new int[]{x, y}, false);
	}
	public void show(int xOffset, int yOffset, int width, int height, boolean bShowArrow) {				
		int[] location = new int[2];		
		anchor.getLocationOnScreen(location);

		int anchorHeight = anchor.getHeight();
		int anchorWidth  = anchor.getWidth();

		show(xOffset, yOffset, width, height, anchorWidth, anchorHeight, location, bShowArrow);
	}
	private void show(int xOffset, int yOffset, int width, int height, int anchorWidth, int anchorHeight, int[] location, boolean bShowArrow) {
		
		preShow();		

		// The anchor's bounds in screen coordinates.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorWidth, location[1]	+ anchorHeight);		
				
		// Offsets narrow the rect only when they fall inside the anchor. A negative width extends
		// leftward from the offset: with left 100, xOffset 60 and width -20, left becomes 140 and
		// right becomes 160.
		if (xOffset >= 0 && xOffset < anchorWidth) {
			if (width < 0) {	// right side upward
				anchorRect.left += xOffset + width;
				anchorRect.right = anchorRect.left - width;
			} else {
				anchorRect.left += xOffset;			
				anchorRect.right = anchorRect.left + width;
			}
		}
		
		if (yOffset >= 0 && yOffset < anchorHeight) {
			if (height < 0) { // bottom
				anchorRect.top += yOffset + height;
				anchorRect.bottom = anchorRect.top - height;
			} else {			
				anchorRect.top += yOffset;
				anchorRect.bottom = anchorRect.top + height;
			}
		}
		
		createActionList();
			
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
		// Unspecified specs give the content's natural size, which drives all placement below.
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		int rootHeight	= root.getMeasuredHeight();
		int rootWidth	= root.getMeasuredWidth();		
		
		int screenWidth  = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		//automatically get X coord of popup (top left)
		int xPos;

		// Clamped to the right screen edge: with screen 480, left 400 and rootWidth 200, xPos is
		// 280.
		if ((anchorRect.left + rootWidth) > screenWidth) {			
			xPos = screenWidth - rootWidth;
		} else {
			// The popup is centered on the anchor only when the anchor is wider than the popup.
			if (anchorWidth > rootWidth) 
				xPos = anchorRect.centerX() - (rootWidth/2);
			else 
				xPos = anchorRect.left;
		}
		
		int dyTop		= anchorRect.top;
		int dyBottom	= screenHeight - anchorRect.bottom;
		
		
		boolean onTop;
				
		// Chooses the side with more room; a tie puts the popup below.
		if (dyTop > dyBottom) {
			onTop = true;

		} else {
			onTop = false;

		}

		int yPos;
		if (onTop) {
			// When too tall for the space above, the popup is pinned at y 15 and the scroller
			// shrinks so the rest still fits. delta is the non-scrolling height: with dyTop 300,
			// rootHeight 500 and scroller 440, delta is 60 and the scroller height becomes 225.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				int scrollerHeight = scroller.getMeasuredHeight();
				int delta = rootHeight - scrollerHeight;
				l.height = dyTop - yPos - delta;		
			} else {				
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			
			// Below the anchor, the scroller shrinks to dyBottom minus the non-scrolling height.
			if (rootHeight > dyBottom) {		
				int scrollerHeight = scroller.getMeasuredHeight();
				int delta = rootHeight - scrollerHeight;			
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = dyBottom - delta; 
			}
		}
		
		// The arrow x is made relative to the popup's left edge.
		if (bShowArrow)
			showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX()-xPos);
		else
			hideArrow();

					   
	    // Set before showAtLocation so the chosen style applies to this showing.
	    setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
	    window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left screen
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int arrowPos;
		// Without an up arrow, arrowPos is 0, so ANIM_AUTO picks the left style.
		if (mArrowUp == null)
			arrowPos = 0;
		else
			arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;
		
		switch (animStyle) {
		case ANIM_AUTO:
			// Screen quarters: with width 480, arrowPos up to 120 is left, 121 to 359 is center,
			// and 360 or more is right.
			if (arrowPos <= screenWidth/4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			}
			else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			}
			else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			
			break;
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
			
		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;			
			
		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		break;
		
		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
		break;
		}
	}
	
	/**
	 * Create action list
	 * 
	 */
	private void createActionList() {
		View view;		

		// Cleared so that repeated shows do not duplicate rows.
		mTrack.removeAllViews();

		for (int i = 0; i < actionList.size(); i++) {
			view = getActionItem(actionList.get(i));
			
			if (view != null) {
				view.setFocusable(true);
				view.setClickable(true);
				
				// Each row is wrapped in a delimiter layout that holds the divider view.
				if (this._dividerHeight > 0) {
					ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.dropdown_menu_delimiter_item, null);
					itemView.addView(view);

					ViewGroup divider = (ViewGroup) itemView.findViewById(R.id.divider);

					// A drawable takes precedence over a color.
					if (_dividerDrawable != null)
						divider.setBackgroundDrawable(_dividerDrawable);
					else {
						if (_isDividerColor)
							divider.setBackgroundColor(_dividerColor);
					}

					// The first row keeps the layout's padding. Later rows get a top padding equal
					// to the divider height, which shows the divider background as a gap.
					if (i != 0)
						divider.setPadding(divider.getPaddingLeft(), _dividerHeight, divider.getPaddingRight(), divider.getPaddingBottom());

					mTrack.addView(itemView);
				} else {
					mTrack.addView(view);
				}
			}
		}	
	}
	
	/**
	 * Get quick action item
	 * 
	 * @param item Action item
	 * @return Quick action item
	 */
	private View getActionItem(ActionItem item) {		
		// Returns null for a null item, which createActionList skips.
		ViewGroup container = null;
		
		if (item != null) {
			container	= (ViewGroup) inflater.inflate(this._itemLayoutId, null);
		
			ImageView img = (ImageView)container.findViewById(R.id.icon);
			TextView text = (TextView)container.findViewById(R.id.title);
		
			if (img != null && item.getIcon() != null) {
				img.setImageDrawable(item.getIcon());
			}
		
			if (text != null && item.getTitle() != null) {
				text.setText(item.getTitle());
			}
		
			// Rows without a listener get no tag or click handler, so tapping them does nothing.
			if (container != null && item.getListener() != null) {
				container.setTag(item);
				container.setOnClickListener(onActionItemClick);
			}
		}
		
		return container;
	}
	
	private void showArrow(int whichArrow, int requestedX) {
		if (this.mArrowDown == null || this.mArrowUp == null)
			return;
		
        // Any id other than arrow_up selects the down arrow.
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;
		
		//arrow width is the same for up and down arrow
		final int arrowWidth = mArrowUp.getMeasuredWidth();
		
		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow .getLayoutParams();
		// Centers the arrow on requestedX.
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);		
	}

	/**
	 * Invisible rather than gone, so the arrows keep their layout space.
	 */
	private void hideArrow() {
		if (this.mArrowDown == null || this.mArrowUp == null)
			return;
		
		mArrowUp.setVisibility(View.INVISIBLE);
		mArrowDown.setVisibility(View.INVISIBLE);
	}

}
