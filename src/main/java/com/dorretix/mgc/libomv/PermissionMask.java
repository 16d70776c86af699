package com.dorretix.mgc.libomv;

// Bitflags that determine who can do what to an object or avatar.
public class PermissionMask
{
    public static final int NONE = 0;
    /**
     * Single bits: TRANSFER is 8192, MODIFY 16384 and COPY 32768.
     */
    public static final int TRANSFER = 1 << 13;
    public static final int MODIFY = 1 << 14;
    public static final int COPY = 1 << 15;
    public static final int DAMAGE = 1 << 20;
    public static final int MOVE = 1 << 19;
    /**
     * Every bit except the sign bit, so ALL stays a positive int.
     */
    public static final int ALL = 0x7FFFFFFF;

}
