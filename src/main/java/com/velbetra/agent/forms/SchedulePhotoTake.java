/*
 * Captures a camera photo for a scheduled visit and hands it over for server upload instead of
 * storing it directly. Saving reads two sections from the lblSettings element's extended
 * properties. ImageKey is a semicolon list of form-context fields that form the image key, and
 * ImageRules holds the parameter names. It then queues an UploadVisitPhoto command and caches the
 * full image and the thumbnail. Finally it sets SchedulePhotoSaved to 1 in the form context, which
 * the info form reads to mark its row as having a photo.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import BradeRio.Infrastructure.CacheProvider;
import BradeRio.Infrastructure.DataMapper;
import BradeRio.Infrastructure.FileCacheProvider;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.text.format.DateFormat;
import android.widget.TextView;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class SchedulePhotoTake extends TakeCameraPicture {
    private final Parameters globalData = MnGlobals.getInstance().Pars;
    CacheProvider cacheProvider;
    FormElement feSettings;
    PersistentQueue persistentQueue = null;
    TextView lblSettings;
    public SchedulePhotoTake() {
        CloseAfterSave = true;
    }

    @Override
    public void onResolveView() {
        super.onResolveView();
        lblSettings = new TextView(this);
    }

    @Override
    protected void onCreated() {
        super.onCreated();
        if (formActionBar != null)
            formActionBar.hide();
        cacheProvider = new FileCacheProvider(new File(globalData.OnlineCachePath), new DataMapper());
        // May be null when the form layout has no such element; checkSettingsSection reports that
        // case.
        feSettings = formManager.getElementByName("lblSettings");
    }

    @Override
    protected boolean savePhoto() {
        // Returns true whether or not the command was placed; problems show up only as alerts or
        // log entries.
        placeServiceCommand();
        return true;
    }

    private void placeServiceCommand() {
        if (!checkSettingsSection("ImageKey")) return;
        if (!checkSettingsSection("ImageRules")) return;

        String strKey = feSettings.extProperties.get("ImageKey").toString();
        // String.split drops trailing empty strings, so a value like ";" yields length 0 and
        // triggers the alert below.
        String[] arrImageKeyFields = strKey.split(";");
        if (arrImageKeyFields.length == 0) {
            CmnUtil.showAlertMessage(this, "ImageKey section is empty.");
            return;
        }
        strKey = feSettings.extProperties.get("ImageRules").toString();
        HashMap<String, String> imageRules = CmnUtil.parsParams(strKey, ";", ">");
        // A missing or empty Image or Thumbnail rule falls back to its own name, so later lookups
        // never return null.
        if (!imageRules.containsKey("Image") || CmnUtil.IsNullOrEmpty(imageRules.get("Image")))
            imageRules.put("Image", "Image");
        if (!imageRules.containsKey("Thumbnail") || CmnUtil.IsNullOrEmpty(imageRules.get("Thumbnail")))
            imageRules.put("Thumbnail", "Thumbnail");

        // create keys
        DataKey imageKey = new DataKey();
        for (String item : arrImageKeyFields) {
            // ImageType is only reserved here with a null value and filled in per cached variant
            // below; every other listed field takes its value from the form context.
            if (item.equalsIgnoreCase("ImageType")) {
                imageKey.set("ImageType", null);
            } else {
                imageKey.set(item, formContext.get(item));
            }
        }

        String address = (formContext.get("ClientAddressId") == null) ? CmnUtil.EmptyString : formContext.get("ClientAddressId").toString();
        String dt = CmnUtil.EmptyString;
        // The file-name date is used only for a real Date value and is formatted as yyyy-MM-dd.
        // With no address and no Date, the name becomes "SP__".
        if (formContext.get("PlanDate") != null && formContext.get("PlanDate") instanceof Date) {
            Date d = (Date) formContext.get("PlanDate");
            dt = DateFormat.format("yyyy-MM-dd", d).toString();
        }
        String dtDescr = CmnUtil.EmptyString;
        // Unlike the file-name date, the description accepts any non-null PlanDate and shows it in
        // its display form.
        if (formContext.get("PlanDate") != null) dtDescr = CmnUtil.ValueToVisibleString(this, formContext.get("PlanDate"));

        String description = String.format(formManager.str("dbr_SchedulePhoto_QueueDescription"), address, dtDescr);
        String fileName = String.format("SP_%s_%s", address, dt);
        try {
            // for server synchronization
            OnSyncCommand persistCommand = OnSyncCommandCreator.CreateCommand("UploadVisitPhoto");
            persistCommand.setKey(UUID.randomUUID());
            persistCommand.addKey(imageKey, false);
            // The full photo bytes travel under the parameter name taken from the Image rule. The
            // same name is registered below as the file data link.
            persistCommand.addParameter(ParamConverter.getByValue(imageRules.get("Image").toString(), arrPhoto));
            persistCommand.addParameter(ParamConverter.getByValue("FileName", fileName));
            persistCommand.addParameter(ParamConverter.getByValue("FileExtension", "jpg"));

            persistCommand.setDescription(description, true);
            persistCommand.setDescriptionImage(arrThumb, false);
            persistCommand.setFileDataLinkParamName(imageRules.get("Image").toString(), true);
            persistCommand.setFileName(fileName + ".jpg", false);

            // ImageType is changed only if ImageKey listed it; otherwise both cache entries are
            // saved under the same key.
            if (imageKey.containsKey("ImageType")) imageKey.set("ImageType", "Image");
            OnSyncCommand persEndCommand = OnSyncCommandCreator.CreateCommand("CacheNewPhoto");
            persEndCommand.addKey(imageKey, true);
            persEndCommand.addParameter(ParamConverter.getByValue("Image", arrPhoto));
            cacheProvider.saveToCache(imageKey, persEndCommand);

            if (imageKey.containsKey("ImageType")) imageKey.set("ImageType", "Thumbnail");
            persEndCommand = OnSyncCommandCreator.CreateCommand("CacheNewPhoto");
            persEndCommand.addKey(imageKey, true);
            persEndCommand.addParameter(ParamConverter.getByValue("Image", arrThumb));
            cacheProvider.saveToCache(imageKey, persEndCommand);

            // save command to queue
            if (persistentQueue == null) persistentQueue = new PersistentQueue();
            persistentQueue.placeSyncCommand(persistCommand);

            // Both flags are set only after the command is queued; an exception skips them, so the
            // info form does not mark the row.
            photoSaved = true;

            formContext.set("SchedulePhotoSaved", 1);

        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
        }
    }

    private boolean checkSettingsSection(String settingsSection) {
        // A missing settings element or a missing or empty section shows an alert and stops the
        // save.
        if (feSettings == null) {
            CmnUtil.showAlertMessage(this, "Settings element for photo saving not found.");
            return false;
        }
        if (!feSettings.extProperties.containsKey(settingsSection) || CmnUtil.IsNullOrEmpty(feSettings.extProperties.get(settingsSection))) {
            CmnUtil.showAlertMessage(this, settingsSection + " section not set.");
            return false;
        }
        return true;
    }
}
