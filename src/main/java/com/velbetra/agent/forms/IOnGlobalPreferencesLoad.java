package com.velbetra.agent.forms;

/**
 * Both methods can fire in one pass when saving the config fails.
 */
public interface IOnGlobalPreferencesLoad {
    /**
     * Сигнализирует успешном чтении настроек
     * @param success - успешность применения всх настроек без ошибок
     * @param dataSchemeChange - признак обновления схемы базы данных
     */
    public void successLoadingPreferences(boolean success, boolean dataSchemeChange);
    public void errorLoadingPreferences(String errorDesc);
}
