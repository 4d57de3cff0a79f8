/*
 * Carries a label and a map of extras through an Android Parcel. writeToParcel writes the label
 * and then the map with writeValue, and CREATOR reads them back in that same order using this
 * class's class loader, so the two methods must stay in step.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class DataParcel implements Parcelable {

	public String label = null;
	public Map<String, Object> extras = null;

	public DataParcel(String label) {
		this.label = label;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.label);
		dest.writeValue(this.extras);
	}

	public static Creator<DataParcel> CREATOR = new Creator<DataParcel>() {

		@Override
		public DataParcel createFromParcel(Parcel in) {

			DataParcel data = new DataParcel();
			data.label = (String) in.readValue(DataParcel.class.getClassLoader());
			// Unchecked cast; the map's values come back as whatever types the parcel held.
			data.extras = (Map<String, Object>) in.readValue(DataParcel.class.getClassLoader());
			return data;
		}

		@Override
		public DataParcel[] newArray(int i) {
			return new DataParcel[i];
		}
	};

	public DataParcel() {
		super();
		this.label = null;
		this.extras = null;
	}

}
