package com.velbetra.agent.forms;

/**
 * Отображение фотографии товара
 */
public class WareImageView extends PhotoView {

}
