/*
 * Holds one sync command: a name, a scheme, and a map of typed parameters keyed by parameter name.
 * It also keeps a key and a group key, which stay local and are never written out. Callers fill
 * the map through addParameter, the named string and image setters, addKey or setExternalContext.
 * TransferCommandBuilder later writes the name, the scheme and every parameter not marked
 * skip-transfer. TransferCommandParser rebuilds an instance from a received command using the
 * public constructor and addParameter. Adding a parameter whose name is already present replaces
 * the earlier one.
 */
package BradeRio.onSyncCommands;

import BradeRio.Infrastructure.OnSyncException;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.OnSyncBytesParam;
import BradeRio.onSyncCommands.params.OnSyncStringParam;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataKey;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class OnSyncCommand {

    /**
     * These are the map keys under which the accessors below store and look up their parameters.
     */
    public static final String STR_DESCRIPTION_IMAGE_PARAM_NAME = "DescriptionImage";
    public static final String STR_DESCRIPTION_PARAM_NAME = "Description";
    public static final String STR_DESCRIPTION_RESOURCE_PARAM_NAME = "DescriptionResource";
    public static final String STR_FILEDATALINK_PARAM_NAME = "FileDataParamName";
    public static final String STR_FILEDATA_PARAM_NAME = "FileData";
    public static final String STR_FILEEXTENSION_PARAM_NAME = "FileExtension";
    public static final String STR_FILENAME_PARAM_NAME = "FileName";
    // constructor
    private OnSyncCommand(String name, String scheme) {
        // Both values are required, so a null name or scheme fails here rather than later when the
        // command is written out.
        if (name == null) {
            throw new IllegalArgumentException("name");
        }
        if (scheme == null) {
            throw new IllegalArgumentException("scheme");
        }
        this.name = name;
        this.scheme = scheme;
    }

    /**
     * The scheme is read from the global settings rather than passed in, so a command built by
     * TransferCommandParser gets the local scheme, not the received one.
     */
    public OnSyncCommand(String name) {
        this(name, MnGlobals.getInstance().Pars.OnlineSyncScheme);
    }

    /**
     * Returns a live view of the map's values in HashMap order, so parameters are not written in
     * the order they were added.
     */
    public final Iterable<IOnSyncParam> getParamsList() {
        return getParamsDictionary().values();
    }
    private String name;

    public final String getName() {
        return name;
    }
    private final HashMap<String, IOnSyncParam> context = new HashMap<String, IOnSyncParam>();

    /**
     * The result must match the filter in TransferCommandBuilder, which writes this count before
     * the parameters. For example, three parameters with one skipped gives 2, and exactly two are
     * written.
     */
    public final int getTransferedParamsCount() {
        int count = 0;
        for (IOnSyncParam param : context.values()) {
            if (!param.isSkipTransfer()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the backing map itself, so changes made through it change this command.
     */
    public final Map<String, IOnSyncParam> getParamsDictionary() {
        return context;
    }
    private String scheme;

    public final String getScheme() {
        return scheme;
    }



    /**
     * Set by setKey, or by addKey when useAsIdentificator is true, and never written by
     * TransferCommandBuilder.
     */
    private Object key;


    public final Object getKey() {
        return key;
    }

    /**
     * Set only through setGroup and, like key, not part of the transferred data.
     */
    private Object groupKey;


    public final Object getGroupKey() {
        return groupKey;
    }

    public final String getFileName() {
        return getStringParamValue(STR_FILENAME_PARAM_NAME);
    }

    public final void setFileName(String value, boolean skipTransfer) {
        addStringParam(STR_FILENAME_PARAM_NAME, value, skipTransfer);
    }

    public final String getDescription() {
        return getStringParamValue(STR_DESCRIPTION_PARAM_NAME);
    }

    public final void setDescription(String value, boolean skipTransfer) {
        addStringParam(STR_DESCRIPTION_PARAM_NAME, value, skipTransfer);
    }

    public final String getDescriptionResource() {
        return getStringParamValue(STR_DESCRIPTION_RESOURCE_PARAM_NAME);
    }

    public final void setDescriptionResource(String value, boolean skipTransfer) {
        addStringParam(STR_DESCRIPTION_RESOURCE_PARAM_NAME, value, skipTransfer);
    }

    public final void setFileDataLinkParamName(String value, boolean skipTransfer) {
        addStringParam(STR_FILEDATALINK_PARAM_NAME, value, skipTransfer);
    }

    public final String getStrFileDataLinkParamName() {
        return getStringParamValue(STR_FILEDATALINK_PARAM_NAME);
    }

    /**
     * Returns null when the name is absent or when its parameter is not an OnSyncStringParam, so a
     * non-string value stored under the same name reads as null.
     */
    private final String getStringParamValue(String paramName) {
        String result = null;
        IOnSyncParam param = getParamsDictionary().get(paramName);
        if (param != null && param instanceof OnSyncStringParam) {
            OnSyncStringParam sParam = (OnSyncStringParam) param;
            if (sParam != null) {
                result = sParam.getValue();
            }
        }
        return result;
    }

    /**
     * Any exception while building or adding the parameter is swallowed and reported only as
     * false. The public string setters discard this result.
     */
    private final boolean addStringParam(String paramName, String paramValue, boolean skipTransfer) {
        boolean result = false;
        try {
            IOnSyncParam param = ParamConverter.getByValue(paramName, paramValue);
            param.setSkipTransfer(skipTransfer);
            addParameter(param);
            result = true;
        } catch (Exception ex1) {
        }
        return result;
    }

    /**
     * Returns null when no OnSyncBytesParam is stored under the image name; otherwise it returns
     * the wrapped array itself.
     */
    public final byte[] getDescriptionImage() {
        byte[] result = null;
        IOnSyncParam param = getParamsDictionary().get(STR_DESCRIPTION_IMAGE_PARAM_NAME);
        if (param != null && param instanceof OnSyncBytesParam) {
            OnSyncBytesParam bParam = (OnSyncBytesParam) param;
            if (bParam != null) {
                result = bParam.getValue().byteData;
            }
        }
        return result;
    }

    /**
     * Unlike the string setters, this reports failure to the caller: false means nothing was
     * stored.
     */
    public final boolean setDescriptionImage(byte[] value, boolean skipTransfer) {
        boolean result = false;
        try {
            IOnSyncParam param = ParamConverter.getByValue(STR_DESCRIPTION_IMAGE_PARAM_NAME, value);
            param.setSkipTransfer(skipTransfer);
            addParameter(param);
            result = true;
        } catch (Exception ex1) {
        }
        return result;
    }

    /**
     * The map key is the parameter's own name, so a second parameter with the same name overwrites
     * the first.
     */
    public final void addParameter(IOnSyncParam param) {
        getParamsDictionary().put(param.getName(), param);
    }

    @Override
    public String toString() {
        return String.format("%1$s(%2$s)", getName(), getScheme());
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public void setGroup(Object key) {
        this.groupKey = key;
    }

    /**
     * Each key item becomes its own parameter named after the item's key, replacing any existing
     * parameter of that name. An exception from ParamConverter stops the loop and leaves the
     * earlier items added. The DataKey itself is kept only when useAsIdentificator is set.
     */
    public void addKey(DataKey key, boolean useAsIdentificator) throws OnSyncException, UnsupportedEncodingException {
        for( DataKey.KeyItem item: key.getKeyItems())
        {
            addParameter(ParamConverter.getByValue(item.key, item.value));
        }
        if (useAsIdentificator) {
            this.key = key;
        }
    }

    /**
     * Merges without overwriting: names already present keep their current parameter, and only
     * missing names are taken from ctx, as the same parameter objects.
     */
    public void setExternalContext(HashMap<String, IOnSyncParam> ctx) {
        for (String key : ctx.keySet())
            if (!context.containsKey(key))
                context.put(key, ctx.get(key));
    }
}
