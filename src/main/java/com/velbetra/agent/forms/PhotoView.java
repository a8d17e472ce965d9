/*
 * Full-screen zoomable image viewer whose behavior is set by extended properties on a form element
 * named lblSettings. Orientation picks landscape or portrait. Mode picks the image source: DB
 * loads the image at once from a form data item, while any other mode shows a wait image. In
 * OnSync mode the form waits until the online service connects and then requests the image by key.
 * Sync results go through a file cache keyed by the image key, and the controller reports the
 * outcome through commandReceived or commandError. Without the settings element no controller is
 * created and nothing loads.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import BradeRio.Infrastructure.CacheProvider;
import BradeRio.Infrastructure.DataMapper;
import BradeRio.Infrastructure.FileCacheProvider;
import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.ImageManager.GridImageAsyncDisplayerFromService;
import com.velbetra.agent.Controls.GridControls.ImageManager.GridImageManager;
import com.velbetra.agent.Controls.TouchImageView;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnlineServiceController;

import java.io.File;

public class PhotoView extends MnBaseForm implements OnlineServiceController.OnSyncClient
{
    private final Parameters globalData = MnGlobals.getInstance().Pars;
    TouchImageView photoView;
    TextView lblSettings;
    ImageView waitImage;
    FormElement feSettings;
    private OnlineServiceController onlineServiceController;
    /**
     * File-backed cache under OnlineCachePath, handed to the controller and also read directly in
     * loadImageFromSyncService.
     */
    private CacheProvider cacheProvider;

    public PhotoView()
    {
        layoutId = R.layout.photo_view;
    }

    @Override
    protected void onResolveView()
    {
        photoView = (TouchImageView) findViewById(R.id.touch_viewer);
        lblSettings = (TextView) findViewById(R.id.settings);
        waitImage = (ImageView)findViewById(R.id.wait_image_view);
    }

    @Override
    protected void onCreated()
    {
        // Hides the status bar so the image fills the screen.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);

        feSettings = formManager.getElementByName("lblSettings");
        if (feSettings != null)
        {
            // Orientation is forced only when the property is set; any non-empty value other than
            // Landscape (compared case-insensitively) gives portrait.
            if (feSettings.extProperties.containsKey("Orientation") && !CmnUtil.IsNullOrEmpty(feSettings.extProperties.get("Orientation")))
            {
                if (feSettings.extProperties.get("Orientation").equalsIgnoreCase("Landscape"))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The controller and cache are created only when the settings element exists;
            // serviceConnected checks feSettings for the same reason.
            cacheProvider = new FileCacheProvider(new File(globalData.OnlineCachePath), new DataMapper());
            onlineServiceController = new OnlineServiceController(this, this, cacheProvider);

            // In DB mode the image loads now; otherwise the wait image stays until the sync
            // service answers.
            if (feSettings.extProperties.containsKey("Mode") && feSettings.extProperties.get("Mode").equalsIgnoreCase("DB"))
                loadImageFromDB();
            else
                waitImage.setVisibility(View.VISIBLE);
        }
    }

    private void loadImageFromDB()
    {
        String dbMethod = getLoadMethod();
        // Without a Method setting nothing is loaded and no message is shown.
        if (CmnUtil.IsNullOrEmpty(dbMethod))
            return;

        DataItem dataItem = formContext.getDataItem(dbMethod);
        try
        {
            // A failed refresh is reported but does not stop the method; the row and column checks
            // below then decide whether an image can be shown.
            dataItem.refresh();
        }
        catch (Exception e)
        {
            CmnUtil.showAlertMessage(this, e.toString());
            LogHelper.ExceptionWrite(e);
        }
        String imageFieldName = getImageDataField();
        // Field defaults to Image; an empty result or a missing column gives the not-found
        // message.
        if (dataItem.getRowsCount() == 0 || !dataItem.isColumnExist(imageFieldName))
        {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_ImageNotFound"));
            return;
        }

        setImage(GridImageManager.getDrawableFromCellData(dataItem.getField(imageFieldName), dataItem.getColumnInfo(imageFieldName)));
    }

    private void setImage(Drawable image)
    {
        photoView.setImageDrawable(image);
        // Caps zoom at a factor of 10.
        photoView.setMaxZoom(10f);
    }

    private void loadImageFromSyncService()
    {
        // ImageKey must be present and non-empty; checkSettingsSection shows an alert otherwise.
        if (!checkSettingsSection("ImageKey"))
            return;

        String dbMethod = getLoadMethod();
        if (CmnUtil.IsNullOrEmpty(dbMethod))
            return;

        // ImageKey is a semicolon-separated list of context field names, e.g. "ClientId;DocId"
        // builds a key with both fields, each taken from formContext. A value made only of
        // semicolons splits into an empty array, which the check below catches.
        String[] arrImageKeyFields = feSettings.extProperties.get("ImageKey").toString().split(";");
        if (arrImageKeyFields.length == 0)
        {
            CmnUtil.showAlertMessage(this, "ImageKey section is empty.");
            return;
        }

        DataKey imageKey = new DataKey();
        for (String fieldName : arrImageKeyFields)
            imageKey.set(fieldName, formContext.get(fieldName));

        // A cached command is reused without a service call. If it holds no decodable image, the
        // stale entry is removed and the image is requested again.
        OnSyncCommand cachedCmd = (OnSyncCommand) cacheProvider.fetchCachedResult(imageKey);
        if (cachedCmd != null)
        {
            Drawable image = GridImageAsyncDisplayerFromService.getImageFromSyncCommand(cachedCmd);
            if (image != null)
            {
                setLoadedImage(image);
                return;
            }
            else
            {
                cacheProvider.remove(imageKey);
            }
        }

        try
        {
            OnSyncCommand syncCmd = OnSyncCommandCreator.CreateCommand(dbMethod);
            syncCmd.addKey(imageKey, true);
            // The outcome arrives later through commandReceived or commandError.
            onlineServiceController.placeCommandCacheResult(syncCmd);
        }
        catch (Exception ex)
        {
            LogHelper.ExceptionWrite(ex);
            // Failures while building or placing the command go through the same error display as
            // service errors.
            commandError(imageKey, ex);
        }
    }

    /**
     * Returns false after showing an alert when the settings element is missing or the named
     * property is absent or empty.
     */
    private boolean checkSettingsSection(String settingsSection)
    {
        if (feSettings == null)
        {
            CmnUtil.showAlertMessage(this, "Settings element for photo view not found.");
            return false;
        }

        if (!(feSettings.extProperties.containsKey(settingsSection) && !CmnUtil.IsNullOrEmpty(feSettings.extProperties.get(settingsSection))))
        {
            CmnUtil.showAlertMessage(this, settingsSection + " section not set.");
            return false;
        }

        return true;
    }

    private String getLoadMethod()
    {
        // Returns the Method property, or an empty string when it is absent or empty, so callers
        // can test the result with IsNullOrEmpty.
        return feSettings.extProperties.containsKey("Method") && !CmnUtil.IsNullOrEmpty(feSettings.extProperties.get("Method")) ? feSettings.extProperties.get("Method") : CmnUtil.EmptyString;
    }

    private String getImageDataField()
    {
        return feSettings.extProperties.containsKey("Field") && !CmnUtil.IsNullOrEmpty(feSettings.extProperties.get("Field")) ? feSettings.extProperties.get("Field") : "Image";
    }

    @Override
    public void commandReceived(OnSyncCommand command)
    {
        // A reply without an image swaps the wait image for the not-found picture and alerts the
        // user.
        Drawable image = GridImageAsyncDisplayerFromService.getImageFromSyncCommand(command);
        if (image == null)
        {
            waitImage.setVisibility(View.VISIBLE);
            waitImage.setImageDrawable(getResources().getDrawable(R.drawable.image_not_found));
            CmnUtil.showAlertMessage(this, formManager.str("dbr_ImageNotFound"));
        }
        else
        {
            setLoadedImage(image);
        }
    }

    @Override
    public void commandError(Object key, Exception exception)
    {
        // The key argument is not used; only the exception text is shown.
        waitImage.setVisibility(View.VISIBLE);
        waitImage.setImageDrawable(getResources().getDrawable(R.drawable.image_not_found));
        CmnUtil.showAlertMessage(this, exception.toString());
    }

    @Override
    public void serviceConnected()
    {
        // With no settings element onCreated created no controller, so there is nothing to
        // request.
        if (feSettings == null)
            return;

        // Only OnSync mode loads here; DB mode has already loaded in onCreated.
        if (feSettings.extProperties.containsKey("Mode") && feSettings.extProperties.get("Mode").equalsIgnoreCase("OnSync"))
            loadImageFromSyncService();
    }

    @Override
    public void serviceDisconnected()
    {
    }

    private void setLoadedImage(Drawable image)
    {
        // Hides the wait image before showing the picture, for both cache hits and service
        // replies.
        waitImage.setVisibility(View.GONE);
        setImage(image);
    }
}
