/*
 * Wraps Java serialization streams to write or read primitives, strings, UUIDs and objects. An
 * instance built on an OutputStream has only its writer set, and one built on an InputStream has
 * only its reader set; the other field stays null. Reads must follow the writes in type and order,
 * because the stream holds no names for these values.
 */
package com.dorretix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PrimitivesBuffer {
    
    private ObjectOutputStream oos = null;
    private ObjectInputStream ois = null;
    
    
    
    
    /**
     * Creating the ObjectInputStream reads the stream header at once, so this blocks until the
     * writing side's header arrives.
     */
    public PrimitivesBuffer(final InputStream is) throws Exception {
    
        this.ois = new ObjectInputStream(is);
    
    }
    
    
    
    
    /**
     * Creating the ObjectOutputStream writes the header that a matching reader expects first.
     */
    public PrimitivesBuffer(final OutputStream os) throws Exception {
    
        this.oos = new ObjectOutputStream(os);
    
    }
    
    
    
    
    public void flush() throws IOException {
        
        this.oos.flush();
        
    }
    
    
    
    
    /**
     * Can be called repeatedly. Each stream is flushed or closed once with errors ignored, then
     * nulled so later calls skip it. Closing these streams also closes the wrapped stream.
     */
    public void close() {
        
        if (this.oos != null) {
            
            try {
                this.oos.flush();
            } catch(final Throwable t) {
            }
            
            try {
                this.oos.close();
            } catch(final Throwable t) {
            }
            
            this.oos = null;
            
        }
        
        if (this.ois != null) {
            
            try {
                this.ois.close();
            } catch(final Throwable t) {
            }
            
            this.ois = null;
            
        }
        
    }
    
    
    
    
    public void writeBoolean(final boolean b) throws IOException {
        
        this.oos.writeBoolean(b);
        
    }
    
    
    
    
    public boolean readBoolean() throws IOException {
        
        return this.ois.readBoolean();
        
    }

    
    
    
    public void writeInt(final int aInt) throws IOException {
        
        this.oos.writeInt(aInt);
        
    }
    
    
    
    
    public int readInt() throws IOException {
        
        return this.ois.readInt();
        
    }

    
    
    
    public void writeLong(final long aLong) throws IOException {
        
        this.oos.writeLong(aLong);
        
    }
    
    
    
    
    public long readLong() throws IOException {
        
        return this.ois.readLong();
        
    }

    public void writeByte(final byte aByte) throws IOException {

        this.oos.writeByte(aByte);

    }




    public byte readByte() throws IOException {

        return this.ois.readByte();

    }

    
    
    
    /**
     * writeUTF uses modified UTF-8 with a two-byte length prefix, so text longer than 65535
     * encoded bytes throws UTFDataFormatException.
     */
    public void writeString(final String str) throws IOException {
        
        this.oos.writeUTF(str);
        
    }
    
    
    
    
    public String readString() throws IOException {
        
        return this.ois.readUTF();
        
    }
    
    
    
    
    public void writeDouble(final double aDouble) throws IOException {
        
        this.oos.writeDouble(aDouble);
        
    }
    
    
    
    
    public double readDouble() throws IOException {
        
        return this.ois.readDouble();
        
    }
    
    
    
    
    public void writeFloat(final float f) throws IOException {
        
        this.oos.writeFloat(f);
        
    }
    
    
    
    
    public float readFloat() throws IOException {
        
        return this.ois.readFloat();
        
    }
    
    
    
    
    /**
     * A UUID takes two longs, the most significant half first, and readUUID rebuilds it in the
     * same order.
     */
    public void writeUUID(final UUID uuid) throws IOException {
        
        oos.writeLong(uuid.getMostSignificantBits());
        oos.writeLong(uuid.getLeastSignificantBits());
        
    }
    
    
    
    
    public UUID readUUID() throws IOException {
        
        final long mSigBits = ois.readLong();
        final long lsnSigBits = ois.readLong();
        final UUID uuid = new UUID(mSigBits, lsnSigBits);
        
        return uuid;
        
    }
    
    
    
    
    /**
     * Uses Java serialization, so o and everything it references must be Serializable, and the
     * reading side needs the same classes.
     */
    public void writeObject(final Object o) throws IOException {
        
        this.oos.writeObject(o);
        
    }
    
    
    
    
    public Object readObject() throws IOException, ClassNotFoundException {
        
        return this.ois.readObject();
        
    }
    

    
}
