package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import com.google.android.gms.maps.model.Marker;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

import java.util.ArrayList;

/**
 * создатель маркеров ТТ на карте 
 *
 */
public class OutletMarkerCreator
{
	/**
	 *  тип точки для маркера ТТ: обычная ТТ
	 */
    public static final int INT_POINTTYPE_OUTLET = 0;
    
    /**
     *  точка под маршрут
     */
    public static final int INT_POINTTYPE_ROUTE_POINT = 1001;
    /**
     *  отработанная точка маршрута
     */
    public static final int INT_POINTTYPE_ROUTE_COMPLETED_POINT = 1002;

    /**
     * Keyed by ClientAddressId. Each cached description holds its own marker.
     */
    OutletController.OutletsOnMapLRUCache _outletMemoryCache;//хранилище

    OutletController _outletController;
    
    private GmapController _mapController;

    /**
     *  outletMemoryCache - хранилище
     *  mapController - отображалка
     */
    public OutletMarkerCreator(OutletController.OutletsOnMapLRUCache outletMemoryCache, GmapController mapController, OutletController outletController)
    {
    	_outletMemoryCache = outletMemoryCache;//хранилище

    	_mapController = mapController;
    	
    	_outletController = outletController;
    }
    
    /**
     * While the controller is null, createMarker neither builds a marker nor caches anything.
     */
    public void setMapController(GmapController mapController)
    {
    	_mapController = mapController;
    }
    
    /**
     * Создание маркера из даты. Добавлет маркер на карту, а также добавляем в кэш.
     * НО если маркер уже есть - то обновим
     */
    public void createMarker(DataRow dataRow) throws Exception
    {
    	// Rows that produce no description are skipped.
    	OutletDescription newOutletDescription = OutletDescription.createDescriptionFromDataRow(dataRow);

        if(newOutletDescription != null)
        {
        	newOutletDescription.setPointType(dataRow, false);
        	
        	OutletDescription outletFromMemoryCache =
                 _outletMemoryCache.getByClientId(newOutletDescription.ClientAddressId);

            // For route and completed-route points, only the cached data is refreshed. Their
            // marker and cache entry stay as they are. Ordinary outlets go through updateMarker.
            if(outletFromMemoryCache != null) //уже была существующая ТТ с таким id
            {//update
            	//если outletFromMemoryCache является точкой маршрута, то инфу о ней брать из newOutletDescription
            	if(outletFromMemoryCache.PointType == INT_POINTTYPE_ROUTE_POINT || 
            		outletFromMemoryCache.PointType == INT_POINTTYPE_ROUTE_COMPLETED_POINT)
            	{
            		outletFromMemoryCache.updateFromDescription(newOutletDescription);
            	}else
            		updateMarker(outletFromMemoryCache, newOutletDescription);
            }else
            {//создание нового маркера
            	createMarker(newOutletDescription);
            }
        }
    }
    
    /**
     * Создание маркера из описания. Добавляем маркер на карту, а также добавляем в кэш.
     * @param outletData
     */
    public Marker createMarker(OutletDescription outletData)
    {
    	// Returns null without caching, so the outlet is absent from both map and cache.
    	if(_mapController == null)
    		return null;
    	
    	//создаем маркер для ТТ
        Marker marker = _mapController.getMarkerByDescription(outletData);

        //специально добавляем в описание
        outletData.addMarker(marker);

        //добавляем маркер в кеш
        _outletMemoryCache.putOutletMarker(outletData);

        return marker;
    }

    /**
     * Обновление маркера в кэше.
     */    
    private void updateMarker(OutletDescription oldDescription, OutletDescription newDescription)
    {
    	// Captured first, because recreating replaces the marker and loses its window state.
    	boolean isMarkerShown = (oldDescription.Marker != null) && oldDescription.Marker.isInfoWindowShown();

        // Coordinates are compared exactly. At the same spot, only a change in name or location
        // text triggers an update. Null is treated as empty and case is ignored. Otherwise nothing
        // is done.
        if(oldDescription.Latitude == newDescription.Latitude &&
            oldDescription.Longitude == newDescription.Longitude)
        {
            String oldClientName = (oldDescription.ClientAddressName == null) ? CmnUtil.EmptyString : oldDescription.ClientAddressName;
            String newClientName = (newDescription.ClientAddressName == null) ? CmnUtil.EmptyString : newDescription.ClientAddressName;

            String oldLocation = (oldDescription.Location == null) ? CmnUtil.EmptyString : oldDescription.Location;
            String newLocation = (newDescription.Location == null) ? CmnUtil.EmptyString : newDescription.Location;

            if(!oldClientName.equalsIgnoreCase(newClientName) || !oldLocation.equalsIgnoreCase(newLocation))
            {
                updateMarkerInfoOnly(oldDescription, newDescription);

                if(isMarkerShown && newDescription.Marker != null)
                    newDescription.Marker.showInfoWindow();
            }
        }else
        {
            // If the outlet moved while its window is open, the old marker is kept at its old
            // position so the window stays open. Otherwise a new marker is built.
            if(isMarkerShown == false)
                recreateMarker(oldDescription, newDescription);
            else
                updateMarkerInfoOnly(oldDescription, newDescription);
        }
    }

