package com.bellenor.liban.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;

public class ApiBase {

    /**
     * Parcelable.Creator of an ApiParcelable: the parcel holds the bytes that ApiParcelable wrote,
     * which are read back through an ApiDataInput.
     */
    public static abstract class ApiCreator<T> implements Parcelable.Creator<T> {
        public abstract T create(ApiDataInput in);

        @Override
        public T createFromParcel(Parcel source) {
            return create(new ApiDataInput(source.createByteArray()));
        }
    }

    /**
     * Thrown by a reading constructor when the data was written by an app version whose layout it
     * cannot read.
     */
    public static class ApiIncompatibleDataVersion extends RuntimeException {
    }

    /**
     * Object saved through an ApiDataOutput; in a Parcel it is one byte array that starts with the
     * writing app's data version. A subclass needs a public static ApiCreator CREATOR.
     */
    public static abstract class ApiParcelable implements Parcelable {
        public abstract void save(ApiDataOutput out, int flags);

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ApiDataOutput out = new ApiDataOutput();
            out.write(this, flags);
            dest.writeByteArray(out.toByteArray());
        }
    }
}
