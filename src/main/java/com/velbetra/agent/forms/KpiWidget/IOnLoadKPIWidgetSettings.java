package com.velbetra.agent.forms.KpiWidget;

/**
 * вью грузит нужные настройки и возвращает с помощью этого перехватчика эзультат
 *
 */
public interface IOnLoadKPIWidgetSettings {

	/**
	 * Called when the view has finished loading its settings.
	 */
	public void successSettingsLoad();

	/**
	 * Called when loading fails; errorText describes the failure.
	 */
	public void errorSettingsLoad(String errorText);
}
