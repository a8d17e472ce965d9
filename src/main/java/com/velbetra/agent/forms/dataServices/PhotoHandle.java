/*
 * Pairs a full-size photo file with its thumbnail file.
 */
package com.velbetra.agent.forms.dataServices;

import java.io.File;

public class PhotoHandle {
    File claimPhotoFile;
    File thumbPhotoFile;
}
