package com.velbetra.agent.forms;

/**
 * Интерфейс для базовых форм имеющих кнопки (ОК, отмена и др.)
 */

public interface IMnBaseForm {

    /**
     * Cancel action; the only method forms implementing this must provide.
     */
    void returnCancel();
}
