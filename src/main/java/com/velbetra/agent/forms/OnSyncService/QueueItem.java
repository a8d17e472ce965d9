/*
 * Plain holder for one UploadQueue row, filled by PersistentQueue when placing and reading queue
 * items.
 */
package com.velbetra.agent.forms.OnSyncService;

public class QueueItem {
	
	public int Priority;
	public int Status;
	public String Id;
	public String Title;
	public byte[] data; // Raw command bytes
	public String FileName;
	public String Description;
	public byte[] DescriptionImage;
	public String DescriptionResource;
	
  	
}
