/*
 * Builds the custom info window for outlet markers on a Google map and turns touches on that
 * window into clicks on its two buttons. getInfoWindow looks up the outlet's description through
 * the controller, fills a freshly inflated layout, and hands the view plus onTouchListener to
 * MapWrapperLayout. The listener maps raw screen touches into window coordinates. A press sets one
 * of two flags and re-shows the marker's window so getInfoWindow redraws with that button
 * highlighted. A release clears the flags and re-shows the window again after a short delay; init
 * must supply the map before distances and touches work.
 */
package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.RouteListMapBase;

public class OutletInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

    /**
     * The view last returned by getInfoWindow; the touch listener measures it and searches it for
     * the button layout during hit testing.
     */
    private View _infoWindow;
    Context _activityContext;
    private OutletController _outletMarkersController;
    private GoogleMap _gMap = null;
    /**
     * Pixel height added when converting touches, since the window sits above the marker's icon;
     * stays 20 until init sets it.
     */
    private int _markerHeight = 20;
    private MapWrapperLayout _mapWrapperLayout;
    /**
     * Created with the no-argument constructor, so delayed redraws run on the looper of the thread
     * that built the adapter.
     */
    private final Handler _handler = new Handler();
    /**
     * Marker whose window was last built; the touch listener, the delayed redraw and the public
     * show, hide and query methods all act on it.
     */
    private Marker _marker;
    private final int INT_Pressed_Background_Color = Color.parseColor("#33B5E5");

    /**
     * Press flags are read once by getInfoWindow to highlight a button and then cleared there, so
     * each highlight lasts for a single rendering.
     */
    private boolean bActionButtonPressed = false;
    private boolean bOutletInfoPressed = false;

    public OutletInfoWindowAdapter(Context activityContext, OutletController outletMarkersController,
    		MapWrapperLayout mapWrapperLayout)
    {
    	_activityContext = activityContext;
        _outletMarkersController = outletMarkersController;
        _mapWrapperLayout = mapWrapperLayout;
    }
    
    /**
     * Until this runs, the distance line is left unfilled and every touch is consumed without
     * effect, because onTouch returns early while _gMap is null.
     */
    public void init(GoogleMap gMap, int markerHeight)
    {
    	_gMap = gMap;
    	_markerHeight = markerHeight;
    }

    /**
     * A new layout is inflated on each call, so texts and highlights from a previous rendering
     * never carry over. If the controller has no description for the marker id, the fields keep
     * their layout defaults, but press highlights and touch registration still happen.
     */
    @Override
    public View getInfoWindow(Marker marker)
    {
        _marker = marker;

        LayoutInflater inflater = LayoutInflater.from(_activityContext);

        _infoWindow = inflater.inflate(R.layout.outlet_info_content, null);

        OutletDescription outletDescription = _outletMarkersController.getOutletDescriptionByMarkerId(marker.getId());

        if(outletDescription != null)
        {
        	TextView tvTitle = (TextView) _infoWindow.findViewById(R.id.outlet_title);

        	if(tvTitle != null)
        		tvTitle.setText(outletDescription.ClientAddressName);

        	TextView tvLocation = (TextView) _infoWindow.findViewById(R.id.outlet_location);

        	if(tvLocation != null)
        		tvLocation.setText(outletDescription.Location);
        	
        	ImageView addOrDeleteOutletInRoute = (ImageView) _infoWindow.findViewById(R.id.add_outlet_in_route_icon);
            if(addOrDeleteOutletInRoute != null)
            {
            	if(outletDescription.isDeleteAction())
            		addOrDeleteOutletInRoute.setImageDrawable(_activityContext.getResources().getDrawable(R.drawable.delete_outlet_from_route_on_map_icon));
            	else
            	    addOrDeleteOutletInRoute.setImageDrawable(_activityContext.getResources().getDrawable(R.drawable.add_outlet_in_route_on_map_icon));
            	// The button's word under its icon: add to or remove from the route.
            	((TextView) _infoWindow.findViewById(R.id.add_outlet_in_route_text)).setText(outletDescription.isDeleteAction() ? R.string.route_remove_outlet : R.string.route_add_outlet);
            }
            
            TextView tvDistance = (TextView) _infoWindow.findViewById(R.id.outlet_distance);

        	// The distance line is filled only when the map is known; without a location fix it
        	// shows the separate no-distance string instead of a number.
        	if(tvDistance != null && _gMap != null)
        	{
        		Location currentLocation = _gMap.getMyLocation();
        		
        		if(currentLocation != null)
        		{
        			Double distance = CmnUtil.getGeoDistance(outletDescription.Latitude, 
        					outletDescription.Longitude, currentLocation.getLatitude(), currentLocation.getLongitude());
        			tvDistance.setText(String.format(MnGlobals.str("dbr_OutletInfoWin_distance"), distance));
        		}
        		else 
        		{
        			tvDistance.setText(MnGlobals.str("dbr_OutletInfoWin_distanceNull"));
        		}
        	}

        	TextView tvPersons = (TextView) _infoWindow.findViewById(R.id.outlet_persons);

        	if(tvPersons != null)
        	{
        		// The persons and jobs rows collapse to GONE when empty, so the window shrinks
        		// rather than showing a bare label.
        		if(CmnUtil.IsNullOrEmpty(outletDescription.PersonsNames))
        			tvPersons.setVisibility(View.GONE);
        		else
        		{
        			tvPersons.setVisibility(View.VISIBLE);
        			tvPersons.setText(MnGlobals.str("dbr_OutletInfoWin_person") + outletDescription.PersonsNames);
        		}
        	}
        	
        	TextView tvJobs = (TextView) _infoWindow.findViewById(R.id.outlet_jobs);

        	if(tvJobs != null)
        	{
        		if(CmnUtil.IsNullOrEmpty(outletDescription.getCRMJobNames()))
        			tvJobs.setVisibility(View.GONE);
        		else
        		{
        			tvJobs.setVisibility(View.VISIBLE);
        			tvJobs.setText(MnGlobals.str("dbr_OutletInfoWin_jobs") + outletDescription.getCRMJobNames());
        		}
        	}
        }

        //если нажали на кнопку "инфо"
        if(bOutletInfoPressed)
        {
            View infoButton = _infoWindow.findViewById(R.id.info_layout);

            if(infoButton != null)
            {
            	infoButton.setBackgroundColor(INT_Pressed_Background_Color);

            	View bottomTriangle = _infoWindow.findViewById(R.id.bottom_arrow);

                if(bottomTriangle != null)
                    bottomTriangle.setPressed(true);
            }
        }

        //если нажали на кнопку действия
        if(bActionButtonPressed)
        {
            View infoButton = _infoWindow.findViewById(R.id.claim_layout);
            
            if(infoButton != null)
            	infoButton.setBackgroundColor(INT_Pressed_Background_Color);
        }

        // Flags are cleared right after rendering, so a later re-show without a new press draws
        // the plain window.
        bActionButtonPressed = false;
        
        bOutletInfoPressed = false;
        
        if (_mapWrapperLayout != null) {
            // Registers the just-built view and listener with the wrapper so touches on the drawn
            // window reach onTouchListener.
            _mapWrapperLayout.setMarkerWithInfoWindow(marker, _infoWindow, onTouchListener);
        }

        return _infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // Returning null here is fine because getInfoWindow always returns a view, which the map
        // uses for the whole window.
        return null;
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
        	boolean touchEventProcessResult = true;
        	// Touches are consumed but ignored before init or after resetLastInfoWindowMarker.
        	if (_gMap == null || _marker == null)
        		return touchEventProcessResult;
        	
        	// A cancelled gesture clears any highlight and reports the event as not handled.
        	if(event.getAction() == MotionEvent.ACTION_CANCEL)
            { 
                endPress();
                touchEventProcessResult = false;
            }
            else if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) 
            {
            	//размеры экрана
            	DisplayMetrics displaymetrics = new DisplayMetrics();
            	((RouteListMapBase)_activityContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            	
                // Marker position in map pixels; adding the map's screen offset below lines it up
                // with the raw touch coordinates.
                Point markerPoint = _gMap.getProjection().toScreenLocation(_marker.getPosition());

                Point mapScreenOffset = _outletMarkersController.getMapScreenOffset();
            	
            	Point location = new Point();

                // The window's left edge is half its width left of the marker and its bottom is
                // _markerHeight above it. Example: window 300x200, marker at (500,800), map offset
                // (0,100), marker height 20; a raw touch at (400,750) becomes (400+150-500-0,
                // 750+200-800-100+20) = (50,70), inside the window.
                location.set((int)event.getRawX(), (int)event.getRawY());

                //переводим координаты нажатия в координаты инфовиндоу
            	location.offset(_infoWindow.getWidth()/2 - markerPoint.x - mapScreenOffset.x,
                         _infoWindow.getHeight() - markerPoint.y - mapScreenOffset.y + _markerHeight);

                // Touches outside this rectangle go back to the map as unhandled; an UP there
                // still ends a press, so a highlight started inside is cleared.
                Rect rect = new Rect(0,0,_infoWindow.getWidth(), _infoWindow.getHeight());
            	
                //если нажатие вне инфовиндоу
            	if(rect.contains(location.x, location.y) == false)
                {
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        endPress();
                    }

                    touchEventProcessResult = false;
                    return touchEventProcessResult;
                }
                //если нажатие внутри инфовиндоу
                else
                {
                	// Only touches within the vertical span of info_layout count as button hits.
                	// Other touches inside the window are consumed; an UP there only ends a press.
                	LinearLayout layout = (LinearLayout) _infoWindow.findViewById(R.id.info_layout);

                	//проверяем, что нажатие между верхней и нижней частью полосы инфовиндоу
                   	if(location.y >= layout.getTop() && location.y <= layout.getBottom())
                   	{
                        //отработка нажатия с определением кнопки
                        //если правая кнопка
                        if(location.x > layout.getWidth())
                        {
                            // An x beyond info_layout's width counts as the action button and
                            // anything left of it as the info button. DOWN only highlights, while
                            // the controller is called on UP with the description looked up again
                            // by marker id at that moment.
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                startPress(true);
                            }
                            else if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                endPress();
                                
                                OutletDescription outletDescription = 
                                	_outletMarkersController.getOutletDescriptionByMarkerId(_marker.getId());
                                _outletMarkersController.onActionButtonClick(outletDescription);
                            }
                        }
                        //иначе левая кнопка
                        else
                        {
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                startPress(false);
                            }
                            else if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                endPress();
                                
                                OutletDescription outletDescription = 
                                	_outletMarkersController.getOutletDescriptionByMarkerId(_marker.getId());
                                _outletMarkersController.onOutletInfoClick(outletDescription);
                            }
                        }
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        endPress();
                    }
                }
            }
            else
            {
                // Moves and other actions are left unhandled.
                touchEventProcessResult = false;
            }

            return touchEventProcessResult;
        }
    };

    private void startPress(boolean bClaimButtonPressed) //и стартанем перерисовку
    {
        // Ignores a repeated DOWN on an already highlighted button so the window is not re-shown
        // for nothing.
        if((bClaimButtonPressed && bActionButtonPressed) ||
                (!bClaimButtonPressed && bOutletInfoPressed))
            return;

        // Cancels a pending delayed redraw from an earlier release so it cannot draw over the new
        // highlight.
        _handler.removeCallbacks(touchUpRunnable);

        if (bClaimButtonPressed)
            bActionButtonPressed = true;
        else
            bOutletInfoPressed = true;

        // Re-showing makes the map call getInfoWindow again, which draws the highlight from the
        // flag just set.
        if(_marker!=null)
            _marker.showInfoWindow();
    }

    private void endPress()
    {
        bActionButtonPressed = false;
        
        bOutletInfoPressed = false;

        // The 100 ms delay lets the highlighted state stay visible briefly before the plain window
        // replaces it.
        _handler.postDelayed(touchUpRunnable, 100);
    }

    private final Runnable touchUpRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(_marker!=null)
                _marker.showInfoWindow();
        }
    };
    
    /**
     *  получить маркер информационного окна, если мы его сейчас показывали
     * @return маркер последнего информационного окна
     */
    public Marker getLastInfoWindowMarker()
    {
    	return _marker;
    }

    /**
     *  сбросить маркер информационного окна, если он был раньше, и мы его сейчас показывали
     */
    public void resetLastInfoWindowMarker()
    {
    	_marker = null;
    }

    /**
     *  закрыть информационное окно, если мы его сейчас показывали
     */
    public void hideLastOpenedInfoWindow()
    {
        if(_marker != null)
            _marker.hideInfoWindow();
    }

    /**
     *  определить: показывается ли сейчас _marker? - определяет, 
     *  показывалось ли раньше, или закрыли
     *  @return boolean
     */
    public boolean isInfoWindowOpened()
    {
    	// True only when a marker is remembered and the map still reports its window as shown.
    	return _marker != null && _marker.isInfoWindowShown();
    }
}
