/*
 * Carries an image id and a file name across Android parcels, and can be rebuilt from the parcel
 * it was written to.
 */
package com.velbetra.agent.forms.dataServices;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoDataHandle implements Parcelable{
	   public int imageId;
	   public String fileName;

	   public PhotoDataHandle() {}

	   /**
	    * Reads int then string, the same order writeToParcel writes them; changing either side
	    * alone makes the id and name be read wrongly.
	    */
	   public PhotoDataHandle(Parcel source) {
	      imageId = source.readInt();
	      fileName = source.readString();
	   }

	   @Override
	   public int describeContents() {
	      return 0;
	   }

	   @Override
	   public void writeToParcel(Parcel dest, int flags) {
	      dest.writeInt(imageId);
	      dest.writeString(fileName);
	   }

	   /**
	    * Android's Parcelable contract looks up this static CREATOR field to rebuild instances and
	    * arrays from a parcel.
	    */
	   public static final Parcelable.Creator<PhotoDataHandle> CREATOR = new Parcelable.Creator<PhotoDataHandle>() {
	      @Override
	      public PhotoDataHandle createFromParcel(Parcel source) {
	         return new PhotoDataHandle(source);
	      }

	      @Override
	      public PhotoDataHandle[] newArray(int size) {
	         return new PhotoDataHandle[size];
	      }
	   };
	}