    /**
     *  удалить старое описание из кэша и создать маркер по новому
     */
    private void recreateMarker(OutletDescription oldDescription, OutletDescription newDescription)
    {
        _outletMemoryCache.remove(oldDescription.ClientAddressId);
        //создаем новый маркер
        createMarker(newDescription);
    }

    /**
     *  перенести маркер из старого описания в новое и обновить кэш
     */
    private void updateMarkerInfoOnly(OutletDescription oldDescription, OutletDescription newDescription)
    {
        // The new description takes over the existing marker and its id, then replaces the cache
        // entry.
        newDescription.Marker = oldDescription.Marker;
        newDescription.MarkerId = oldDescription.MarkerId;

        _outletMemoryCache.putOutletMarker(newDescription);
    }

    //------------------------------------------------------------------------------------------//
	//--------------------- Обновления коллекции outletMarkers в кэше --------------------------//
    //------------------------------------------------------------------------------------------//
	/**
	 *  пересоздать точку ТТ с новым типом (отрисуется по-новому) в части хранения информации в кэше и на карте
	 * @param clientId
	 * @param newPointType
	 */
	public void recreateOutletInCacheWithNewPointType(String clientId, int newPointType)
	{
		OutletDescription outletData = _outletMemoryCache.getByClientId(clientId);

        if(outletData != null)
        	recreateOutletInCacheWithNewPointType(outletData, newPointType);
	}

	/**
	 *  пересоздать точку ТТ с новым типом (отрисуется по-новому) в части хранения информации в кэше и на карте
	 * @param outletData
	 * @param newPointType
	 */
	public void recreateOutletInCacheWithNewPointType(OutletDescription outletData, int newPointType)
	{
		if(outletData != null)
		{
			// Read before removal and recreation so an open window can be reopened afterwards.
			// outletData.Marker must be set here.
			boolean isWindowShow = outletData.Marker.isInfoWindowShown();
			
			//удалить старый маркер из кэша
	        _outletMemoryCache.remove(outletData.ClientAddressId);
	        //создаем новый маркер
	        outletData.setPointType(newPointType);
	        
	        createMarker(outletData);
	        
	        if(isWindowShow)
	        	outletData.Marker.showInfoWindow();
		}
	}

	/**
	 *  перекрасить ВСЕ кэш-ТТ в обычный тип NoRoute
	 */
	public void recreateAllCacheOutletsInNoRouteType()
	{
		// An empty or null cache returns at once.
		ArrayList<OutletDescription> outletsOnMap = _outletMemoryCache.getAllOutletsDescription();
        if(outletsOnMap == null || outletsOnMap.size() == 0)
        	return;
        
        for (OutletDescription outletDescription : _outletMemoryCache.getAllOutletsDescription())
        {
        	// Each description is reset to the ordinary type, then removed and recreated so it is
        	// drawn anew.
        	outletDescription.recreateInNoRouteOutlet();
        	
            _outletMemoryCache.remove(outletDescription.ClientAddressId);
            
            createMarker(outletDescription);
        }
	}
    
    //------------------------------------------------------------------------------------------//
	//-------------------- Достаем точки по маршруту конкретного лица----------------------------//
    //------------------------------------------------------------------------------------------//
    /**
     *  Догрузка описания ТТ
     *  @param findClientAddressId если заполнено, то удаляем эту ТТ из кэш
     *  @param outletData данные с описанием ТТ
     *  @throws Exception 
     */
    public void loadOutletDescribe(String findClientAddressId, DataItem outletData) throws Exception
    {
        // The given outlet is removed even when outletData is empty.
        if(CmnUtil.IsNullOrEmpty(findClientAddressId) == false)
        {
            _outletMemoryCache.remove(findClientAddressId);
        }
        if(outletData == null || outletData.getRowsCount() == 0)
            return;

        for (int i = 0; i < outletData.getRowsCount(); i++)
        {
        	DataRow currentRow = outletData.getDataRow(i);
        	OutletDescription currentOutletDescription = OutletDescription.createDescriptionFromDataRow(currentRow);
        	
            if(currentOutletDescription == null) continue;
            
            OutletDescription outletFromMemoryCache =
            	_outletMemoryCache.getByClientId(currentOutletDescription.ClientAddressId);
            
            if(outletFromMemoryCache != null)
            {//update
            	// The cached object takes the new data. It is then removed by the shared id and
            	// re-created, so the cached instance itself receives the new marker.
            	outletFromMemoryCache.updateFromDescription(currentOutletDescription);

                //уничтожаем - чтоб пересоздать
                recreateMarker(currentOutletDescription, outletFromMemoryCache);
            }else
            {//add
            	createMarker(currentOutletDescription);
            }
        }
    }

