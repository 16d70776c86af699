/*
 * Static helpers that gzip a byte array or a whole InputStream into a byte array, and unzip gzip
 * bytes back into a byte array. All work is done in memory with ByteArray streams and a 1024-byte
 * copy buffer. Each method closes its gzip stream in a finally block and swallows any IOException
 * from that close.
 */
package com.dorretix.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZip {
    
    /**
     * Compress a byte array using gzip/deflate
     * 
     * @param data
     * @return byte[]
     * @throws IOException
     */
    public static byte[] compress(final byte[] data) throws IOException {
        
        GZIPOutputStream gzip = null;
        
        try {
            
            // The buffer is sized to the input length and grows if the compressed form turns out
            // larger.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
            
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            // finish writes the last deflate block and the gzip trailer into bos; without it
            // toByteArray would return an incomplete stream.
            gzip.finish();
            
            return bos.toByteArray();
        
        } finally {
            
            try {
            
                gzip.close();
                
            } catch(final IOException ioe) {
            }
        
        }

    }
    
    
    
    
    /**
     * Compress an inputstream using gzip/deflate
     * 
     * @param is
     * @return byte[]
     * @throws IOException
     */
    public static byte[] compress(final InputStream is) throws IOException {
        
        GZIPOutputStream gzip = null;
        
        try {
            
            final int BUFF_SIZE = 1024;
            final byte[] tmpBuff = new byte[BUFF_SIZE];
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            
            gzip = new GZIPOutputStream(bos);
                        
            int r;
            // Copies until read reports end of stream with -1; the caller's stream is left open.
            while ((r = is.read(tmpBuff, 0, BUFF_SIZE)) != -1) { 
                gzip.write(tmpBuff, 0, r); 
                
            }
            
            gzip.finish();
            
            return bos.toByteArray();
        
        } finally {
            
            try {
            
                gzip.close();
                
            } catch(final IOException ioe) {
            }
        
        }

    }
    
    
    
    
    /**
     * Decompress a byte array which was compressed using gzip/deflate
     * 
     * @param data
     * @return byte[]
     * @throws IOException
     */
    public static byte[] decompress(final byte[] data) throws IOException {
        
        ByteArrayInputStream bais = null;
        GZIPInputStream is = null;
        ByteArrayOutputStream bos = null;
        
        try {
            
            bais = new ByteArrayInputStream(data);
            // Sized to the compressed length, the buffer grows as needed for longer output.
            // Building the GZIPInputStream reads the gzip header, so input that is not gzip fails
            // there with an IOException.
            bos = new ByteArrayOutputStream(data.length);
            is = new GZIPInputStream(bais);
            
            final int BUFF_SIZE = 1024;
            final byte[] tmpBuff = new byte[BUFF_SIZE];
        
            while (true) {
                
                final int r = is.read(tmpBuff, 0, BUFF_SIZE);
                
                // Any count not above zero ends the loop and returns what has been gathered; -1
                // marks the end of the gzip data.
                if (r <= 0) {

                    return bos.toByteArray();
        
                } else {
                   
                    bos.write(tmpBuff, 0, r);
                    
                } 
            
            } 
        
        } finally {
            
            try {
                
                if (is != null) {
                    is.close();
                }
                
            } catch(final IOException ioe) {
            }
    
            try {
                
                bos.close();
                
            } catch(final IOException ioe) {
            }
            
        }

    }
    
    
    
    
}
