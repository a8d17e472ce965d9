/*
 * Sends claim photos to the server through a persistent sync queue and fetches remote photos with
 * direct online commands. uploadClaimPhoto turns each current photo handle into one upload command
 * and places it in the queue. requestThumbnails asks for an image id list unless the key refers to
 * own photos. Its reply yields sorted thumbnail and full-image handle lists, and each thumbnail
 * not yet in the cache is requested separately. The request methods store the adapters that the
 * asynchronous reply callbacks later refresh after saving received bytes to the cache.
 */
package com.velbetra.agent.forms.dataServices;

import Common.CmnUtil;

import BradeRio.Infrastructure.ConnectorException;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ByteArrayWrap;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.support.v4.view.PagerAdapter;
import android.widget.BaseAdapter;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class PhotoUploaderService extends BaseDataService {

    private final PhotoFileService photoFileService;
    private PersistentQueue persistentQueue;

    /**
     * The three server method names come from the constructor, so the same upload and download
     * logic runs against whichever commands the caller names.
     */
    public final String GET_IMAGE_BY_ID;
    public final String GET_IMAGE_ID_LIST;
    public final String UPLOAD_PHOTO;

    private DataKey dataKey;
    /**
     * Both adapters are read from these fields when a reply arrives, not captured at request time,
     * so a late reply to an earlier request refreshes whichever adapters the latest calls
     * registered.
     */
    private BaseAdapter remotePhotoAdapter;
    private PagerAdapter pageAdapter;
    /**
     * Full-size image handles from the most recent image id list reply; null until the first reply
     * is processed, and replaced by each later one.
     */
    private ArrayList<PhotoDataHandle> imageList;

    public PhotoUploaderService(OnSyncDirectConnector connector, PhotoFileService photoFileService,
                                String getImageListMethod, String getImageMethod, String uploadPhotoMethod) {
        super(connector);
        this.GET_IMAGE_BY_ID = getImageMethod;
        this.GET_IMAGE_ID_LIST = getImageListMethod;
        this.UPLOAD_PHOTO = uploadPhotoMethod;
        this.photoFileService = photoFileService;

        // A failing queue constructor is only logged, which leaves persistentQueue null, and
        // getPersistentQueue then returns null.
        try {
            persistentQueue = new PersistentQueue();
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

    public PersistentQueue getPersistentQueue() {
        return persistentQueue;
    }

    //add photo to PQ
    public void uploadClaimPhoto(DataKey claimKey, int uploadMode) throws IOException,
            OnSyncException, jsqlite.Exception {

        ArrayList<PhotoHandle> photoArrayList;
        DataKey queueKey = new DataKey(claimKey);

        photoArrayList = photoFileService.getCurrentPhotoHandles();

        for (final PhotoHandle photoHandle : photoArrayList) {

            //set unique key for queue
            queueKey.set("ImageIndex", UUID.randomUUID().toString());

            // One upload command per photo; the full photo and its thumbnail are each attached
            // twice, once as a file name and once as file content.
            final OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(UPLOAD_PHOTO);

            cmd.addKey(queueKey, true);
            cmd.addParameter(ParamConverter.getByValue("PhotoDataFileName", photoHandle.claimPhotoFile.getName()));
            cmd.addParameter(ParamConverter.getByValue("ThumbPhotoDataFileName", photoHandle.thumbPhotoFile.getName()));

            cmd.addParameter(ParamConverter.getByValue("PhotoData", photoHandle.claimPhotoFile));
            cmd.addParameter(ParamConverter.getByValue("ThumbPhotoData", photoHandle.thumbPhotoFile));

            //add description for different constants
            switch (uploadMode) {
                // Complaint responses carry Response=1 and a description built from the key's
                // PointId; a missing PointId leaves an empty code in the text.
                case INT_IS_COMPLAIN_RESPONSE: {
                    cmd.addParameter(ParamConverter.getByValue("Response", 1));
                    String pointCode = CmnUtil.EmptyString;
                    Object pointCodeObj = claimKey.getValue("PointId");
                    if (pointCodeObj != null) pointCode = pointCodeObj.toString();
                    cmd.setDescription(
                            String.format(MnGlobals.str("dbr_ResponseComplain"), pointCode), true
                    );
                    cmd.setDescriptionImage(
                            CmnUtil.getBytesFromFile(photoHandle.thumbPhotoFile), true
                    );
                    break;
                }
                case INT_AUDIT_PHOTO_UPLOAD: {

                    // Audit uploads are described by ware, client address and plan date, each left
                    // empty when the key lacks that value.
                    String caStr = CmnUtil.EmptyString;
                    String wStr = CmnUtil.EmptyString;
                    String dStr = CmnUtil.EmptyString;
                    Object caObj = claimKey.getValue("ClientAddressId");
                    if (caObj != null) caStr = caObj.toString();
                    Object wObj = claimKey.getValue("WareId");
                    if (wObj != null) wStr = wObj.toString();
                    Object dObj = claimKey.getValue("PlanDate");
                    if (dObj != null) {
                        dStr = dObj.toString();
                        // Only the part before the first "T" is kept, so a value "dayTtime" shows
                        // as "day"; a value with no "T" is kept whole.
                        int indx = dStr.indexOf("T");
                        if (indx != -1) dStr = dStr.substring(0, indx);
                    }

                    cmd.setDescription(String.format(MnGlobals.str("dbr_Audit_QueueDescription"), wStr, caStr, dStr), true);
                    cmd.setDescriptionImage(
                            CmnUtil.getBytesFromFile(photoHandle.thumbPhotoFile), true
                    );
                    // Only audit uploads set a file name on the command, and it is the thumbnail's
                    // name.
                    cmd.setFileName(photoHandle.thumbPhotoFile.getName(), true);
                    break;
                }
                // Any other mode queues the command with no description, preview image or file
                // name.
                default:
                    break;

            }
            persistentQueue.placeSyncCommand(cmd);
        }

    }

    /**
     * Same request without the Response flag.
     */
    public void requestThumbnails(DataKey dataKey, BaseAdapter claimRemotePhotoAdapter) throws IOException, OnSyncException, ConnectorException {
        requestThumbnails(dataKey, claimRemotePhotoAdapter, false);
    }

    public void requestThumbnails(final DataKey dataKey, BaseAdapter claimRemotePhotoAdapter, boolean isResponse) throws IOException, OnSyncException, ConnectorException {

        // Key and adapter are stored even when the check below skips the request.
        this.dataKey = dataKey;
        this.remotePhotoAdapter = claimRemotePhotoAdapter;

        // Keys for which photoFileService reports own photos send no list request, so no
        // thumbnails are downloaded for them here.
        if (!photoFileService.isOwnPhoto(dataKey)) {
            final OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(GET_IMAGE_ID_LIST);
            cmd.addKey(dataKey, false);
            if (isResponse) {
                cmd.addParameter(ParamConverter.getByValue("Response", 1));
            }
            // The reply reaches commandReceived, which starts the thumbnail downloads; their
            // exceptions are only printed.
            connector.ExecOnlineCommand(cmd, new OnSyncDirectConnector.OnSyncClientDirect() {
                @Override
                public void commandReceived(OnSyncCommand command) {
                    try {
                        downloadThumbnails(command, dataKey);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OnSyncException e) {
                        e.printStackTrace();
                    } catch (ConnectorException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void commandError(Object key, final Exception exception) {
                    // List errors go to the connector's default handling, unlike single image
                    // errors, which are only logged.
                    connector.doDefaultProcessing(exception);
                }

                @Override
                public void progressMax(Long maxValue) {
                }

                @Override
                public void progressCurrent(Long currentValue) {
                }
            }, true);
        }
    }

    private void downloadThumbnails(OnSyncCommand command, DataKey requestKey) throws IOException, OnSyncException, ConnectorException {
        // The reply must carry an ImageIdList DataTable; both handle lists come from its rows, one
        // from the thumbnail columns and one from the full-image columns.
        DataTable imageIdListTable =
                (DataTable) command.getParamsDictionary().get("ImageIdList").getObjectValue();

        ArrayList<PhotoDataHandle> thumbList = getPhotoDataList(imageIdListTable, "ThumbnailDataIntId", "ThumbnailFileName");
        imageList = getPhotoDataList(imageIdListTable, "ImageDataIntId", "ImageFileName");

        // Only thumbnails are fetched here, one command each in sorted file name order; full
        // images wait for requestImage.
        for (PhotoDataHandle handle : thumbList) {
            downloadSingleImage(handle, requestKey);
        }
    }

    private void downloadSingleImage(PhotoDataHandle handle, final DataKey requestKey) throws OnSyncException, IOException, ConnectorException {

        // A file already cached for the request's key is not requested again.
        if (!photoFileService.isInCache(requestKey, handle.fileName)) {
            final OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(GET_IMAGE_BY_ID);
            cmd.addKey(requestKey, false);
            // The server picks the image by the row's integer id sent as BSDataIntId, under the
            // caller's key.
            cmd.addParameter(ParamConverter.getByValue("BSDataIntId", handle.imageId));
            connector.ExecOnlineCommand(cmd, new OnSyncDirectConnector.OnSyncClientDirect() {
                @Override
                public void commandReceived(OnSyncCommand command) {
                    ByteArrayWrap binaryData = (ByteArrayWrap) command.getParamsDictionary().get("BinaryData").getObjectValue();
                    // The file is stored under the FileName from the reply, not the handle's name
                    // used in the cache check.
                    String fileName = (String) command.getParamsDictionary().get("FileName").getObjectValue();
                    try {
                        photoFileService.storePhotoToCache(requestKey, binaryData.byteData, fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Adapters are notified even when storing the file failed.
                    if (remotePhotoAdapter != null) remotePhotoAdapter.notifyDataSetChanged();
                    if (pageAdapter != null) pageAdapter.notifyDataSetChanged();
                }

                @Override
                public void commandError(Object key, final Exception exception) {
                    // Download errors are only logged, without the connector's default handling
                    // used for the list request.
                    if (exception != null) {
                        LogHelper.ExceptionWrite(exception);
                    }
                }

                @Override
                public void progressMax(Long maxValue) {
                }

                @Override
                public void progressCurrent(Long currentValue) {
                }
            }, false);
        }
    }

    /**
     * Downloads one full-size image and registers the pager adapter that its reply refreshes;
     * exceptions are printed and not thrown, so the caller learns nothing of a failure.
     */
    public void requestImage(DataKey claimKey, PhotoDataHandle handle, PagerAdapter imagePagerAdapter) {
        this.dataKey = claimKey;
        this.pageAdapter = imagePagerAdapter;
        try {
            downloadSingleImage(handle, claimKey);
        } catch (OnSyncException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConnectorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every row must hold a String in the file name column and an Integer in the id column, or the
     * casts throw. The list is sorted by file name, and rows with a null name sort first.
     */
    private ArrayList<PhotoDataHandle> getPhotoDataList(DataTable dt, String imageIdFieldName, String fileNameFieldName) {
        ArrayList<PhotoDataHandle> handleList = new ArrayList<PhotoDataHandle>();
        for (DataRow dataRow : dt.Rows()) {
            PhotoDataHandle handle = new PhotoDataHandle();
            handle.fileName = (String) dataRow.getByName(fileNameFieldName);
            handle.imageId = (Integer) dataRow.getByName(imageIdFieldName);
            handleList.add(handle);
        }
        // compareTo is case-sensitive, so "B.jpg" sorts before "a.jpg".
        Collections.sort(handleList, new Comparator<PhotoDataHandle>() {
            @Override
            public int compare(PhotoDataHandle lhs, PhotoDataHandle rhs) {
                if (lhs.fileName == null) return (rhs.fileName == null) ? 0 : -1;
                return (rhs.fileName == null) ? 1 : lhs.fileName.compareTo(rhs.fileName);
            }
        });
        return handleList;
    }

    /**
     * Values accepted for uploadMode in uploadClaimPhoto; any other value queues an undescribed
     * command.
     */
    public static final int INT_IS_COMPLAIN_RESPONSE = 0;
    public static final int INT_AUDIT_PHOTO_UPLOAD = 1;

    public ArrayList<PhotoDataHandle> getImageHandles() {
        return imageList;
    }

}
