package SyncClient.SyncPacket;

import SyncClient.Common.SqlHelper;
import SyncClient.Common.SyncUtil;
import SyncClient.Interfaces.IPacketUserData;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

/**
 * Values taken from globals are captured when the instance is constructed, so create it just
 * before sending.
 */
public class StartSessionData implements IPacketUserData {

    // ТУТ - данные клиента и приложения - по ним сервер принимает решение, отпускать ли нас дальше

    // генерится в конструкторе при создании экземпляра, т.к. всегда должен содержать актуальные данные

    /// <summary>
    /// Код клиента - наверное, лучше передавать само значение (или его md5), чем
    /// указывать код клиента (поелику для разных клиентов уникальность кода
    /// может быть не соблюдена)
    /// </summary>
    private final String ClientId = MnGlobals.getInstance().Pars.ClientId;

    /// <summary>
    /// Код структуры данных
    /// </summary>
    private final String DataScheme = MnGlobals.getInstance().Pars.DataScheme;

    /// <summary>
    /// Режим текущей сессии
    /// </summary>
    public SyncSession.SessionModeEnum CurrentSessionMode = SyncSession.SessionModeEnum.Copy;

    /// <summary>
    /// Пароль для подключения к бизнес-ядру (если требуется)
    /// </summary>
    private final String Password = MnGlobals.getInstance().Pars.Password;

    /// <summary>
    /// Human-readable идентификатор предыдущей сессии (или пустой, если ее не было)
    /// </summary>
    public String PreviousSessionId = "";

    /// <summary>
    /// Версия БД
    /// </summary>
    private final String VelbetraDBVersion = SqlHelper.GetDBVersion();

    /// <summary>
    /// Версия ПО агента
    /// </summary>
    private final String VelbetraAgentVersion = MnGlobals.getInstance().Pars.VelbetraVersion;

    /// <summary>
    /// Серийный номер устройства
    /// </summary>
    private final String DeviceId = SyncUtil.GetDeviceSerialNumber();


    /**
     * Widths are 50+16+16+16+24+16+16+36 = 190 characters. Values are right-aligned with spaces,
     * and longer values are not cut, so they shift every later field. The session mode is written
     * by its enum name.
     */
    private final String dataFormat = "%1$50s%2$16s%3$16s%4$16s%5$24s%6$16s%7$16s%8$36s";
    private final String versionFormat = "%1$2s.%2$2s.%3$4s";

    public StartSessionData() {
    }


    public String GetRawData() {
        return String.format(
                dataFormat,

                ClientId,
                DataScheme,
                CurrentSessionMode,
                Password == null ? "" : Password,
                PreviousSessionId == null ? "" : PreviousSessionId,
                VelbetraDBVersion,
                getFormattedVelbetraAppVersion(),
                DeviceId
        );
    }

    public void SetRawData(String rawUserData) {
    }


    // Версия из трех частей дополняется нулями слева до ширины 2.2.4
    private String getFormattedVelbetraAppVersion() {
        // Splits on a literal dot. Trailing empty parts are dropped, so "1.2." counts as two
        // parts.
        String[] versionParts = VelbetraAgentVersion.split("\\.");
        // A version without exactly three parts is sent unchanged.
        if (versionParts.length != 3) {
            return VelbetraAgentVersion;
        }
        // Example: "1.2.3" formats to " 1. 2.   3", and the spaces become zeros, giving
        // "01.02.0003".
        return String.format(versionFormat, versionParts[0], versionParts[1], versionParts[2]).replace(' ', '0');
    }

}
