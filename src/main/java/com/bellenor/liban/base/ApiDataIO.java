/*
 * Turns ApiParcelable objects into a flat big-endian byte stream and back: ApiDataOutput appends
 * values and ApiDataInput reads them in the same order. Only the leading version int and the class
 * names written by writeOptWithName describe the data. Each reader must therefore call the read
 * methods in exactly the order and kind that its save used. Both classes route stream calls
 * through a private io helper that rethrows IOException as IllegalStateException, so no public
 * method declares a checked exception.
 */
package com.bellenor.liban.base;

import android.os.Parcelable;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.libanloc.AppVersionCodes;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Binary format of ApiParcelable objects, used both in parcels and in files. A stream starts with
 * the data version (the source version of the app that wrote it), which readers query through
 * getDataAppVersionCode to read older layouts. Optional values are preceded by a presence flag.
 */
public class ApiDataIO {

    /**
     * IoWrite and IoRead let lambdas that call throwing stream methods be passed to the io
     * helpers.
     */
    private interface IoWrite {
        void run() throws IOException;
    }

    private interface IoRead<T> {
        T run() throws IOException;
    }

    public static class ApiDataOutput {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * DataOutputStream writes straight through to the byte buffer, so toByteArray returns
         * everything written so far without a flush.
         */
        private final DataOutputStream out = new DataOutputStream(bytes);

        public ApiDataOutput() {
            // The version int is the first four bytes of every stream, and the ApiDataInput
            // constructor reads exactly these four bytes before anything else.
            write(AppVersionCodes.extractAppSourceVersion(AppUtils.getAppVersionCodeRaw()));
        }

        public byte[] toByteArray() {
            return bytes.toByteArray();
        }

        private void io(IoWrite w) {
            try {
                w.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Returns the value written, so a presence flag can guard the write of the value.
         */
        public boolean write(boolean value) {
            io(() -> out.writeBoolean(value));
            return value;
        }

        public void write(int value) {
            io(() -> out.writeInt(value));
        }

        public void write(long value) {
            io(() -> out.writeLong(value));
        }

        public void write(double value) {
            io(() -> out.writeDouble(value));
        }

        public void write(String value) {
            // The length prefix counts UTF-8 bytes, not chars: "é" is written as the int 2
            // followed by two bytes. The value must not be null; writeOpt handles null.
            byte[] b = value.getBytes(StandardCharsets.UTF_8);
            write(b.length);
            io(() -> out.write(b));
        }

        public void writeOpt(String value) {
            // A null value writes only a false flag byte; a non-null one writes true and then the
            // value, and readOptString reads them back the same way.
            if (write(value != null)) {
                write(value);
            }
        }

        public void write(ApiParcelable value, int flags) {
            // The object writes its own fields with no length or type marker, so the reader must
            // use the matching creator.
            value.save(this, flags);
        }

        public void writeOpt(ApiParcelable value, int flags) {
            if (write(value != null)) {
                write(value, flags);
            }
        }

        public void write(List<? extends ApiParcelable> list, int flags) {
            // The count comes first, then the items back to back; an empty list is just the int 0.
            write(list.size());
            for (ApiParcelable item : list) {
                write(item, flags);
            }
        }

        public void writeOpt(List<? extends ApiParcelable> list, int flags) {
            if (write(list != null)) {
                write(list, flags);
            }
        }

        /**
         * Writes the class name before the object, so it is read back as its own (sub)class; the
         * value must be an ApiParcelable.
         */
        public void writeOptWithName(Parcelable value, int flags) {
            if (write(value != null)) {
                // The runtime class name is written, so a subclass is rebuilt as that subclass
                // through its own CREATOR.
                write(value.getClass().getName());
                write((ApiParcelable) value, flags);
            }
        }

        public void writeOpt(DateTime value) {
            if (write(value != null)) {
                // Only epoch milliseconds are stored, so the time zone is lost and readOptDateTime
                // builds the DateTime in the default zone.
                write(value.getMillis());
            }
        }
    }

    public static class ApiDataInput {
        private final DataInputStream in;
        private final int dataAppVersionCode;

        public ApiDataInput(byte[] data) {
            in = new DataInputStream(new ByteArrayInputStream(data));
            // Consumes the version the writer put first; data shorter than four bytes fails with
            // an IllegalStateException wrapping an EOFException.
            dataAppVersionCode = readInt();
        }

        public int getDataAppVersionCode() {
            return dataAppVersionCode;
        }

        private <T> T io(IoRead<T> r) {
            try {
                return r.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean readBoolean() {
            return io(in::readBoolean);
        }

        public int readInt() {
            return io(in::readInt);
        }

        public long readLong() {
            return io(in::readLong);
        }

        public double readDouble() {
            return io(in::readDouble);
        }

        public String readString() {
            byte[] b = new byte[readInt()];
            // readFully fills the whole array or fails at the end of the data; the lambda returns
            // b only to fit IoRead.
            io(() -> { in.readFully(b); return b; });
            return new String(b, StandardCharsets.UTF_8);
        }

        public String readOptString() {
            return readBoolean() ? readString() : null;
        }

        public <T> T readObject(ApiCreator<T> creator) {
            return creator.create(this);
        }

        public <T> T readOptObject(ApiCreator<T> creator) {
            return readBoolean() ? readObject(creator) : null;
        }

        public <T> ImmutableList<T> readImmutableList(ApiCreator<T> creator) {
            ImmutableList.Builder<T> b = ImmutableList.builder();
            // Counts down from the stored count, so a count of 0 gives an empty list; the creator
            // reads each item in stream order.
            for (int i = readInt(); i > 0; i--) {
                b.add(creator.create(this));
            }
            return b.build();
        }

        public <T> ImmutableList<T> readOptImmutableList(ApiCreator<T> creator) {
            return readBoolean() ? readImmutableList(creator) : null;
        }

        /**
         * Reads an object written by writeOptWithName through the CREATOR of its class.
         */
        public ApiParcelable readOptParcelableWithName() {
            if (!readBoolean()) {
                return null;
            }
            String className = readString();
            try {
                // Loading with initialization runs the class's static initializers so CREATOR
                // holds its creator. getField finds only a public field, and a missing class or
                // field ends as an IllegalStateException naming the class.
                Field f = Class.forName(className, true, ApiDataIO.class.getClassLoader()).getField("CREATOR");
                f.setAccessible(true);
                return (ApiParcelable) ((ApiCreator<?>) f.get(null)).create(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + className, e);
            }
        }

        public DateTime readOptDateTime() {
            return readBoolean() ? new DateTime(readLong()) : null;
        }
    }
}
