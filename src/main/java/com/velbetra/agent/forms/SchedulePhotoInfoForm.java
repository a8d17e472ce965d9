/*
 * Drives a grid of info rows for a scheduled visit, where each row's InfoValue flag marks whether
 * a photo exists. When the photo-taking form leaves SchedulePhotoSaved set to 1 in the shared form
 * context, the next grid refresh consumes that flag and writes InfoValue = 1 for the current row.
 * Deleting a photo works in the opposite direction. It asks for confirmation, queues a
 * DeleteVisitPhoto sync command, drops the cached thumbnail and full image, and writes InfoValue =
 * 0. Both writes try an update first and insert only when no row was affected. Rows without a
 * photo show a placeholder image column.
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

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.ImageManager.OnGridGetImageCellColumnInfo;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import java.io.File;
import java.util.UUID;

public class SchedulePhotoInfoForm extends BaseGrid implements OnGridGetImageCellColumnInfo, OnGridRefreshedListener {
    /**
     * Global client parameters; only OnlineCachePath is read here, to locate the file cache.
     */
    private final Parameters globalData = MnGlobals.getInstance().Pars;
    TextView comment;
    /**
     * Created in onCreated; commands placed here are synchronised with the server later.
     */
    PersistentQueue syncCommandQueue;
    /**
     * File-backed image cache shared with the photo-taking form, which stores the same images
     * under row-derived keys.
     */
    private CacheProvider cacheProvider;

    @Override
    public void onResolveView() {
        super.onResolveView();
        // The comment label is forced visible and filled with the client address for this form.
        comment = (TextView) findViewById(R.id.comment);
        comment.setVisibility(View.VISIBLE);
        CmnUtil.assignAddressLabel(this, comment);
    }

    private FormManager.RefreshHandle onBeforeInitializeElement = new FormManager.RefreshHandle() {

        @Override
        public void onRefreshEvent(FormElement element) throws Exception {
            if (!CmnUtil.IsNullOrEmpty(formContext.get("SchedulePhotoSaved")) && formContext.get("SchedulePhotoSaved").toString().equalsIgnoreCase("1")) {
                formContext.remove("SchedulePhotoSaved");
                onPhotoSaved();
            }
        }
    };

    @Override
    public void onCreated() {
        // Registering both listeners lets the grid swap image columns per row and report
        // refreshes, which is when a pending saved photo is recorded.
        dataGrid.setOnGridGetImageCellColumnInfoListener(this);
        dataGrid.setOnGridRefreshedListener(this);
        try {
            syncCommandQueue = new PersistentQueue();
            // If either construction throws, the error is only logged and the field stays null.
            cacheProvider = new FileCacheProvider(new File(globalData.OnlineCachePath), new DataMapper());
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
        }
    }

    public void onDeletePhoto(FormElement feBelong) throws Exception {
        // With an empty grid there is no current row to take the key and flag from.
        if (dataGrid.getRowsCount() == 0) return;
        Object fileId = dataGrid.dataItem.getField("InfoValue");
        if (CmnUtil.IsNullOrEmpty(fileId)) return;
        // Only a flag equal to 1 (photo present) leads on to the confirmation dialog; empty or
        // other values return silently.
        if ((Double) fileId != 1) return;
        CmnUtil.showAlertDialog(this,
                formManager.str("dbr_Schedule_DeletePhotoQuestion"),
                new CmnUtil.DialogCallback() {
                    @Override
                    public void onDialogSelect(boolean isSuccess) {
                        if (isSuccess) performDelete();
                    }
                });
    }

    protected void performDelete() {
        try {
            // The row key identifies the photo on the server side.
            DataKey imageKey = new DataKey(dataGrid.dataItem.getRowAsKey());
            // server sync
            OnSyncCommand command = OnSyncCommandCreator.CreateCommand("DeleteVisitPhoto");
            // Each command gets a fresh random key, so repeated deletes queue separate commands.
            command.setKey(UUID.randomUUID());
            command.addKey(imageKey, false);
            syncCommandQueue.placeSyncCommand(command);
            // remove from cache
            DataKey cacheKey = new DataKey(dataGrid.dataItem.getKey());
            // The cache key is the row key plus ColumnId and ImageType; the same object is reused,
            // so changing ImageType to Thumbnail and then Image removes both cached variants.
            cacheKey.set("ColumnId", "InfoValueImage");
            cacheKey.set("ImageType", "Thumbnail");
            cacheProvider.remove(cacheKey);
            cacheKey.set("ImageType", "Image");
            cacheProvider.remove(cacheKey);
            // reset photo flag in local db
            MADataContext dataContext = new MADataContext();
            dataContext.setKey(dataGrid.dataItem.getRowAsKey());
            dataContext.set("InfoValue", 0);
            // SV workplaces use the alternative resource pair with the 1 suffix; every other
            // context uses the plain resources.
            String updateResource = CmnUtil.isSVWorkPlace(formContext) ? "InfoFormRow.Update1" : "InfoFormRow.Update";
            String insertResource = CmnUtil.isSVWorkPlace(formContext) ? "InfoFormRow.Add1" : "InfoFormRow.Add";
            DataItem update = formContext.getDataItem(updateResource);
            int res = update.refreshNonQuery(dataContext);
            // Zero affected rows means no local row exists yet, so the same context (key plus
            // InfoValue 0) is inserted instead.
            if (res == 0) {
                DataItem insert = formContext.getDataItem(insertResource);
                insert.refreshNonQuery(dataContext);
            }

            // The refresh makes onGridGetImageCellColumnInfo see the new 0 flag and show the
            // create placeholder.
            dataGrid.refresh();

        } catch (Exception ex) {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    @Override
    public ColumnInfo onGridGetImageCellColumnInfo(ColumnInfo columnInfo, int actualRow) {
        if (columnInfo.Name.equalsIgnoreCase("InfoValueImage")) {
            Object fileId = dataGrid.dataItem.getField("InfoValue", actualRow);
            // The flag is tested as text. For example, 0.0 becomes "0.0" and starts with "0", so
            // the placeholder column is used, while 1.0 falls through to null, leaving the column
            // unchanged.
            if (CmnUtil.IsNullOrEmpty(fileId) || fileId.toString().startsWith("0")) {
                return dataGrid.dataItem.getColumnInfo("ImageForCreate");
            }
        }
        return null;
    }

    private void onPhotoSaved() {
        MADataContext dataContext = new MADataContext();
        dataContext.setKey(dataGrid.dataItem.getRowAsKey());
        // SavedInfoTypeId comes from the form context alongside the saved flag and is written with
        // InfoValue = 1 to the current row.
        dataContext.set("InfoTypeId", formContext.get("SavedInfoTypeId"));
        dataContext.set("InfoValue", 1);
        String updateResource = CmnUtil.isSVWorkPlace(formContext) ? "InfoFormRow.Update1" : "InfoFormRow.Update";
        String insertResource = CmnUtil.isSVWorkPlace(formContext) ? "InfoFormRow.Add1" : "InfoFormRow.Add";
        try {
            DataItem update = formContext.getDataItem(updateResource);
            int res = update.refreshNonQuery(dataContext);

            if (res == 0) {
                DataItem insert = formContext.getDataItem(insertResource);
                insert.refreshNonQuery(dataContext);
            }

            // This refresh fires the grid listeners again; the flag has already been removed, so
            // onPhotoSaved does not run a second time.
            dataGrid.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(this, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    private void savePhotoAfterGridRefresh() {
        if (!CmnUtil.IsNullOrEmpty(formContext.get("SchedulePhotoSaved")) && formContext.get("SchedulePhotoSaved").toString().equalsIgnoreCase("1")) {
            // The flag is removed before onPhotoSaved so that the refresh it triggers finds
            // nothing to process. The photo-taking form stores the integer 1, whose text is "1".
            formContext.remove("SchedulePhotoSaved");
            onPhotoSaved();
        }
    }

    @Override
    public void onGridDataRefreshed() {
        // Both data and view refreshes check for a pending saved photo, whichever one the grid
        // reports first.
        savePhotoAfterGridRefresh();
    }

    @Override
    public void onGridViewRefreshed() {

        savePhotoAfterGridRefresh();
    }

    @Override
    public void onGridRefreshed() {
    }
}
