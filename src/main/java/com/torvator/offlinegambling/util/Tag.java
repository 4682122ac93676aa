/*
 * Bundles the four fields of a handler message (what, arg1, arg2, obj) into one object that can be
 * serialized or written to a Parcel. The create overloads fill any argument they omit with 0 or
 * null.
 */
package com.torvator.offlinegambling.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 关联Handler的TAG
 */
public class Tag implements Serializable, Parcelable {
	private static final long serialVersionUID = -92106479085565803L;
	public int what;
	public int arg1, arg2;
	/**
	 * writeToParcel leaves this field out, so a Tag rebuilt from a Parcel always has obj null.
	 */
	public Object obj;

	public static Tag create(int what, int arg1, int arg2, Object obj) {
		Tag tag = new Tag();
		tag.what = what;
		tag.arg1 = arg1;
		tag.arg2 = arg2;
		tag.obj = obj;
		return tag;
	}

	public static Tag create(int what, Object obj) {
		return create(what, 0, 0, obj);
	}

	public static Tag create(int what) {
		return create(what, 0, 0, null);
	}

	public static Tag create(int what, int arg1) {
		return create(what, arg1, 0, null);
	}

	public static Tag create(int what, int arg1, int arg2) {
		return create(what, arg1, arg2, null);
	}

	public static final Parcelable.Creator<Tag> CREATOR = new Creator<Tag>() {

		@Override
		public Tag createFromParcel(Parcel source) {
			return new Tag(source);
		}

		@Override
		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};

	public Tag() {

	}

	/**
	 * Reads the ints in the same order that writeToParcel writes them. Changing one order without
	 * the other would swap the values.
	 */
	public Tag(Parcel in) {
		what = in.readInt();
		arg1 = in.readInt();
		arg2 = in.readInt();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(what);
		out.writeInt(arg1);
		out.writeInt(arg2);
	}

}