    /**
     *   Добавить точки маршрута основного лица - в кэш, и перерисовать, если уже были нарисованы
     *  @param outletData
     *  @throws Exception
     */
    public void loadMAINRouteOutletsInEndCacheFromDataItem(DataItem outletData) throws Exception
    {
        if(outletData == null)
            return;

        for (int i = 0; i < outletData.getRowsCount(); i++)
        {
        	DataRow currentRow = outletData.getDataRow(i);
        	OutletDescription currentOutletDescription = OutletDescription.createDescriptionFromDataRow(currentRow);
            
            if(currentOutletDescription == null) continue;

            // Route type and the main-person flag are set before merging, so the cached object is
            // updated from a description that already carries them.
            currentOutletDescription.setPointType(currentRow, true);
            currentOutletDescription.IsMainPersonRouteOutlet = true;

            OutletDescription outletFromMemoryCache =
            	_outletMemoryCache.getByClientId(currentOutletDescription.ClientAddressId);

            //если не нашли, то будем добавлять
            if(outletFromMemoryCache != null)//уже существует ТТ
            {
            	// The same object stays in the cache but is removed and re-created, so it gets a
            	// fresh marker in its new style.
            	outletFromMemoryCache.updateFromDescription(currentOutletDescription);
            	
                _outletMemoryCache.remove(currentOutletDescription.ClientAddressId);
                
                createMarker(outletFromMemoryCache);
            	
            }else
            {
            	createMarker(currentOutletDescription);
            }
        }
    }

    //------------------------------------------------------------------------------------------//
	//-------------------- Грузим ТТ по фильтрам --------------------------------------------//
    //------------------------------------------------------------------------------------------//
    /**
     *  Добавить ТТ, отобранные по фильтрам, - в кэш, и перерисовать, если уже были нарисованы
     * @param outletData
     * @throws Exception 
     */  
    public void loadFilteredOutletsFromDataItem(DataItem outletData) throws Exception
    {
        if(outletData == null)
            return;

        for (int i = 0; i < outletData.getRowsCount(); i++)
        {
        	DataRow currentRow = outletData.getDataRow(i);
        	OutletDescription currentOutletDescription = OutletDescription.createDescriptionFromDataRow(currentRow);
            
            if(currentOutletDescription == null) continue;

            OutletDescription outletFromMemoryCache =
            _outletMemoryCache.getByClientId(currentOutletDescription.ClientAddressId);
            
            //если не нашли, то будем добавлять
            if(outletFromMemoryCache != null)
            {//уже существует ТТ
            	// Same as for route points: update in place, then remove and recreate from the
            	// cached object.
            	outletFromMemoryCache.updateFromDescription(currentOutletDescription);
            	
                _outletMemoryCache.remove(currentOutletDescription.ClientAddressId);
                
                createMarker(outletFromMemoryCache);//with recreate

            }else//нет такой ТТ в кэше
            {
            	createMarker(currentOutletDescription);
            }
        }
    }
    /**
     *  Функция-загрузчик ВСЕХ ТТ на map
     *  @param outletData
     *  @throws Exception
     */
    public void loadOutletsFromDataItem(DataItem outletData) throws Exception
    {
        // Nothing loads unless the "all outlets" filter is selected.
        if(outletData == null
        	|| outletData.getRowsCount() == 0
        	|| !_outletController.isAllOutletFilterSelected()
            )
            return;

        for (int i = 0; i < outletData.getRowsCount(); i++)
        {
        	DataRow dr = outletData.getDataRow(i);
            
            // Goes through createMarker(DataRow), so cached route points keep their marker and
            // only their data is refreshed.
            createMarker(dr);
        }
    }
    
    /**
     *  Функция-загрузчик ВСЕХ ТТ на map из таблицы
     */
    public void loadOutletsFromDataTable(DataTable outletData) throws Exception
    {
        // Same rules as loadOutletsFromDataItem, for a DataTable source.
        if(outletData == null || outletData.Rows().size() == 0 || !_outletController.isAllOutletFilterSelected())
            return;

        for (int i = 0; i < outletData.Rows().size(); i++)
        {
        	DataRow dr = outletData.Rows().get(i);
            createMarker(dr);
        }
    }
    
}
